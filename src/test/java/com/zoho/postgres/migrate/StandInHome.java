/*
 * Sets up a throwaway server home for one test by running stubs/server-home.sh in a new temp
 * folder. It then serves the test the params the script wrote, a MigrationConfig builder aimed at
 * this home, a run of the chosen handler, and a start of the resulting server for queries. Use it
 * in try-with-resources so close removes the folder.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A fresh stand-in server home laid out by stubs/server-home.sh, and the product's part around
 * the library: the config it builds and the new server it starts by hand afterwards.
 */
class StandInHome implements AutoCloseable {

    interface Check<T> {
        T on(Connection connection) throws Exception;
    }

    final Path folder;
    final File home;
    final List<String> messages = new ArrayList<>();

    StandInHome(int oldMajor, String... options) throws Exception {
        folder = Files.createTempDirectory("pgmigrate");
        // createTempDirectory makes the folder owner-only on POSIX; widening it lets other OS
        // users, such as postgres, which the adapter switches to under root, reach the home.
        Files.setPosixFilePermissions(folder, PosixFilePermissions.fromString("rwxr-xr-x"));
        home = folder.resolve("home").toFile();
        List<String> command = new ArrayList<>();
        command.add("stubs/server-home.sh");
        command.add(home.getPath());
        command.add(String.valueOf(oldMajor));
        for (String option : options) {
            command.add(option);
        }
        // The paths are relative, so tests must run from the project root; every home appends to
        // one log, and a non-zero exit stops the test here.
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/server-home.log"))).start().waitFor() != 0) {
            throw new IllegalStateException("stubs/server-home.sh failed: see target/server-home.log");
        }
    }

    Properties dbParams() throws Exception {
        Properties dbParams = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(home.getPath(), "conf", "database_params.conf"))) {
            dbParams.load(reader);
        }
        return dbParams;
    }

    MigrationConfig.Builder builder(Class<?> migrationClass) throws Exception {
        return new MigrationConfig.Builder(dbParams())
                .setBackupLocation(new File(home, "backup").getPath())
                .setBuildLocation(new File(home, "build.zip").getPath())
                .setMigrationHandler(migrationClass.getName())
                .setMigrationNotifier((status, type, message, args) -> messages.add(message));
    }

    MigrationResult migrate(MigrationConfig.Builder builder) throws Exception {
        // The property is JVM-wide and set before build(), so build() and migrate() both see this
        // home; it stays set afterwards.
        System.setProperty("server.home", home.getPath());
        MigrationConfig config = builder.build();
        return config.getMigrationHandler().migrate(config);
    }

    /** Starts the server of pgsql/ as the product would, runs the check as the login role, stops it. */
    <T> T onServer(Check<T> check) throws Exception {
        Properties dbParams = dbParams();
        String pgHome = new File(home, "pgsql").getPath();
        MigrationUtil.startDB(new PostgresDBAdapter(), pgHome, dbParams.getProperty("url"));
        try (Connection connection = DriverManager.getConnection(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"))) {
            return check.on(connection);
        } finally {
            // In finally, so the server stops even when the check throws; the check may close the
            // connection itself, which try-with-resources tolerates.
            MigrationUtil.stopDB(new PostgresDBAdapter(), pgHome, dbParams.getProperty("url"));
        }
    }

    @Override
    public void close() throws Exception {
        try (Stream<Path> walk = Files.walk(folder)) {
            // Reverse order puts each directory after its contents, so it is already empty when
            // its own delete comes.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
