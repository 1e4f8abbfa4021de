/*
 * Stand-in for the server product's call of the library: reads conf/database_params.conf of
 * the server home (-Dserver.home), upgrades its bundled PostgreSQL with backup/ and build.zip,
 * and prints each message, the result and, on failure, the reason.
 *
 *   ServerUpgrade <migration class> [<table to skip>,...]
 *   -DreuseDataDir=true and -DminimumVersion=<version> pass those settings on.
 */
package com.zoho.postgres.example;

import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationStatus;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Properties;

public class ServerUpgrade {

    public static void main(String[] args) throws Exception {
        String serverHome = System.getProperty("server.home");
        Properties dbParams = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(serverHome, "conf", "database_params.conf"))) {
            dbParams.load(reader);
        }
        MigrationConfig.Builder builder = new MigrationConfig.Builder(dbParams)
                .setBackupLocation(Paths.get(serverHome, "backup").toString())
                .setBuildLocation(Paths.get(serverHome, "build.zip").toString())
                .setMigrationHandler(args[0])
                .reuseDataDir(Boolean.getBoolean("reuseDataDir"))
                .setMinimumVersion(System.getProperty("minimumVersion"))
                .setMigrationNotifier((status, type, message, arguments) -> System.out.println(type + ": " + MessageFormat.format(message, arguments)));
        if (args.length > 1) {
            builder.setTablesToSkipData(Arrays.asList(args[1].split(",")));
        }
        MigrationConfig config = builder.build();
        MigrationResult result = config.getMigrationHandler().migrate(config);
        System.out.println("Result: " + result);
        if (result == MigrationResult.FAILURE) {
            System.out.println("Reason: " + MigrationStatus.getStatus().getFailureReason());
        }
    }
}
