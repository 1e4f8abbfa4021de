/*
 * Migrates a PostgreSQL database by dump sections, moving table rows through per-table text files
 * instead of a single dump script. handleMigration copies roles and privileges, then runs schema
 * (PRE_DATA), data (DATA) and constraints and indexes (POST_DATA) in that order through
 * migrateSection. Non-data sections go to the parent handler. The data section hands one
 * DataMigrator per table to a ParallelProcessExecutor, and each task streams its table out of the
 * source with COPY into a file and then into the destination. The table list comes from
 * MigrationStatus when it is set, otherwise from the source database adapter.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FileDumpMigration extends DumpMigration
{
    private static final Logger LOGGER = Logger.getLogger(FileDumpMigration.class.getName());

    /**
     * Copies the rows of one table from source to destination; the file at fileLocation is scratch
     * space used only during call.
     */
    static class DataMigrator implements Callable<Boolean> {
        /**
         * Both property sets are read for the url, username and password keys to open JDBC
         * connections.
         */
        Properties srcDbParams;
        Properties destDbParams;
        String tableName;
        String fileLocation;

        public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
            this.srcDbParams = srcDbParams;
            this.destDbParams = destDbParams;
            this.tableName = tableName;
            this.fileLocation = fileLocation;
        }

        @Override
        public Boolean call() throws Exception {
            Path dataFile = new File(fileLocation).toPath();
            // Each task opens its own pair of connections, so concurrent tasks share no
            // connection; both close when this block exits, before the finally clause runs.
            try (Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
                 Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {

                // The casts need PostgreSQL driver connections, because CopyManager takes a
                // BaseConnection; any other Connection type fails here with ClassCastException.
                CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
                CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);
                LOGGER.log(Level.INFO, "Migrating {0}", tableName);
                // Double quotes inside the identifier are escaped for the quoted form
                String quotedTableName = "\"" + tableName.replace("\"", "\"\"") + "\"";
                // The writer is closed, which flushes it, before the file is reopened for reading,
                // so copyIn sees the complete output; UTF-8 on both sides keeps the text
                // unchanged.
                try (OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
                    sourceCopyManager.copyOut("COPY " + quotedTableName + " TO STDOUT;", fWriter);
                }

                try (InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
                    destCopyManager.copyIn("COPY " + quotedTableName + " FROM STDIN;", freader);
                }
                LOGGER.log(Level.INFO, "Migrated {0}", tableName);
                // Deleted here on success; the finally clause repeats the delete when an exception
                // in either COPY left the file in place.
                DeleteUtil.delete(dataFile);

                // Only true is ever returned; a failure reaches the executor as an exception.
                return true;
            }
            finally {
                if (dataFile.toFile().exists()) {
                     DeleteUtil.delete(dataFile);
                 }
            }
        }
    }

    @Override
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        // Names the nested handler below; getName gives the binary form, with a dollar sign before
        // the nested class name.
        return PGFileMigrationHandler.class.getName();
    }

    protected static class PGFileMigrationHandler extends PG14MigrationHandler {
        @Override
        protected void migrateSection(String newPGHome, String oldPGHome, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, boolean excludeCatalog) throws Exception {
            // Only DATA is handled here; PRE_DATA, POST_DATA and any other section go unchanged to
            // PG14MigrationHandler.
            if (section != Section.DATA) {
                super.migrateSection(newPGHome, oldPGHome, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeCatalog);
                return;
            }

            // A script named after the section with a .sql suffix may remain in scriptDir; it is
            // removed because this path writes per-table .txt files instead.
            Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
            if (dataFile.toFile().exists()) {
                DeleteUtil.delete(dataFile);
            }

            // Checked before any task is submitted, so a null list fails without touching either
            // database.
            if (sortedTableList == null) {
                throw new IllegalStateException("Table list cannot be null");
            }

            ParallelProcessExecutor executorPool = new ParallelProcessExecutor(10);
            try {
                // Each table gets its own file, scriptDir/<table>.txt, so concurrent tasks do not
                // share a file; a table listed twice would give two tasks the same path.
                for (String table : sortedTableList) {
                    executorPool.submitTaskForWorker(new DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath() + File.separator + table + ".txt"));
                }
                executorPool.waitForTaskCompletion();
            } catch (Exception e) {
                // On failure the pool is drained before the cause is wrapped in
                // MigrationFailureException; close in the finally runs on both paths.
                executorPool.waitForWorkerPoolShutdown();
                throw new MigrationFailureException("Migration failed", e);
            } finally {
                executorPool.close();
            }
        }

        @Override
        public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
            String pg_Home = migrationConfig.getDbHome().getAbsolutePath();
            // The old installation is expected in pgsql_old under the backup location.
            String pg_oldHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            /* Migrate roles and priviliges. */
            dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
            // The branches below depend on whether these two lists are null or empty.
            List<String> sortedTableList = MigrationStatus.getStatus().getTables();
            List<String> sortedSkipTableList = MigrationStatus.getStatus().getSkipTables();
            if (sortedTableList != null && !sortedTableList.isEmpty()) {
                if (sortedSkipTableList != null && !sortedSkipTableList.isEmpty()) {
                    // Schema and constraints cover tables plus skip tables, but the DATA step gets
                    // only sortedTableList, so skip tables are created with no rows copied.
                    List<String> totalTableList = new ArrayList<>();
                    totalTableList.addAll(sortedTableList);
                    totalTableList.addAll(sortedSkipTableList);
                    LOGGER.log(Level.INFO, "Skip Tables :: {0}", sortedSkipTableList);
                    int batchSize = 100;
                    // For 230 tables and 20 skip tables, 250 names give ceil(2.5) = 3 batches of
                    // 100, 100 and 50, reported as (1/3), (2/3) and (3/3).
                    int totalBatch = (int) Math.ceil(totalTableList.size() / (double) batchSize);
                    int runningBatch = 1;
                    List<String> tableListBatch = new ArrayList<>(batchSize);
                    for (int i = 0; i < totalTableList.size(); i++) {
                        String tableName = totalTableList.get(i);
                        tableListBatch.add(tableName);
                        // A batch is sent when it reaches 100 names or at the last index, which
                        // catches the final partial batch.
                        if (tableListBatch.size() % batchSize == 0 || (i + 1) == totalTableList.size()) {
                            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema ({0}/{1})", runningBatch, totalBatch);
                            migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, tableListBatch, true);
                            // The same list object is reused and cleared after migrateSection
                            // returns, so the callee must be done with it rather than keep a
                            // reference.
                            tableListBatch.clear();
                            runningBatch++;
                        }
                    }
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
                    // Data is copied in one call over the whole table list, after every schema
                    // batch, so all tables exist before any COPY FROM runs.
                    migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, sortedTableList, true);
                    tableListBatch.clear();
                    totalBatch = (int) Math.ceil(totalTableList.size() / (double) batchSize);
                    runningBatch = 1;
                    // Constraints and indexes follow the data, in the same 100-name batches over
                    // tables plus skip tables.
                    for (int i = 0; i < totalTableList.size(); i++) {
                        String tableName = totalTableList.get(i);
                        tableListBatch.add(tableName);
                        if (tableListBatch.size() % batchSize == 0 || (i + 1) == totalTableList.size()) {
                            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes ({0}/{1})", runningBatch, totalBatch);
                            migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, tableListBatch, true);
                            tableListBatch.clear();
                            runningBatch++;
                        }
                    }
                } else {
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
                    // Schema and post-data steps receive null instead of a list here and in the
                    // branch below; only the DATA call gets explicit tables.
                    migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, true);
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
                    migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, sortedTableList, true);
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
                    migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, true);
                }
            } else {
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
                migrateSection(pg_Home, pg_oldHome, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, true);
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data for all tables");
                // With no tables in MigrationStatus, the list is fetched from the source through
                // its adapter on a connection closed before the data copy; a null result would hit
                // the IllegalStateException in migrateSection.
                try (Connection connection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"))) {
                    sortedTableList = migrationConfig.getSrcDbAdapter().getTables(connection);
                }

                migrateSection(pg_Home, pg_oldHome, scriptDir, Section.DATA, srcDbParams, destDbParams, sortedTableList, true);
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
                migrateSection(pg_Home, pg_oldHome, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, true);
            }
            // Always true; every failure leaves as an exception instead.
            return true;
        }
    }
}
