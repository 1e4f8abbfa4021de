package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;

import org.postgresql.PGConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    /**
     * A printable copy in which the value of every key that names a password is masked.
     */
    public static Properties maskSensitiveProperties(Properties properties) {
        if (properties == null) {
            return null;
        }
        Properties masked = new Properties();
        properties.forEach((key, value) -> masked.put(key, String.valueOf(key).toLowerCase(Locale.ENGLISH).contains("pass") ? "*****" : value));
        return masked;
    }

    public static String encloseQuotes(String value) {
        return "\"" + value + "\"";
    }

    public static boolean isCurrentUserLinuxRootUser() {
        return !OSCheckUtil.isWindows() && "root".equals(System.getProperty("user.name"));
    }

    /**
     * Sets an octal mode such as "757"; nothing is done on Windows.
     */
    public static void changePermissionOfFile(String path, String mode) throws IOException {
        if (OSCheckUtil.isWindows()) {
            return;
        }
        StringBuilder permissions = new StringBuilder();
        for (char digit : mode.toCharArray()) {
            int bits = digit - '0';
            permissions.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
        }
        Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(permissions.toString()));
    }

    /**
     * The records of pgHome/data/pg_hba.conf, one Properties each with type, database, user,
     * address (not for local records) and method.
     */
    public static List<Properties> getExistingConfFileRecords(File pgHome) throws IOException {
        List<Properties> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(pgHome.getPath(), "data", "pg_hba.conf"), StandardCharsets.UTF_8)) {
            String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
            if (fields.length < 4) {
                continue;
            }
            Properties record = new Properties();
            record.setProperty("type", fields[0]);
            record.setProperty("database", fields[1]);
            record.setProperty("user", fields[2]);
            if (!fields[0].equals("local")) {
                record.setProperty("address", fields[3]);
            }
            // Options of the form name=value follow the method.
            int method = fields.length - 1;
            while (fields[method].contains("=")) {
                method--;
            }
            record.setProperty("method", fields[method]);
            records.add(record);
        }
        return records;
    }

    /**
     * The password method of the records: the first md5 or scram-sha-256 one, else
     * scram-sha-256, the default of PostgreSQL.
     */
    public static String getAlgorithm(List<Properties> records) {
        return records.stream().map(record -> record.getProperty("method"))
                .filter(method -> method.equals("md5") || method.equals("scram-sha-256"))
                .findFirst().orElse("scram-sha-256");
    }

    /**
     * Runs serverHome/bin/initPgsql.sh (.bat on Windows) with the DB home, the algorithm and, when
     * not null, the password; a non-zero exit fails.
     */
    public static void executeInitPgsqlScript(String serverHome, String dbHome, String password, String algorithm) throws IOException, InterruptedException, MigrationFailureException {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(serverHome, "bin", OSCheckUtil.isWindows() ? "initPgsql.bat" : "initPgsql.sh").toString(), dbHome, algorithm));
        if (password != null) {
            command.add(password);
        }
        run(command);
    }

    /**
     * Runs the command, logs its output and fails on a non-zero exit; returns the output.
     */
    static String run(List<String> command) throws IOException, InterruptedException, MigrationFailureException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            output = reader.lines().collect(Collectors.joining("\n"));
        }
        LOGGER.info(output);
        int exitValue = process.waitFor();
        if (exitValue != 0) {
            throw new MigrationFailureException(command.get(0) + " failed with exit value " + exitValue);
        }
        return output;
    }

    /**
     * Connects to the new server as postgres with superuser_pass and sets that password again, so
     * that it is stored under the new cluster's method.
     */
    public static void validateAndChangePassword(Properties destDbParams, DBAdapter dbAdapter) throws Exception {
        String url = destDbParams.getProperty("url").replaceAll(dbAdapter.getDBProps().getProperty("DBName"), "template1");
        String password = destDbParams.getProperty("superuser_pass");
        try (Connection connection = DriverManager.getConnection(url, "postgres", password)) {
            connection.unwrap(PGConnection.class).alterUserPassword("postgres", password.toCharArray(), null);
        }
    }

    /**
     * Starts the server of pgHome/data on the port of the URL.
     */
    public static void startDB(DBAdapter dbAdapter, String pgHome, String url) throws Exception {
        adapterFor(dbAdapter, pgHome).startDB(url, null, null);
    }

    public static void stopDB(DBAdapter dbAdapter, String pgHome, String url) throws Exception {
        adapterFor(dbAdapter, pgHome).shutDownDB(url, null, null);
    }

    // An adapter of the same kind whose db.home is pgHome.
    private static DBAdapter adapterFor(DBAdapter dbAdapter, String pgHome) throws Exception {
        DBAdapter homeAdapter = dbAdapter.getClass().newInstance();
        Properties props = new Properties();
        props.put("db.home", new File(pgHome));
        homeAdapter.initialize(props);
        return homeAdapter;
    }
}
