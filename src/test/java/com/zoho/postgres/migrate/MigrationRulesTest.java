/*
 * Checks the rules the upgrades rest on without a server. Each test builds a MigrationConfig from
 * empty or small Properties and sets the versions directly, so version-based choices run without
 * pg_ctl. The command tests run real shell commands through DumpMigration.DefaultMigrationHandler,
 * so they need a POSIX shell with echo, cat and false.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.exception.ConfigurationException;
import com.zoho.postgres.exception.MigrationFailureException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the upgrades rest on, without a server.
 */
public class MigrationRulesTest {

    /**
     * Gives each test a fresh root folder, which is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Setting both versions by hand stands in for the pg_ctl reads that migrate() would do. The
     * empty Properties show that the builder needs no params to build.
     */
    private static MigrationConfig config(String oldVersion, String newVersion) throws ConfigurationException {
        MigrationConfig config = new MigrationConfig.Builder(new Properties()).build();
        config.setOldVersion(new PGVersion(oldVersion));
        config.setNewVersion(new PGVersion(newVersion));
        return config;
    }

    /**
     * Only the migration handler is named. The archiver, sanity tester and password provider must
     * fall back to their defaults.
     */
    @Test
    public void builderDefaultsLoadTheHandlerAndMaskPasswords() throws Exception {
        Properties dbParams = new Properties();
        dbParams.setProperty("url", "jdbc:postgresql://localhost:5432/appdb");
        dbParams.setProperty("password", "appSecret");
        dbParams.setProperty("superuser_pass", "superSecret");
        MigrationConfig config = new MigrationConfig.Builder(dbParams).setMigrationHandler(FileDumpMigration.class.getName()).build();
        assertTrue(config.getArchiver() instanceof DefaultArchiver);
        assertTrue(config.getSanityTester() instanceof DefaultSanityTester);
        // The default provider returns superuser_pass from the source params, whatever user name
        // is asked for.
        assertEquals("superSecret", config.getPasswordProvider().getPassword(config, "postgres"));
        assertTrue(config.getMigrationHandler() instanceof FileDumpMigration);
        String summary = config.getConfigurations();
        assertTrue(summary.contains("url=jdbc:postgresql://localhost:5432/appdb"));
        // Neither "appSecret" nor "superSecret" may appear, so both the password and
        // superuser_pass values must be masked while the url stays readable.
        assertFalse(summary.contains("Secret"));
    }

    /**
     * Each case sets one class name that cannot be loaded. Either the setter or build() must throw
     * a ConfigurationException that names the class, rather than failing later in the run.
     */
    @Test
    public void pluginThatCannotBeLoadedFailsTheBuild() {
        List<Function<MigrationConfig.Builder, MigrationConfig.Builder>> plugins = Arrays.asList(
                builder -> builder.setArchiverClass("no.such.Archiver"),
                builder -> builder.setSkipTableHandler("no.such.SkipTableHandler"),
                builder -> builder.setSanityTester("no.such.Sanity"),
                builder -> builder.setOldDBHandlerClass("no.such.OldHandler"),
                builder -> builder.setNewDBHandlerClass("no.such.NewHandler"));
        for (Function<MigrationConfig.Builder, MigrationConfig.Builder> plugin : plugins) {
            try {
                plugin.apply(new MigrationConfig.Builder(new Properties())).build();
                fail("built with a missing plug-in class");
            } catch (ConfigurationException expected) {
                assertTrue(expected.getMessage().contains("no.such"));
            }
        }
    }

    @Test
    public void dataHandlerIsChosenByVersion() throws Exception {
        // The PG14 handler is chosen here only for 12.17 to 15.18, and not when the old version is
        // already 14.15 or for 12 to 13.
        assertEquals(DumpMigration.PG14MigrationHandler.class.getName(), new DumpMigration().getDataMigrationClass(config("12.17", "15.18")));
        assertEquals(DumpMigration.DefaultMigrationHandler.class.getName(), new DumpMigration().getDataMigrationClass(config("14.15", "15.18")));
        assertEquals(DumpMigration.DefaultMigrationHandler.class.getName(), new DumpMigration().getDataMigrationClass(config("12", "13")));
        assertEquals(FileDumpMigration.PGFileMigrationHandler.class.getName(), new FileDumpMigration().getDataMigrationClass(config("14", "15")));
        assertEquals(PGVersion.DiffType.MAJOR, new PGVersion("12.17").diff(new PGVersion("15.18")));
        assertEquals(PGVersion.DiffType.MINOR, new PGVersion("15.4").diff(new PGVersion("15.18")));
        // "15" gets minor 0, so it equals "15.0" and the two versions differ not at all.
        assertEquals(PGVersion.DiffType.NONE, new PGVersion("15").diff(new PGVersion("15.0")));
    }

    /**
     * A sibling folder, home2/pgsql, lies outside the server home and is refused.
     */
    @Test
    public void dbHomeIsAccessibleOnlyInsideTheServerHome() throws Exception {
        Path serverHome = folder.newFolder("home").toPath();
        MigrationConfig config = config("12.17", "15.18");
        config.setServerHome(serverHome.toString());
        config.setDbHome(folder.newFolder("home2", "pgsql"));
        assertFalse("sibling folder", config.isAccessible());
        // A link to the server home with pgsql under it is accepted, so the check must resolve
        // links before it compares paths, even though link/pgsql itself does not exist.
        config.setDbHome(Files.createSymbolicLink(folder.getRoot().toPath().resolve("link"), serverHome).resolve("pgsql").toFile());
        assertTrue("reached through a link", config.isAccessible());
    }

    @Test
    public void walKeepSegmentsIsRewrittenAboveMajor12Only() throws Exception {
        // A fresh folder is made for each version, so the second run never reads the file the
        // first one rewrote.
        for (String newVersion : new String[]{"12.17", "13.1"}) {
            Path extConf = folder.newFolder().toPath().resolve("ext_conf");
            Files.createDirectories(extConf);
            Files.write(extConf.resolve("postgres_ext.conf"), Arrays.asList("wal_keep_segments = 16", "max_wal_senders = 5"));
            // The parent of ext_conf is passed as the PostgreSQL home, where the handler looks for
            // ext_conf/postgres_ext.conf.
            new DumpMigration().handlePGConfiguration(extConf.getParent().toFile(), config("12.17", newVersion));
            String first = Files.readAllLines(extConf.resolve("postgres_ext.conf")).get(0);
            // The version is used as the assertion message. A new major of 12 keeps
            // "wal_keep_segments = 16", while 13 turns it into "wal_keep_size = 160".
            assertEquals(newVersion, newVersion.startsWith("12") ? "wal_keep_segments = 16" : "wal_keep_size = 160", first);
        }
    }

    @Test
    public void outputLineFailsAStepWhenItReportsAnErrorThatIsNotIgnored() throws Exception {
        // echo exits with 0, so only the ERROR in its output line can fail this step.
        assertTrue(fails(false, "echo", "psql:PRE_DATA.sql:56: ERROR:  relation \"customer\" does not exist"));
        // The output goes to a temporary file and through a shell pipe. A FATAL line still fails
        // the step.
        assertTrue(fails(true, "echo", "pg_dump: FATAL:  password authentication failed", "|", "cat"));
        // false prints nothing and exits with 1, so the exit code alone fails the step.
        assertTrue(fails(false, "false"));
        // An ERROR line that reports an existing object is ignored, so the step succeeds.
        assertFalse(fails(false, "echo", "ERROR:  role \"appuser\" already exists"));
        assertFalse(fails(true, "echo", "CREATE TABLE"));
        // "-T *" reaches its program as a *: expanded to the one file here, the line would be ignored.
        folder.newFile("already exists");
        // The ";" token is passed unquoted, so sh runs cd and then echo in the temporary root,
        // where the file "already exists" is the only entry.
        assertTrue(fails(false, "cd", folder.getRoot().getPath(), ";", "echo", "*", "error:"));
    }

    /**
     * Returns true exactly when execute throws a MigrationFailureException. Any other exception
     * propagates and errors the test.
     */
    private static boolean fails(boolean writeToFile, String... command) {
        try {
            new DumpMigration.DefaultMigrationHandler().execute(new ArrayList<>(Arrays.asList(command)), "password", writeToFile);
            return false;
        } catch (MigrationFailureException e) {
            return true;
        }
    }
}
