/*
 * Upgrades the bundled PostgreSQL under server.home in place and reports SUCCESS or FAILURE
 * instead of throwing. migrate() fills the shared MigrationConfig step by step (homes, source
 * adapter, old version, new version, upgrade type), and later steps read what earlier ones set, so
 * the order of steps matters. Subclasses supply only doMajorUpgrade. The configuration handlers
 * are inherited and run only after a successful data step. Every exception is logged and stored as
 * the failure reason in a freshly reset MigrationStatus.
 */
package com.zoho.postgres.migrate;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Moves the bundled PostgreSQL of the server home to a newer build: the old home goes to the
 * backup location, the build is unpacked in its place, and a major difference runs
 * doMajorUpgrade while any other takes the old data folder over as it is.
 */
public abstract class BundledPGMigration extends AbstractPGMigrate {

    private static final Logger LOGGER = Logger.getLogger(BundledPGMigration.class.getName());

    @Override
    public MigrationResult migrate(MigrationConfig migrationConfig) {
        // The reset comes first, so tables and a failure reason from an earlier run cannot show up
        // in this run's status.
        MigrationStatus.reset();
        try {
            if (migrationConfig.logSummary()) {
                LOGGER.log(Level.INFO, "Migration configurations :: {0}", migrationConfig.getConfigurations());
            }
            migrationConfig.setServerHome(System.getProperty("server.home"));
            migrationConfig.setDbHome(new File(migrationConfig.getServerHome(), "pgsql"));
            migrationConfig.setSrcDbAdapter(PersistenceInitializer.createDBAdapter(migrationConfig.getSrcDbParams()));
            // The old version must be read here, before the move, while dbHome still holds the old
            // binaries.
            migrationConfig.setOldVersion(readVersion(migrationConfig.getDbHome()));
            PGVersion minimumVersion = migrationConfig.getMinimumVersion();
            // The check runs before any file is touched: an old 9.6 against a minimum of 10.0
            // compares below zero and fails at once.
            if (minimumVersion != null && migrationConfig.getOldVersion().compareTo(minimumVersion) < 0) {
                throw new MigrationFailureException("PostgreSQL " + migrationConfig.getOldVersion() + " is below the minimum version " + minimumVersion);
            }

            File oldPgHome = new File(migrationConfig.getBackupLocation(), "pgsql_old");
            boolean moved = false;
            // Tries the move up to getMoveDirectoryRetries times and stops at the first success.
            // With zero or fewer retries, no move is tried and the step fails.
            for (int i = 0; i < migrationConfig.getMoveDirectoryRetries() && !moved; i++) {
                moved = FileUtils.moveDirectoryWithRetry(migrationConfig.getDbHome(), oldPgHome);
            }
            if (!moved) {
                throw new MigrationFailureException("Unable to move " + migrationConfig.getDbHome() + " to " + oldPgHome);
            }
            // readVersion is next called on dbHome, so the build must recreate a pgsql folder with
            // bin/pg_ctl under the server home.
            migrationConfig.getArchiver().unzip(migrationConfig.getBuildLocation(), migrationConfig.getServerHome());
            migrationConfig.setNewVersion(readVersion(migrationConfig.getDbHome()));
            // For example, 12.17 to 15.18 differs in the major number and takes doMajorUpgrade,
            // while 15.4 to 15.18 differs only in the minor number.
            migrationConfig.setUpgradeType(migrationConfig.getOldVersion().diff(migrationConfig.getNewVersion()));
            LOGGER.log(Level.INFO, "Upgrading PostgreSQL {0} to {1} :: {2}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion(), migrationConfig.getVersionDiffType()});

            MigrationResult result = MigrationResult.SUCCESS;
            if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
                result = doMajorUpgrade(migrationConfig);
            } else if (!FileUtils.moveDirectoryWithRetry(new File(oldPgHome, "data"), new File(migrationConfig.getDbHome(), "data"))) {
                throw new MigrationFailureException("Unable to move the data folder to " + migrationConfig.getDbHome());
            }
            // A FAILURE from doMajorUpgrade skips the configuration steps and is returned as it
            // is.
            if (result == MigrationResult.SUCCESS) {
                handlePGHbaConfMigration(oldPgHome, migrationConfig.getDbHome());
                // list() returns null when ext_conf is missing or is not a folder. An empty set is
                // passed in that case.
                String[] extFiles = new File(migrationConfig.getDbHome(), "ext_conf").list();
                handleExtendedConfMigration(oldPgHome, migrationConfig.getDbHome(), extFiles == null ? new HashSet<>() : Arrays.stream(extFiles).collect(Collectors.toSet()));
                handlePGConfiguration(migrationConfig.getDbHome(), migrationConfig);
            }
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PostgreSQL migration failed.", e);
            MigrationStatus.getStatus().setFailureReason(e);
            return MigrationResult.FAILURE;
        }
    }

    /**
     * Called with the old home moved to pgsql_old under the backup location and the new build
     * unpacked in dbHome. Returning SUCCESS lets the configuration migration run.
     */
    protected abstract MigrationResult doMajorUpgrade(MigrationConfig migrationConfig) throws Exception;

    // The version printed by pgHome/bin/pg_ctl --version, e.g. "pg_ctl (PostgreSQL) 12.17".
    private static PGVersion readVersion(File pgHome) throws Exception {
        // run throws on a non-zero exit, so a missing or broken pg_ctl fails before the output is
        // matched.
        String output = MigrationUtil.run(Arrays.asList(new File(pgHome, "bin" + File.separator + (OSCheckUtil.isWindows() ? "pg_ctl.exe" : "pg_ctl")).getPath(), "--version"));
        // Captures the major number and an optional minor number. For example, "(PostgreSQL) 15"
        // yields "15", which PGVersion reads as 15.0.
        Matcher matcher = Pattern.compile("\\(PostgreSQL\\) (\\d+(\\.\\d+)?)").matcher(output);
        if (!matcher.find()) {
            throw new MigrationFailureException("Unable to read the PostgreSQL version of " + pgHome + " :: " + output);
        }
        return new PGVersion(matcher.group(1));
    }
}
