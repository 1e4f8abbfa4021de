package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Upgrades of stand-in server homes to PostgreSQL 15, checked on what landed in the new server.
 */
public class UpgradeTest {

    // Rows of customer, orders, order_item and event_log, foreign keys, event_log's indexes, and
    // the audit password and the rows of "CaseNote", as stubs/server-home.sh lays them out.
    private static final String ALL_ROWS = "50,200,1000,300,4,2,superPass,4";
    /**
     * As ALL_ROWS, but event_log has no rows; its two indexes and all four foreign keys must still
     * land.
     */
    private static final String NO_EVENT_LOG_ROWS = "50,200,1000,0,4,2,superPass,4";

    /**
     * Reads all eight figures in one query, in ALL_ROWS order; the audit password is decrypted
     * with the key the stub SQL generator uses, so it compares as plain text.
     */
    private static String landed(Connection connection) throws Exception {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT (SELECT count(*) FROM customer), (SELECT count(*) FROM orders),"
                     + " (SELECT count(*) FROM order_item), (SELECT count(*) FROM event_log), (SELECT count(*) FROM pg_constraint WHERE contype = 'f'),"
                     + " (SELECT count(*) FROM pg_indexes WHERE tablename = 'event_log'),"
                     + " (SELECT pgp_sym_decrypt(password, 'stand-in-framework-key') FROM dbcredentialsaudit WHERE username = 'postgres'), (SELECT count(*) FROM \"CaseNote\")")) {
            // A SELECT of scalar subqueries without FROM returns exactly one row, so next() is not
            // checked.
            rs.next();
            StringBuilder row = new StringBuilder(rs.getString(1));
            for (int i = 2; i <= 8; i++) {
                row.append(',').append(rs.getString(i));
            }
            return row.toString();
        }
    }

    /**
     * Named by class in setSkipTableHandler; it skips event_log whatever the connection holds.
     */
    public static class SkipEventLog implements SkipTableHandler {
        @Override
        public List<String> getTablesToSkipData(Connection connection) {
            return Collections.singletonList("event_log");
        }
    }

    @Test
    public void dumpMigrationFrom12CarriesDataRolesAndConfigurationOver() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            // Read before the run so the file can be compared byte for byte afterwards.
            byte[] pgHbaConf = Files.readAllBytes(home.home.toPath().resolve("pgsql/data/pg_hba.conf"));
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(DumpMigration.class)));
            // The message text tells which handler the migration picked for a major-12 home.
            assertTrue("PG14MigrationHandler ran", home.messages.contains("Migrating Data for all tables"));
            assertEquals(ALL_ROWS, home.onServer(UpgradeTest::landed));
            assertArrayEquals(pgHbaConf, Files.readAllBytes(home.home.toPath().resolve("pgsql/data/pg_hba.conf")));
            // The extra settings file must hold exactly these two lines, in this order.
            assertEquals(Arrays.asList("wal_keep_size = 160", "max_wal_senders = 5"), Files.readAllLines(home.home.toPath().resolve("pgsql/ext_conf/postgres_ext.conf")));
            assertTrue(new File(home.home, "backup/pgsql_old/data/PG_VERSION").exists());
            String[] logs = new File(home.home, "logs").list();
            // list() is null when logs is missing, so this also requires the folder; it must hold
            // exactly one entry.
            assertTrue(logs.length == 1 && logs[0].startsWith("pgupgradelogs_"));
        }
    }

    @Test
    public void dumpMigrationFrom14MovesTheWholeDatabase() throws Exception {
        try (StandInHome home = new StandInHome(14)) {
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(DumpMigration.class)));
            assertTrue("DefaultMigrationHandler ran", home.messages.contains("Migrating Database"));
            assertEquals(ALL_ROWS, home.onServer(UpgradeTest::landed));
        }
    }

    @Test
    public void fileDumpMigrationCopiesEveryTable() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(FileDumpMigration.class)));
            // With no skip list or handler configured, the status must report null, not an empty
            // list.
            assertNull(MigrationStatus.getStatus().getSkipTables());
            assertEquals(ALL_ROWS, home.onServer(UpgradeTest::landed));
        }
    }

    @Test
    public void skipTablesGetSchemaAndConstraintsButNoRowsWithEachHandler() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            // The upper-case name must still match the lower-case table event_log.
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(DumpMigration.class).setTablesToSkipData(Collections.singletonList("EVENT_LOG"))));
            assertEquals("PG14MigrationHandler", NO_EVENT_LOG_ROWS, home.onServer(UpgradeTest::landed));
        }
        try (StandInHome home = new StandInHome(14)) {
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(DumpMigration.class).setTablesToSkipData(Collections.singletonList("event_log"))));
            assertEquals("DefaultMigrationHandler", NO_EVENT_LOG_ROWS, home.onServer(UpgradeTest::landed));
        }
        try (StandInHome home = new StandInHome(12)) {
            // Here the skip list comes from a handler class rather than a list.
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(FileDumpMigration.class).setSkipTableHandler(SkipEventLog.class.getName())));
            assertEquals("PGFileMigrationHandler", NO_EVENT_LOG_ROWS, home.onServer(UpgradeTest::landed));
        }
        // The next run in this JVM starts from a fresh status, without the skip tables above.
        try (StandInHome home = new StandInHome(14)) {
            assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(FileDumpMigration.class)));
            assertNull(MigrationStatus.getStatus().getSkipTables());
            assertEquals(ALL_ROWS, home.onServer(UpgradeTest::landed));
        }
    }

    @Test
    public void bundledDataDirectoryIsReusedWithEitherPasswordMethod() throws Exception {
        for (int oldMajor : new int[]{12, 14}) {
            // The --with-data option goes to stubs/server-home.sh, and reuseDataDir(true) asks the
            // run to reuse that data directory; the loop covers both old majors.
            try (StandInHome home = new StandInHome(oldMajor, "--with-data")) {
                assertEquals(MigrationResult.SUCCESS, home.migrate(home.builder(DumpMigration.class).reuseDataDir(true)));
                assertEquals("from " + oldMajor, ALL_ROWS, home.onServer(UpgradeTest::landed));
            }
        }
    }

    @Test
    public void runIsRefusedBelowTheMinimumVersionOrWithoutSuperuserPassword() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            // Old major 12 against a minimum of 13 must fail before anything moves.
            assertEquals(MigrationResult.FAILURE, home.migrate(home.builder(DumpMigration.class).setMinimumVersion("13")));
            assertTrue(MigrationStatus.getStatus().getFailureReason().getMessage().contains("below the minimum version"));
            assertTrue("nothing moved", new File(home.home, "pgsql/data/PG_VERSION").exists());
            // backup must exist yet be empty; a missing folder would give null here and fail.
            assertEquals(0, new File(home.home, "backup").list().length);

            Path conf = home.home.toPath().resolve("conf/database_params.conf");
            // The same home is used again, which works because the first run changed nothing;
            // dropping every superuser_pass line is the only change.
            Files.write(conf, Files.readAllLines(conf).stream().filter(line -> !line.startsWith("superuser_pass")).collect(Collectors.toList()));
            assertEquals(MigrationResult.FAILURE, home.migrate(home.builder(DumpMigration.class)));
            assertEquals("Super user password cannot be null", MigrationStatus.getStatus().getFailureReason().getMessage());
        }
    }

    @Test
    public void newServerIsStoppedWhenAStepAfterItsStartFails() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            // A creator class that cannot be loaded; per the test name, this fails a step after
            // the new server has started.
            Files.write(home.home.toPath().resolve("conf/database_params.conf"), Collections.singletonList("dbusercreator=no.such.Creator"), StandardOpenOption.APPEND);
            assertEquals(MigrationResult.FAILURE, home.migrate(home.builder(DumpMigration.class)));
            assertTrue(MigrationStatus.getStatus().getFailureReason() instanceof ClassNotFoundException);
            // PostgreSQL removes postmaster.pid on a clean stop, so its absence shows the new
            // server was shut down.
            assertFalse(new File(home.home, "pgsql/data/postmaster.pid").exists());
        }
    }

    @Test
    public void rowCountDifferenceAndFailingTableCopyAreCaught() throws Exception {
        try (StandInHome home = new StandInHome(12)) {
            Properties srcDbParams = home.dbParams();
            Properties destDbParams = (Properties) srcDbParams.clone();
            // A second params set, equal but for the database name, for the copy made below.
            destDbParams.setProperty("url", srcDbParams.getProperty("url").replace("/appdb", "/copydb"));
            home.onServer(connection -> {
                try (Connection postgres = DriverManager.getConnection(srcDbParams.getProperty("url").replace("/appdb", "/postgres"), "postgres", "superPass");
                     Statement statement = postgres.createStatement()) {
                    // CREATE DATABASE with a template fails while any other session is connected
                    // to the template, so the check's own connection to appdb is closed first.
                    connection.close();
                    statement.execute("CREATE DATABASE copydb TEMPLATE appdb OWNER appuser");
                }
                // The tables the sanity tester compares; the copy starts identical, so the first
                // test passes.
                MigrationStatus.getStatus().setTables(Arrays.asList("customer", "order_item"));
                assertTrue(new DefaultSanityTester().testSanity(srcDbParams, destDbParams));
                try (Connection copy = DriverManager.getConnection(destDbParams.getProperty("url"), "appuser", "appPass");
                     Statement statement = copy.createStatement()) {
                    // One fewer order_item row in the copy must make the second comparison fail.
                    statement.execute("DELETE FROM order_item WHERE id = 7");
                }
                assertFalse(new DefaultSanityTester().testSanity(srcDbParams, destDbParams));

                try {
                    // One existing and one missing table: the data step must throw rather than
                    // return, and must leave no file behind for the missing table.
                    new FileDumpMigration.PGFileMigrationHandler().migrateSection(null, null, home.folder.toFile(), Section.DATA, srcDbParams, destDbParams, Arrays.asList("customer", "no_such_table"), true);
                    fail("the data step passed");
                } catch (MigrationFailureException expected) {
                    assertFalse(new File(home.folder.toFile(), "no_such_table.txt").exists());
                }
                // Check needs a value; the test's results are the assertions above.
                return null;
            });
        }
    }
}
