package com.zoho.postgres.migrate;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractPGMigrate implements PGMigrate {

    private static final Logger LOGGER = Logger.getLogger(AbstractPGMigrate.class.getName());

    /**
     * Copies pg_hba.conf between the data directories of the two homes. A missing old file is
     * skipped without logging, and the new file is overwritten if present.
     */
    protected void handlePGHbaConfMigration(File oldPgHome, File newPgHome) throws Exception {
        File oldPGHbaConf = Paths.get(oldPgHome.getPath(), "data", "pg_hba.conf").toFile();
        if(oldPGHbaConf.exists()) {
            File pgHbaConf = Paths.get(newPgHome.getPath(), "data", "pg_hba.conf").toFile();
            FileUtils.copyFile(oldPGHbaConf, pgHbaConf);
            LOGGER.log(Level.INFO, "pg_hba.conf is copied from {0} to {1}", new Object[]{oldPGHbaConf.getAbsolutePath(),pgHbaConf.getAbsolutePath()});
        }
    }

    /**
     * This method copies the extension configurations from the old PostgreSQL instance
     * and applies them to the new PostgreSQL instance.
     *
     * @param oldPgHome     Old PostgreSQL home directory containing extension configurations
     * @param newPgHome     New PostgreSQL home directory where extension configurations should be copied
     * @param extFiles      Set of extension configuration file names
     * @throws Exception    If any error occurs during the extension configuration handling process
     * <p>
     * This method iterates through the provided extFiles set, retrieves the configuration file for each extension
     * from the old PostgreSQL instance, and copies it to the new PostgreSQL instance.
     * If the configuration file for an extension is not found in the old instance, a informational message is logged.
     */

    protected void handleExtendedConfMigration(File oldPgHome, File newPgHome, Set<String> extFiles) throws Exception {
        for(String extFile : extFiles) {
            File oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", extFile).toFile();
            if(oldPgExtConf.exists()) {
                File pgExtConf = Paths.get(newPgHome.getPath(), "ext_conf", extFile).toFile();
                FileUtils.copyFile(oldPgExtConf, pgExtConf);
                LOGGER.log(Level.INFO, "{0} conf file is copied from {1} to {2}", new Object[]{extFile, oldPgExtConf.getAbsolutePath(),pgExtConf.getAbsolutePath()});
            }
            else {
                LOGGER.log(Level.INFO, "{0} conf file not found in {1}. No handling done for copying extension file.", new Object[]{extFile, oldPgExtConf.getAbsolutePath()});
            }
        }
    }

    /**
     * Applies only when the target major version is above 12. Every line in ext_conf that contains
     * wal_keep_segments is replaced as a whole by wal_keep_size = 160. Any other text on that line
     * is dropped, including lines that only mention the name.
     */
    protected void handlePGConfiguration(File newPgHome, MigrationConfig migrationConfig) throws IOException {
        if (migrationConfig.getNewVersion().getMajor() > 12) {
            String oldConfig="wal_keep_segments";
            String newConfig="wal_keep_size";
            Path targetPath = Paths.get(newPgHome.getPath(), "ext_conf");
            // Only direct entries of ext_conf are visited, since Files.list does not descend. The
            // call throws if the directory is missing.
            try (Stream<Path> dirStream = Files.list(targetPath)) {
                dirStream.forEach(path -> {
                    try (Stream<String> lineStream = Files.lines(path)) {
                        // All lines are collected before Files.write truncates the file, so
                        // reading completes before the rewrite.
                        List<String> data = lineStream.map(l -> {
                            if (l.contains(oldConfig)) {
                                return newConfig+" = "+160;
                            }
                            return l;
                        }).collect(Collectors.toList());
                        Files.write(path, data);
                    } catch (IOException e) {
                        // The forEach lambda cannot throw checked exceptions. One failing file
                        // aborts the remaining ones and escapes as an unchecked exception.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }
}
