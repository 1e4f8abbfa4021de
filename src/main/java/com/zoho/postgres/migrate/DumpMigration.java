/*
 * Upgrades a bundled PostgreSQL installation across a major version by copying everything from the
 * old server to a freshly prepared new one through pg_dump, pg_dumpall and psql. doMajorUpgrade
 * sets up the new data directory and server, creates the application user and database, and starts
 * the old binaries from the backup on a spare port. It then decides which tables get data and
 * which only get schema, and stores both ordered lists in MigrationStatus. A DataMigrationHandler,
 * chosen by the versions involved, reads those lists back and runs the dump and restore commands.
 * Whatever happens, both servers are stopped afterwards and the command outputs and server logs
 * are collected under the logs folder.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.migration.fkgraph.HierarchyProcessor;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Dump-and-restore flavour of the bundled migration. It runs both PostgreSQL servers side by side
 * and moves data between them with client tools instead of converting the data directory in place.
 */
public class DumpMigration extends BundledPGMigration {

    private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());

    @Override
    protected MigrationResult doMajorUpgrade(MigrationConfig upgradeConfig) throws Exception {
        final DBAdapter srcDbAdapter = upgradeConfig.getSrcDbAdapter();
        DBAdapter destDbAdapter = null;
        // Cloned because the port and URL are rewritten further down to point at the temporary old
        // server; the config's own properties must keep the original values.
        final Properties srcDbParams = (Properties) upgradeConfig.getSrcDbParams().clone();
        Properties destDbParams = null;
        // The backed-up old installation. Its bin folder supplies the old dump tools, and its data
        // folder is what the old server is started from.
        String oldDBHome = upgradeConfig.getBackupLocation() + File.separator + "pgsql_old";
        // These two flags tell finally which servers to stop. They become true only after the
        // matching start call returns, so a server that never started is not shut down.
        boolean newDBStarted = false;
        boolean oldDBStarted = false;
        // Stays null if a failure happens before the script directory is created, and is passed to
        // copyUpgradeLogs as it is.
        File scriptDir = null;

        try {

            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Fetching super user credentials");

            String userName = srcDbParams.getProperty("username");
            // A missing password is a hard stop. The exception is caught below and reported as
            // FAILURE before any server is touched.
            String superUserPassword = upgradeConfig.getPasswordProvider().getPassword(upgradeConfig, "postgres");
            if (superUserPassword == null) {
                throw new MigrationFailureException("Super user password cannot be null");
            }

            //To update password(SuperUserPassword) in database_params.conf when username is postgres
            if (userName.equals("postgres")) { 
                // When the application itself connects as postgres, a non-empty password in the
                // params takes precedence over the provider's value. Otherwise the provider's
                // password is written into database_params.conf, after the current file is copied
                // to <backup>/pg_migrate.
                String superUserPasswordFromParams = srcDbParams.getProperty("password");
                if (superUserPasswordFromParams != null && !superUserPasswordFromParams.isEmpty()) {
                	superUserPassword = superUserPasswordFromParams;
                } else {
        			// Updating superuser password in database params.
                    File backUpdbParamsFileForPPP = Paths.get(upgradeConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
                    LOGGER.info("Creating backup of database_params.conf before updating new set password");
                    FileUtils.copyFile(Paths.get(upgradeConfig.getServerHome(), "conf", "database_params.conf").toFile(), backUpdbParamsFileForPPP);
        			if (!PersistenceUtil.updatePasswordInDBConf(superUserPassword)) {
        				throw new Exception("Unable to Update Password in database paramss");
        			}
                }
            }

            // The value gathered so far goes through the password provider registered for
            // postgres. Its result is the superuser password used for every later step, including
            // the audit comparison.
            superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
            // The destination params start as a copy of the source params. Parts split from the
            // JDBC URL are merged in as separate keys, because the command builders later read
            // Server, Port and DBName from these params. The handlers also read superuser_pass
            // from here.
            destDbParams = (Properties) srcDbParams.clone();
            final Map dbProperties = upgradeConfig.getSrcDbAdapter().splitConnectionURL(destDbParams.getProperty("url"));
            destDbParams.putAll(dbProperties);
            destDbParams.put("superuser_pass", superUserPassword);
            destDbParams.put("db.home", upgradeConfig.getDbHome());
            LOGGER.log(Level.INFO, "Destination DB Params :: {0}", MigrationUtil.maskSensitiveProperties(destDbParams));
            destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);
            destDbAdapter.initialize(destDbParams);

            LOGGER.log(Level.INFO, "Going to proceed with bundled data directory");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Going to proceed with bundled data directory");
            // The authentication algorithm recorded in the old pg_hba.conf is carried over, so the
            // new data directory is initialised with the same scheme.
            final List<Properties> existingRecords = MigrationUtil.getExistingConfFileRecords(new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old"));
            LOGGER.log(Level.INFO, "HBA Records in old pg_hba.conf  :: {0}", existingRecords);
            final String oldAlgorithm = MigrationUtil.getAlgorithm(existingRecords);

            // With a reused data directory, the superuser password is passed to the init script
            // only when the two hba algorithms differ; otherwise null is passed. A fresh directory
            // always receives the password.
            if (upgradeConfig.isReuseDataDir()) {
                final List<Properties> newRecords = MigrationUtil.getExistingConfFileRecords(upgradeConfig.getDbHome());
                LOGGER.log(Level.INFO, "HBA Records in new pg_hba.conf  :: {0}", newRecords);
                final String newAlgorithm = MigrationUtil.getAlgorithm(newRecords);
                final boolean isAlgorithmDifferent = !oldAlgorithm.equals(newAlgorithm);
                if (isAlgorithmDifferent) {
                    LOGGER.log(Level.SEVERE, "Both data directory algorithms are different");
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), isAlgorithmDifferent ? superUserPassword : null, oldAlgorithm);
                LOGGER.log(Level.INFO, "PostgreSQL Database System Identifier :: {0}", PostgresConfUtil.getSystemIdentifier(upgradeConfig.getDbHome()));
            } else {
                LOGGER.log(Level.INFO, "Going to proceed initializing new data directory");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), superUserPassword, oldAlgorithm);
            }

            LOGGER.info("Going to start new DB server");
            // Started with the destination URL, that is, the original port, so the new server
            // takes the place the application already uses.
            destDbAdapter.startDB(destDbParams.getProperty("url"), "temp", null);
            // Set as soon as startDB returns, so finally stops the new server whatever step fails.
            newDBStarted = true;
            // A reused directory may still hold credentials from before, so they are validated and
            // changed to match destDbParams before any user is created.
            if (upgradeConfig.isReuseDataDir()) {
                LOGGER.info("Preparing Destination Database");
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
                MigrationUtil.validateAndChangePassword(destDbParams, destDbAdapter);
            }
            String url = destDbParams.getProperty("url");
            // The target database does not exist yet, so user creation, the version check and
            // extension setup connect to template1 instead. This is done by substituting the
            // DBName inside the URL text.
            url = url.replaceAll(destDbAdapter.getDBProps().getProperty("DBName"), "template1");
            // The dbusercreator param can name another CreateDBUser class. It is loaded through
            // the context class loader, so it needs a public no-argument constructor.
            String dbUserCreatorClassName = destDbParams.getProperty("dbusercreator");
            if (dbUserCreatorClassName == null) {
                dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
            }

            LOGGER.log(Level.INFO, "Creating DB User in Destination Database");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Creating DB User in Destination Database");
            CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
            createDBUser.createUser(destDbAdapter, url, "postgres", superUserPassword, destDbParams.getProperty("username"), destDbParams.getProperty("password"), "default");
            // Logging in as the freshly created application user proves the credentials work, and
            // the version check is done over that connection. The connection is closed straight
            // away.
            try (Connection connection = DriverManager.getConnection(url, destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                destDbAdapter.validateVersion(connection);
            }

            LOGGER.log(Level.INFO, "Setting up Destination Database");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Setting up Destination Database");
            SetupPostgresDB setupPostgresDB = (SetupPostgresDB) Thread.currentThread().getContextClassLoader().loadClass(SetupPostgresDB.class.getName()).newInstance();
            setupPostgresDB.createExtensions(destDbAdapter, url, "postgres", superUserPassword);
            // The application database is created only after extensions are set up on template1.
            // prepareDatabase then runs on a connection to the new database itself.
            destDbAdapter.createDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));

            try (Connection connection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
                destDbAdapter.prepareDatabase(connection);
            }

            // This DataSource targets the new server. It is handed to the new-DB handler now and
            // again at the end, and it is used for the audit table update.
            DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
            upgradeConfig.getNewDBHandler().preHandle(destDbAdapter, destDataSource);

            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");

            // The old DB is started on the next free port after the configured one.
            int port = Integer.parseInt(String.valueOf(srcDbParams.get("Port")));
            // Worked example: with Port 5432, 5433 is tried first; if it is taken, 5434 is tried,
            // and so on. Passing 65535 without finding a free port aborts the upgrade.
            int newport = port + 1;

            while (!Starter.isPortFree(newport)) // Finding next port
            {
                if (++newport > 65535) {
                    throw new Exception("Port is not available for starting old postgres");
                }
            }
            LOGGER.log(Level.INFO, "New Port for starting old DB :: {0}", newport);
            // Every occurrence of the old port digits in the URL is replaced. From here on
            // srcDbParams describe the temporary old server, and the dump commands read Port and
            // url from them.
            final String newURL = srcDbParams.getProperty("url").replaceAll("" + port, "" + newport);
            srcDbParams.setProperty("url", newURL);
            srcDbParams.setProperty("Port", (newport) + "");

            LOGGER.info("Going to initialize Old DB server");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing Old DB Server for Migration");
            // The old server runs from the backed-up home on the spare port, so both versions are
            // reachable at the same time.
            MigrationUtil.startDB(srcDbAdapter, oldDBHome, newURL);
            oldDBStarted = true;
            DataSource srcDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), srcDbParams).getDataSource();
            upgradeConfig.getOldDBHandler().preHandle(srcDbAdapter, srcDataSource);
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Old DB Server for Migration");

            List<String> sortedTableList = null;
            final SkipTableHandler skipTableHandler = upgradeConfig.getSkipTableHandler();
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Assessing Tables for Migration");
            // A SkipTableHandler, when present, decides the skip list from the live old database;
            // otherwise the static list from the config is used. A null list is treated as empty.
            try (Connection connection = srcDataSource.getConnection()) {
                List<String> skipTables;
                if (skipTableHandler != null) {
                    skipTables = skipTableHandler.getTablesToSkipData(connection);
                } else {
                    skipTables = upgradeConfig.getTablesToSkipData();
                }
                if (skipTables == null) {
                    skipTables = Collections.emptyList();
                }
                // Names are matched case-insensitively, but the names stored are the ones the
                // database reports. Removing the same index from both lists keeps them aligned.
                // Example: skip "orders" against DB tables [Users, ORDERS] leaves [Users] to
                // migrate and records "ORDERS" as skipped. Skip names not found in the database,
                // and repeated ones after the first, are dropped.
                if (!skipTables.isEmpty()) {
                    LOGGER.log(Level.INFO, "Tables to be skipped during upgrade :: {0} :: {1}", new Object[]{skipTables.size(), skipTables});
                    final List<String> tablesToMigrate = srcDbAdapter.getTables(connection);
                    final List<String> tablesToMigrateInLowerCase = tablesToMigrate.stream().map(String::toLowerCase).collect(Collectors.toList());
                    final List<String> skipTablesInLowerCase = skipTables.stream().map(String::toLowerCase).collect(Collectors.toList());
                    final List<String> skipTablesInDBCase = new ArrayList<>(skipTables.size());
                    for (String table : skipTablesInLowerCase) {
                        int idx = tablesToMigrateInLowerCase.indexOf(table);
                        if (idx != -1) {
                            tablesToMigrateInLowerCase.remove(idx);
                            skipTablesInDBCase.add(tablesToMigrate.remove(idx));
                        }
                    }

                    sortedTableList = new ArrayList<>(tablesToMigrate.size());
                    LOGGER.log(Level.INFO, "Sorting tables to be migrated based on hierarchy");
                    // HierarchyProcessor groups the tables into numbered levels. Appending levels
                    // 1..n fixes the order in which the handlers later process the tables in
                    // batches.
                    HierarchyProcessor hierarchyProcessor = new HierarchyProcessor(tablesToMigrate, srcDataSource, srcDbAdapter);
                    int levels = hierarchyProcessor.getTotalLevels();
                    for (int i = 1; i <= levels; i++) {
                        LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}", i);
                        sortedTableList.addAll(hierarchyProcessor.getLevel(i));
                    }
                    final List<String> sortedSkipTableList = new ArrayList<>(skipTablesInDBCase.size());
                    LOGGER.log(Level.INFO, "Sorting skip tables based on hierarchy to create schema");
                    // Skip tables get their own ordering, because their schema and constraints are
                    // still created even though no data is copied.
                    hierarchyProcessor = new HierarchyProcessor(skipTablesInDBCase, srcDataSource, srcDbAdapter);
                    levels = hierarchyProcessor.getTotalLevels();
                    for (int i = 1; i <= levels; i++) {
                        LOGGER.log(Level.INFO, "Adding Tables to List :: Level :: {0}", i);
                        sortedSkipTableList.addAll(hierarchyProcessor.getLevel(i));
                    }

                    // These unmodifiable lists are the hand-off to the data migration handler,
                    // which reads them back from MigrationStatus.
                    MigrationStatus.getStatus().setTables(Collections.unmodifiableList(sortedTableList));
                    MigrationStatus.getStatus().setSkipTables(Collections.unmodifiableList(sortedSkipTableList));
                } else {
                    // Without skip tables, the list is stored in the order the adapter returns it
                    // and no skip list is set here. The handlers then treat a null or empty skip
                    // list as "migrate everything in one go".
                    final List<String> tablesToMigrate = srcDbAdapter.getTables(connection);
                    MigrationStatus.getStatus().setTables(tablesToMigrate);
                }
            }
            // Section dump files and command output go here. Mode 757 lets commands run as the
            // postgres user through su write into a directory owned by another account.
            scriptDir = new File(upgradeConfig.getServerHome() + File.separator + "_pgupgrade");
            if (!scriptDir.exists()) {
                LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}", new Object[]{scriptDir, scriptDir.mkdirs()});
            }
            MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "757");
            
            MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());
            // The class name, rather than an instance, is chosen so subclasses can override the
            // choice. A null or empty name fails fast before any data moves.
            final String dataMigrationClass = getDataMigrationClass(upgradeConfig);
            if (dataMigrationClass == null || dataMigrationClass.isEmpty()) {
                throw new IllegalArgumentException("Data Migration Class cannot be null or empty");
            }
            
            final DataMigrationHandler dataMigrationHandler = (DataMigrationHandler) Thread.currentThread().getContextClassLoader().loadClass(dataMigrationClass).newInstance();
            // The handler gets the rewritten srcDbParams (temporary port) and destDbParams (with
            // superuser_pass). A false return is turned into an exception, so it ends as FAILURE.
            boolean execStatus = dataMigrationHandler.handleMigration(upgradeConfig, srcDbParams, destDbParams, scriptDir);
            
            MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());
            // Integer division truncates: 125999 ms is logged as 125sec.
            LOGGER.info("Total time taken for migration :: " + (MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) / 1000 + "sec");
            if (!execStatus) {
                throw new RuntimeException("PostgreSQL upgrade failed.");
            }

            final PostgreSQLSanity postgreSQLSanity = upgradeConfig.getSanityTester();
            // The sanity test runs only when enabled, and the state switches to VERIFYING first. A
            // failed test aborts the upgrade, although the data has already been copied.
            if (upgradeConfig.testSanity()) {
                LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");
                MigrationStatus.getStatus().setState(MigrationState.VERIFYING);
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Testing sanity of migrated tables");
                if (!postgreSQLSanity.testSanity(srcDbParams, destDbParams)) {
                    throw new RuntimeException("PostgreSQL upgrade sanity failed.");
                }
            }
            
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Auditing");
            // After dump and restore, the audit table on the new server may hold an older
            // password. It is brought in line with the superuser password actually in force.
            updateAuditEntry(destDbAdapter, destDataSource, superUserPassword);

            // The post handlers run only on success, old side first. On failure neither is called.
            upgradeConfig.getOldDBHandler().postHandle(srcDbAdapter, srcDataSource);
            upgradeConfig.getNewDBHandler().postHandle(destDbAdapter, destDataSource);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem during upgrade.", e);
            MigrationStatus.getStatus().setFailureReason(e);
            return MigrationResult.FAILURE;
        } finally {
            // srcDbParams now hold the spare-port URL, and oldDBStarted is set only after that
            // rewrite, so the stop call always targets the temporary old server.
            if (oldDBStarted) {
                LOGGER.info("Going to stop old postgres");
                MigrationUtil.stopDB(srcDbAdapter, oldDBHome, srcDbParams.getProperty("url"));
            }
            if (newDBStarted) {
                LOGGER.info("Going to stop new postgres");
                destDbAdapter.shutDownDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
            }
            // Runs on success and on failure alike, so the command output in scriptDir and both
            // servers' pg_log folders are kept for inspection.
            copyUpgradeLogs(upgradeConfig.getServerHome(), scriptDir, upgradeConfig.getBackupLocation() + File.separator + "pgsql_old", upgradeConfig.getDbHome().getAbsolutePath());
        }
        return MigrationResult.SUCCESS;
    }

    /**
     * Examples: old 12 to new 14, or old 13 to new 16, selects the PG14 handler. Old 14 to new 15,
     * or old 10 to new 13, selects the default handler. Subclasses may override this to plug in
     * another handler class name.
     */
    protected String getDataMigrationClass(final MigrationConfig migrationConfig) {
        if (migrationConfig.getNewVersion().getMajor() >= 14 && migrationConfig.getOldVersion().getMajor() < 14) {
            return PG14MigrationHandler.class.getName();
        }
        return DefaultMigrationHandler.class.getName();
    }

    /**
     * Reads the decrypted PASSWORD for postgres and compares it with the given password. If they
     * match, nothing is written. If there is no row, null never matches, so the UPDATE still runs;
     * it affects no rows, and the warning is logged anyway.
     */
    private void updateAuditEntry(final DBAdapter destDBAdapter, final DataSource destDataSource, final String superUserPassword) throws SQLException {
        final String passwordInDB = getEntryFromAuditTable(destDBAdapter, destDataSource);
        if (superUserPassword.equals(passwordInDB)) {
            LOGGER.log(Level.INFO, "Audit entry integrity verified.");
            return;
        }
        // Single quotes are doubled so that the password stays inside the SQL string literal
        final String passwordColString = destDBAdapter.getSQLGenerator().getDBSpecificEncryptionString(getPasswordColumnForAuditTable(), "'" + superUserPassword.replace("'", "''") + "'");
        // The new value is stored through the SQL generator's encryption expression.
        // LAST_MODIFIED_TIME gets the JVM's current time in Timestamp's string form, as a quoted
        // literal.
        final String updateSQL = "UPDATE " + destDBAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit")
                + " SET " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = "
                + passwordColString + " , LAST_MODIFIED_TIME = '" + new Timestamp(System.currentTimeMillis())
                + "' WHERE " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
        try (Connection connection = destDataSource.getConnection(); Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(updateSQL);
            LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
        }
    }

    /**
     * Built fresh on every call. The SCHAR type on the definition is what the SQL generator is
     * given when it produces the encryption and decryption expressions for this column.
     */
    private Column getPasswordColumnForAuditTable() {
        final Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
        final ColumnDefinition passwordColDef = new ColumnDefinition();
        passwordColDef.setColumnName("PASSWORD");
        passwordColDef.setDataType("SCHAR");
        passwordColumn.setDefinition(passwordColDef);
        return passwordColumn;
    }

    /**
     * Returns the decrypted value from the first row only, or null when no postgres row exists.
     */
    private String getEntryFromAuditTable(final DBAdapter dbAdapter, final DataSource destDataSource) throws SQLException {
        final String decryptColSQl = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(getPasswordColumnForAuditTable(), dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
        final String selectSQL = "SELECT " + decryptColSQl + " FROM "
                + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE "
                + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
        try (Connection connection = destDataSource.getConnection();
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(selectSQL)) {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        }
    }

    /**
     * Each call creates a new folder, logs/pgupgradelogs_<yyyyMMddHHmmss>. scriptDir is moved into
     * it as _pgupgrade, and each server's data/pg_log, if present, is copied as pg_log_old or
     * pg_log_new. Exceptions are logged and swallowed, so collecting logs never changes the
     * migration result.
     */
    protected void copyUpgradeLogs(final String serverHome, final File scriptDir, final String oldPgHome, final String newPgHome) {
        final String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        final File logsBackupFolder = Paths.get(serverHome, "logs", "pgupgradelogs_" + suffix).toFile();
        if (!logsBackupFolder.exists()) {
            LOGGER.log(Level.INFO, "Creating logs directory {0}, status {1}", new Object[]{logsBackupFolder, logsBackupFolder.mkdirs()});
        }
        try {
            boolean status = FileUtils.moveDirectoryWithRetry(scriptDir, Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile());
            LOGGER.log(Level.INFO, "Moved logs from {0} to {1} :: [{2}]", new Object[]{scriptDir, logsBackupFolder, status});
            final File oldPgLogs = Paths.get(oldPgHome, "data", "pg_log").toFile();
            if (oldPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from old PostgreSQL {0} to pg_log_old", oldPgHome);
                FileUtils.copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
            }
            final File newPgLogs = Paths.get(newPgHome, "data", "pg_log").toFile();
            if (newPgLogs.exists()) {
                LOGGER.log(Level.INFO, "Copying pg_logs from new PostgreSQL {0} to pg_log_new", newPgHome);
                FileUtils.copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Contract for the pluggable data copy step. It returns true on success; a false return or a
     * thrown exception makes doMajorUpgrade report FAILURE. Table lists are read from
     * MigrationStatus rather than passed in.
     */
    protected interface DataMigrationHandler {
        boolean handleMigration(final MigrationConfig migrationConfig, final Properties srcDbParams, final Properties destDbParams, final File scriptDir) throws Exception;
    }
    
    /**
     * Copies data with ALL-section pg_dump output piped straight into psql. Skipped tables get
     * only their pre-data and post-data sections.
     */
    static class DefaultMigrationHandler implements DataMigrationHandler {

        @Override
        public boolean handleMigration(final MigrationConfig migrationConfig, final Properties srcDbParams, final Properties destDbParams, final File scriptDir) throws Exception {
            final String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
            final String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            
            // Roles must exist before any object is restored, because the dumped objects carry
            // owners and grants that refer to them.
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            
            final List<String> sortedTableList = MigrationStatus.getStatus().getTables();
            final List<String> sortedSkipTableList = MigrationStatus.getStatus().getSkipTables();            
            
            // Both of the first two branches copy the whole database in a single pipeline.
            // Batching is used only when there are tables to copy and tables to skip.
            if (sortedTableList == null || sortedTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Database");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.ALL, srcDbParams, destDbParams, null, false);
            } else if (sortedSkipTableList == null || sortedSkipTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Database");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.ALL, srcDbParams, destDbParams, null, false);
            } else {
                List<String> tableListBatch = new ArrayList<>(100);
                // Batches hold at most 100 tables. Example: 250 tables gives ceil(2.5) = 3 batches
                // of 100, 100 and 50. A batch is flushed when it reaches 100 entries or at the
                // last index. Clearing it afterwards is fine, because migrateSection finishes with
                // the list before returning.
                int totalBatch = (int) Math.ceil((double) sortedTableList.size() / 100);
                int runningBatch = 1;
                // Migrating Data for each Table
                for (int i = 0; i < sortedTableList.size(); i++) {
                    final String tableName = sortedTableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == sortedTableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.ALL, srcDbParams, destDbParams, tableListBatch, false);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
                
                // Skip tables are batched the same way, but each batch is dumped as PRE_DATA and
                // then POST_DATA, so their structure, constraints and indexes are created without
                // any rows.
                tableListBatch.clear();
                runningBatch = 1;
                totalBatch = (int) Math.ceil((double) sortedSkipTableList.size() / 100);
                // For Skip Tables -- Creating Schema and Constraints
                for (int i = 0; i < sortedSkipTableList.size(); i++) {
                    final String tableName = sortedSkipTableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == sortedSkipTableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, tableListBatch, false);
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, tableListBatch, false);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }
            }
            
            return true;
        }
        
        
        /**
         * Streams pg_dumpall -r from the old server into psql on the new one, so roles are copied
         * without a file. It then restores template1's pre-data, and finally the default
         * database's pre-data with every table excluded through the "*" pattern, leaving only
         * objects that are not tables.
         */
        protected void dumpRolesAndPrivileges(final MigrationConfig migrationConfig, final Properties srcDbParams, final Properties destDbParams, final File scriptDir) throws Exception {
            final String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
            final String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            LOGGER.log(Level.INFO, "Migrating user roles and privileges");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating user roles and privileges");
            final List<String> dumpAllCommand = this.getDumpAllCommand(pg_oldHome, scriptDir, srcDbParams);
            final List<String> restoreCommand = this.getRestoreCommand(pg_Home, destDbParams, null, null);
            final String password = (String) destDbParams.get("superuser_pass");
            // The | token joins the dump and restore lists into one pipeline, and the output is
            // written to a file because writeToFile is true.
            dumpAllCommand.add("|");
            dumpAllCommand.addAll(restoreCommand);
            try {
                this.execute(dumpAllCommand, password, true); // Migrate Roles & Permissions.
            } catch (MigrationFailureException e) {
               throw new MigrationFailureException("Role Migration failed", e);
            }

            // Migrate Schema of template1 database
            this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, null, false, "template1");

            // Migrate Schema of all custom shared extensions outside the database
            this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, Arrays.asList("*"), false, null);
        }
        
        
        /**
         * Builds pg_dumpall from the old home's bin folder. -r limits output to roles, and -w
         * forbids prompting, so the password must come from PGPASSWORD set in execute. The port is
         * already the temporary one.
         */
        protected List<String> getDumpAllCommand(final String oldPGHome, final File scriptDir, final Properties srcDbParams) {
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));

            final List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dumpall.exe" : "pg_dumpall")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            commandList.add("-r");
            commandList.add("-w");

            final List<String> sudoCommand = this.getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }
        
        
        /**
         * Flags depend on the section. DATA adds -a, --disable-triggers and --section=data.
         * PRE_DATA and POST_DATA add --section, an optional -N pg_catalog, and -f
         * <scriptDir>/<SECTION>.sql. POST_DATA and DATA add -x. ALL adds none of these and writes
         * the dump to stdout. The database name always comes last.
         */
        protected List<String> getDumpCommand(final String oldPGHome, final File scriptDir, final Properties srcDbParams, final List<String> tablesToInclude, final List<String> tablesToExclude, final Section section, final boolean excludeCatalog,
                final String database) {
            // Matches any name containing at least one uppercase letter. "Orders" is therefore
            // quoted, while "orders" and "order_2" are passed bare.
            final Pattern textPattern = Pattern.compile("^(?=.*[A-Z]).+$");
            String hostAddress = getHostAddress((String) srcDbParams.get("Server"));
            
            final List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(oldPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_dump.exe" : "pg_dump")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(srcDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            if (section == Section.DATA) {
                commandList.add("-a");
                commandList.add("--disable-triggers");
                // Gives "--section=data"; the enum name has no underscore to convert here.
                commandList.add("--section=" + section.name().toLowerCase(Locale.ENGLISH)); // No I18N
            }
            
            if (tablesToInclude != null && !tablesToInclude.isEmpty()) {
                for (String tableName : tablesToInclude) {
                    commandList.add("-t");
                    if (textPattern.matcher(tableName).matches()) {

                        // If the table name has uppercase characters, it is quoted so that it is dumped case-sensitively.
                        // The quotes are escaped for every section, since the shell that runs the command takes plain ones off. Eg. \"TABLENAME\"
                        
                        commandList.add("\\\"" + tableName + "\\\"");
                    } else {
                        commandList.add(tableName);
                    }
                }
            }
            if (!Objects.isNull(tablesToExclude) && !tablesToExclude.isEmpty()) {
                for (String tableName : tablesToExclude) {
                    commandList.add("-T");
                    if (textPattern.matcher(tableName).matches()) {

                        // If the table name has uppercase characters, it is quoted so that it is dumped case-sensitively.
                        // The quotes are escaped for every section, since the shell that runs the command takes plain ones off. Eg. \"TABLENAME\"
                     
                        commandList.add("\\\"" + tableName + "\\\"");
                    } else {
                        commandList.add(tableName);
                    }
                }
            }
            if (section == Section.PRE_DATA || section == Section.POST_DATA) {
                // PRE_DATA becomes "pre-data" and POST_DATA becomes "post-data", the spelling
                // pg_dump expects.
                commandList.add("--section=" + section.name().replace("_", "-").toLowerCase(Locale.ENGLISH)); // No I18N
                if (excludeCatalog) {
                    commandList.add("-N");
                    commandList.add("pg_catalog");
                }
                commandList.add("-f");
                // The file name is built from the section exactly as migrateSection builds
                // dataFile, so psql -f later reads the file written here.
                commandList.add(MigrationUtil.encloseQuotes(scriptDir + File.separator + section + ".sql")); // No I18N
            }

            // -x leaves privileges out of post-data and data dumps. Roles and their grants come
            // from the earlier pg_dumpall step instead.
            if (section == Section.POST_DATA || section == Section.DATA) {
                commandList.add("-x");
            }

            commandList.add("-w");
            // A null database means the application database named by DBName; template1 and
            // similar targets are passed in explicitly.
            commandList.add((database == null) ? srcDbParams.getProperty("DBName") : database);

            // As root on Linux, the dump is rerun as the postgres user; otherwise the plain
            // argument list is used.
            final List<String> sudoCommand = this.getSudoCommand(commandList, scriptDir.toString(), oldPGHome, scriptDir.toString());
            if (sudoCommand != null) {
                return sudoCommand;
            }
            return commandList;
        }
        
        
        /**
         * Builds psql against the new server from the new home's bin folder. Without a file, psql
         * reads its input from stdin, which is what the | pipelines rely on. A non-null file
         * selects -f for the pre-data and post-data scripts.
         */
        protected List<String> getRestoreCommand(final String newPGHome, final Properties destDbParams, final Path file, final String database) {
            String hostAddress = getHostAddress((String) destDbParams.get("Server"));
            final List<String> commandList = new ArrayList<>();
            commandList.add(MigrationUtil.encloseQuotes(newPGHome + File.separator + "bin" + File.separator + (OSCheckUtil.isWindows() ? "psql.exe" : "psql")));
            commandList.add("-U");
            commandList.add("postgres");
            commandList.add("-p");
            commandList.add(String.valueOf(destDbParams.get("Port")));
            commandList.add("-h");
            commandList.add(hostAddress);
            if (file != null) {
                commandList.add("-f");
                commandList.add(MigrationUtil.encloseQuotes(file.toString()));
            }
            commandList.add("-w");
            commandList.add((database == null) ? destDbParams.getProperty("DBName") : database);
            return commandList;
        }


        /**
         * Returns null unless running as root on a non-Windows system. Otherwise it returns su
         * postgres -m -c "cd <scriptDir>; <args>". The -m flag keeps the environment, so
         * PGPASSWORD still reaches the tool. Any argument containing one of valuesToEncode, such
         * as the old home path or the script directory, is wrapped again by encloseQuotes so it
         * survives as one word.
         */
        protected List<String> getSudoCommand(final List<String> commandList, final String scriptDir, final String... valuesToEncode) {
            if (!OSCheckUtil.isWindows() && MigrationUtil.isCurrentUserLinuxRootUser()) {
                final List<String> sudoCommand = new ArrayList<>();
                sudoCommand.add("su");
                sudoCommand.add("postgres");
                sudoCommand.add("-m");
                sudoCommand.add("-c");
                final StringJoiner stringJoiner = new StringJoiner(" "); // No I18N
                stringJoiner.add("cd").add(MigrationUtil.encloseQuotes(scriptDir) + ";");
                commandList.forEach(val -> {
                    if (Arrays.stream(valuesToEncode).anyMatch(val::contains)) {
                        stringJoiner.add(MigrationUtil.encloseQuotes(val));
                    } else {
                        stringJoiner.add(val);
                    }
                });
                sudoCommand.add(stringJoiner.toString());
                return sudoCommand;
            }
            return null;
        }

        
        /**
         * Supplies the password through PGPASSWORD rather than as an argument. Failure is either a
         * non-zero exit value or errorFlag being set by dump from the process output. Any
         * Throwable, including the checks' own exceptions, surfaces as MigrationFailureException
         * with the original message.
         */
        protected void execute(final List<String> commandList, final String password, final boolean writeToFile) throws MigrationFailureException {
            Properties envProps = new Properties();
            envProps.setProperty("PGPASSWORD", password);
            if (OSCheckUtil.isWindows()) {
                envProps.setProperty("PGCLIENTENCODING", "utf-8");
                boolean doNotRunChcp = Boolean.getBoolean("ignore.chcp");
                if (!doNotRunChcp) {
                    // Each insert goes to index 0, so the finished list begins "chcp 65001 & ..."
                    // and switches the console to UTF-8 before the tool runs. Setting the system
                    // property ignore.chcp to true skips this. The caller's list is modified in
                    // place.
                    commandList.add(0, "&");
                    commandList.add(0, "65001"); // Code page change for Non-English Data - No I18N
                    commandList.add(0, "chcp"); // No I18N
                }
            }

            // These lists are handed to dump together with errorFlag. After the process ends, a
            // set flag fails the step even when the exit value is 0.
            AtomicBoolean errorFlag = new AtomicBoolean();
            List<String> errMsg = new ArrayList<>();
            errMsg.add(" ignored.");
            errMsg.add("error:");
            errMsg.add("fatal:");
            List<String> ignoreMsg = new ArrayList<>();
            ignoreMsg.add("owner of extension");
            ignoreMsg.add("already exists");

            ProcessExecutor.Builder builder =
                    new ProcessExecutor.Builder(commandList).setEnvironmentProps(envProps).setInputStreamLogger(LOGGER).setErrorStreamLogger(LOGGER).setProcessLogger(LOGGER);

            // On Windows, output is always written to a file; elsewhere only when the caller asks,
            // which both pipeline callers do.
            if (OSCheckUtil.isWindows()) {
                builder = builder.writeToFile();
            }

            try {
                if (writeToFile) {
                    builder = builder.writeToFile();
                }

                try (ProcessExecutor processExecutor = builder.build()) {
                    final Process proc = processExecutor.execute();
                    processExecutor.dump(errMsg, ignoreMsg, errorFlag);
                    // waitFor blocks until the process ends, so exitValue below cannot throw for a
                    // process still running.
                    LOGGER.log(Level.INFO, "Script Execution Status :: {0}", proc.waitFor());
                    if (proc.exitValue() != 0) {
                        throw new MigrationFailureException("Script Execution Failed due to exit value");
                    }
                    if (errorFlag.get()) {
                        throw new MigrationFailureException("Script Execution Failed due to Error Messages while executing script");
                    }
                }
            } catch (Throwable e) {
                throw new MigrationFailureException(e.getMessage(), e);
            }
        }
        

        /**
         * Shortcut that uses no exclusion list and the default database.
         */
        protected void migrateSection(final String newPGHome, final String oldPGHome, final File scriptDir, final Section section, final Properties srcDbParams, final Properties destDbParams, final List<String> sortedTableList, final boolean excludeCatalog) throws Exception {
            this.migrateSection(newPGHome, oldPGHome, scriptDir, section, srcDbParams, destDbParams, sortedTableList, null, excludeCatalog, null);
        }
        
        
        /**
         * The section file is deleted before the dump, so a file left by an earlier batch is never
         * restored, and again in finally, success or not. PRE_DATA and POST_DATA are dumped to the
         * file, adjusted by handleSearchPath, then run with psql -f. DATA and ALL go through a
         * pipe and never create the file.
         */
        protected void migrateSection(final String newPGHome, final String oldPGHome, final File scriptDir, final Section section, final Properties srcDbParams, final Properties destDbParams, final List<String> sortedTableList, final List<String> excludeTableList, final boolean excludeCatalog, final String database) throws Exception {
            final Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists()) {
                DeleteUtil.delete(dataFile);
            }
            try {
                final List<String> dumpCommand = this.getDumpCommand(oldPGHome, scriptDir, srcDbParams, sortedTableList, excludeTableList, section, excludeCatalog, database);
                final List<String> restoreCommand = this.getRestoreCommand(newPGHome, destDbParams, section == Section.PRE_DATA || section == Section.POST_DATA ? dataFile : null, database);
                final String password = (String) destDbParams.get("superuser_pass");
                
                if (section == Section.PRE_DATA || section == Section.POST_DATA) {
                    try {
                        this.execute(dumpCommand, password, false);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Dumping failed for " + section, e);
                    }

                    // The schema defaults to public when extension.schema is not set.
                    final String extensionSchema = destDbParams.getProperty("extension.schema", "public");
                    this.handleSearchPath(dataFile, extensionSchema);

                    try {
                        this.execute(restoreCommand, password, false);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Restoration failed for " + section, e);
                    }
                } else {
                    dumpCommand.add("|");
                    dumpCommand.addAll(restoreCommand);
                    try {
                        this.execute(dumpCommand, password, true);
                    } catch (MigrationFailureException e) {
                        throw new MigrationFailureException("Migration failed for " + section, e);
                    }
                }
            } finally {
                if (dataFile.toFile().exists()) {
                    DeleteUtil.delete(dataFile);
                }
            }
        }
        
        /**
         * Hook for editing a section file before it is restored. It does nothing here; the PG14
         * handler overrides it.
         */
        protected void handleSearchPath(final Path dataFile, final String extensionSchema) throws IOException {}
        
        /**
         * Only the exact string "localhost" is resolved to an IP address; null and other names are
         * returned unchanged. If resolution fails, the error is logged and the name itself is
         * returned.
         */
        protected String getHostAddress(final String hostName) {
            if (hostName != null && hostName.equals("localhost")) {
                try {
                    return InetAddress.getByName(hostName).getHostAddress();
                } catch (UnknownHostException e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
            return hostName;
        }
    }
    
    
    /**
     * Runs every step as separate PRE_DATA, DATA and POST_DATA passes, with pg_catalog excluded,
     * so rows are loaded before constraints and indexes are built. Each pre-data and post-data
     * file passes through the search_path rewrite below.
     */
    protected static class PG14MigrationHandler extends DefaultMigrationHandler {

        @Override
        public boolean handleMigration(final MigrationConfig migrationConfig, final Properties srcDbParams, final Properties destDbParams, final File scriptDir) throws Exception {
            final String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
            final String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            
            final List<String> sortedTableList = MigrationStatus.getStatus().getTables();
            final List<String> sortedSkipTableList = MigrationStatus.getStatus().getSkipTables();
            
            if (sortedTableList == null || sortedTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, true);
                
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, null, true);

                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, true);
            } else if (sortedSkipTableList == null || sortedSkipTableList.isEmpty()) {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, true);
                
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, null, true);

                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
                this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, true);
            } else {
                // Schema and post-data cover data tables and skip tables alike, in that order; the
                // data pass covers only sortedTableList.
                final List<String> totalTableList = new ArrayList<>();
                totalTableList.addAll(sortedTableList);
                totalTableList.addAll(sortedSkipTableList);
                LOGGER.log(Level.INFO, "Skip Tables :: {0}", sortedSkipTableList);

                // Example: 250 data tables and 30 skip tables give 280 in total, so ceil(2.8) = 3
                // schema batches (100, 100, 80), 3 data batches (100, 100, 50) and 3 post-data
                // batches.
                int totalBatch = (int) Math.ceil((double) totalTableList.size() / 100);

                int runningBatch = 1;
                List<String> tableListBatch = new ArrayList<>(100);
                for (int i = 0; i < totalTableList.size(); i++) {
                    final String tableName = totalTableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == totalTableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, tableListBatch, true);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }

                // Every table's structure exists before any data is loaded, so each data batch
                // restores into tables created by the first loop.
                tableListBatch.clear();
                totalBatch = (int) Math.ceil((double) sortedTableList.size() / 100);
                runningBatch = 1;
                    // Migrating Data for each Table
                for (int i = 0; i < sortedTableList.size(); i++) {
                    final String tableName = sortedTableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == sortedTableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, tableListBatch, true);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }

                // Constraints and indexes come last, after all data batches, across the combined
                // list.
                tableListBatch.clear();
                totalBatch = (int) Math.ceil((double) totalTableList.size() / 100);
                runningBatch = 1;
                // Creating Constraints and Indexes for all tables
                for (int i = 0; i < totalTableList.size(); i++) {
                    final String tableName = totalTableList.get(i);
                    tableListBatch.add(tableName);
                    if (tableListBatch.size() % 100 == 0 || (i + 1) == totalTableList.size()) {
                        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes ({0}/{1})", runningBatch, totalBatch);
                        this.migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, tableListBatch, true);
                        tableListBatch.clear();
                        runningBatch++;
                    }
                }            
            }
            
            return true;
        }
        
        @Override
        protected void handleSearchPath(final Path dataFile, final String extensionSchema) throws IOException {
            String content = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
            content = content.replace("SELECT pg_catalog.set_config('search_path', '', false);", "SELECT pg_catalog.set_config('search_path', '\"" + extensionSchema + "\"', false);");
            Files.write(dataFile, content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
