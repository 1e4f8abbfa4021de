/*
 * Stand-in for the server framework's PostgreSQL adapter. It starts and stops the server of
 * db.home with pg_ctl (as the postgres OS user when run as root, since PostgreSQL refuses root)
 * and works on the database through the PostgreSQL JDBC driver.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PostgresDBAdapter implements DBAdapter {

    private static final Logger LOGGER = Logger.getLogger(PostgresDBAdapter.class.getName());

    private Properties dbProps = new Properties();
    private final SQLGenerator sqlGenerator = new PostgresSQLGenerator();

    @Override
    public Properties splitConnectionURL(String url) {
        Matcher matcher = Pattern.compile("jdbc:postgresql://([^:/]+)(?::(\\d+))?/([^?]+).*").matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a PostgreSQL URL :: " + url);
        }
        Properties parts = new Properties();
        parts.setProperty("Server", matcher.group(1));
        parts.setProperty("Port", matcher.group(2) == null ? "5432" : matcher.group(2));
        parts.setProperty("DBName", matcher.group(3));
        return parts;
    }

    @Override
    public void initialize(Properties props) {
        dbProps = (Properties) props.clone();
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    @Override
    public void startDB(String url, String userName, String password) throws Exception {
        String log = new File(dataDir(), "pg_log").getPath();
        pgCtl("mkdir -p " + quote(log) + " && " + quote(pgCtlPath()) + " -D " + quote(dataDir().getPath()) + " -l " + quote(log + File.separator + "postgresql.log")
                + " -o " + quote("-p " + splitConnectionURL(url).getProperty("Port") + " -k " + System.getProperty("java.io.tmpdir")) + " -w start");
    }

    @Override
    public void shutDownDB(String url, String userName, String password) throws Exception {
        pgCtl(quote(pgCtlPath()) + " -D " + quote(dataDir().getPath()) + " -m fast -w stop");
    }

    private File dataDir() {
        return new File((File) dbProps.get("db.home"), "data");
    }

    private String pgCtlPath() {
        return new File((File) dbProps.get("db.home"), "bin" + File.separator + "pg_ctl").getPath();
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void pgCtl(String commandLine) throws Exception {
        List<String> command = "root".equals(System.getProperty("user.name")) ? Arrays.asList("su", "postgres", "-c", commandLine) : Arrays.asList("/bin/sh", "-c", commandLine);
        LOGGER.info(commandLine);
        Process process = new ProcessBuilder(command).directory(new File(System.getProperty("java.io.tmpdir"))).redirectErrorStream(true).start();
        String output;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            output = reader.lines().collect(Collectors.joining("\n"));
        }
        LOGGER.info(output);
        if (process.waitFor() != 0) {
            throw new Exception("pg_ctl failed :: " + output);
        }
    }

    @Override
    public void createDB(String url, String userName, String password) throws SQLException {
        Properties parts = splitConnectionURL(url);
        String adminUrl = "jdbc:postgresql://" + parts.getProperty("Server") + ":" + parts.getProperty("Port") + "/postgres";
        try (Connection connection = DriverManager.getConnection(adminUrl, userName, password);
             PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
            exists.setString(1, parts.getProperty("DBName"));
            try (ResultSet rs = exists.executeQuery(); Statement statement = connection.createStatement()) {
                if (!rs.next()) {
                    statement.execute("CREATE DATABASE \"" + parts.getProperty("DBName").replace("\"", "\"\"") + "\"");
                }
            }
        }
    }

    /**
     * The framework keeps encrypted columns through pgcrypto.
     */
    @Override
    public void prepareDatabase(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE EXTENSION IF NOT EXISTS pgcrypto");
        }
    }

    /**
     * The framework runs on PostgreSQL 10 and later.
     */
    @Override
    public void validateVersion(Connection connection) throws SQLException {
        int major = connection.getMetaData().getDatabaseMajorVersion();
        if (major < 10) {
            throw new SQLException("PostgreSQL " + major + " is not supported");
        }
    }

    @Override
    public List<String> getTables(Connection connection) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT tablename FROM pg_tables WHERE schemaname = current_schema() ORDER BY tablename")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    @Override
    public SQLGenerator getSQLGenerator() {
        return sqlGenerator;
    }
}
