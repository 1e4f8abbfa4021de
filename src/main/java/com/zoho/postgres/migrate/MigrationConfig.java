/*
 * Holds the settings for one PostgreSQL migration run. A nested Builder gathers options with
 * defaults, and build() checks two of them before the outer constructor copies the source
 * connection properties. The constructor also turns each configured class name into an instance
 * through the thread's context class loader. The archiver, skip-table handler, sanity tester and
 * both DB handlers are created at construction, while the migration handler is loaded on first
 * request and then cached. Values found during the run come in through setters, and the server
 * home, source adapter and migration handler class accept a value only once.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.zoho.postgres.archive.Archiver;
import com.zoho.postgres.archive.DefaultArchiver;
import com.zoho.postgres.exception.ConfigurationException;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MigrationNotifier;
import com.zoho.postgres.password.DefaultPasswordProvider;
import com.zoho.postgres.password.PasswordProvider;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class MigrationConfig {

    /**
     * The Builder is kept after construction, and most option getters read straight from it, so
     * later changes made to that Builder object show through this config.
     */
    private final Builder builder;

    /**
     * Private copy of the builder's properties; setSrcDbAdapter adds the parts of the connection
     * URL to this copy, leaving the caller's Properties object unchanged.
     */
    private final Properties srcDbParams;           // PostgreSQL source DB params

    private DBAdapter srcDbAdapter;

    private File dbHome;                    // DB Home Directory
    private PGVersion oldVersion;

    private PGVersion newVersion;

    private String serverHome;              // PG Server Home
    private String migrationHandlerClass;

    /**
     * Stays null until getMigrationHandler succeeds; after that the same instance is returned on
     * every call.
     */
    private PGMigrate migrationHandler;     //initialized at runtime

    /**
     * Set from outside through setUpgradeType; null until that call is made.
     */
    private PGVersion.DiffType versionDiffType;

    private SkipTableHandler skipTableHandler;
    private PostgreSQLSanity sanityTester;
    private final PasswordProvider passwordProvider;
    private Archiver archiver;
    private DBHandler oldDBHandler;
    private DBHandler newDBHandler;

    /**
     * Every plugin is created here, so a bad class name fails the whole construction with
     * ConfigurationException and no partly built config is handed back.
     */
    public MigrationConfig(Builder builder) throws ConfigurationException {
        this.builder = builder;
        // Cloning lets setSrcDbAdapter merge URL parts into this config without touching the
        // Properties the Builder was given.
        this.srcDbParams = (Properties) builder.srcDbParams.clone();
        this.passwordProvider = builder.passwordProvider;
        this.migrationHandlerClass = builder.migrationHandler;

        // The archiver is created first; with the Builder default this loads DefaultArchiver by
        // name, and an explicit null archiver class leaves the archiver null.
        initArchiver(builder.archiverClass);
        initSkipTableHandler(builder.skipTableHandler);
        initSanityTester(builder.sanityTester);
        initOldDBHandler(builder.oldDBHandlerClass);
        initNewDBHandler(builder.newDBHandlerClass);
    }

    public Properties getSrcDbParams() {
        return this.srcDbParams;
    }

    public PGVersion getOldVersion() {
        return oldVersion;
    }

    public boolean isReuseDataDir() {
        return this.builder.reuseDataDir;
    }

    public boolean isInitializeNonPG() {
        return this.builder.initializeNonPG;
    }

    public PGVersion.DiffType getVersionDiffType() {
        return this.versionDiffType;
    }

    public String getMigrationHandlerClass() {
        return this.migrationHandlerClass;
    }

    /**
     * When no optional properties were set, a fresh empty Properties comes back on each call, so
     * entries put into it are not kept.
     */
    public Properties getOptionalProperties() {
        if (builder.optionalProperties == null) {
            return new Properties();
        }
        return builder.optionalProperties;
    }

    public DBAdapter getSrcDbAdapter() {
        return srcDbAdapter;
    }

    public String getBackupLocation() {
        return builder.backupLocation;
    }

    public File getDbHome() {
        return dbHome;
    }

    public int getMoveDirectoryRetries() {
        return builder.moveDirectoryRetries;
    }

    public String getServerHome() {
        return serverHome;
    }

    public PGVersion getNewVersion() {
        return newVersion;
    }

    public MigrationType getMigrationType() {
        return builder.migrationType;
    }

    public MigrationNotifier getMigrationNotifier() {
        return builder.migrationNotifier;
    }

    public String getBuildLocation() {
        return builder.buildLocation;
    }

    public List<String> getTablesToSkipData() {
        return builder.tablesToSkipData;
    }

    public List<String> getTablesToSkipSchema() {
        return builder.tablesToSkipSchema;
    }

    /**
     * Loads the handler class only on first use, so a config can be built before the handler class
     * is known and filled in later through setMigrationHandlerClass.
     */
    public PGMigrate getMigrationHandler() throws MigrationFailureException {
        if (migrationHandler != null) {
            return migrationHandler;
        }
        // Reflection failures are wrapped as MigrationFailureException, because this runs during
        // migration rather than during configuration.
        if (migrationHandlerClass != null) {
            try {
                migrationHandler = (PGMigrate)
                        Thread.currentThread().getContextClassLoader().loadClass(this.migrationHandlerClass).newInstance();
                return migrationHandler;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new MigrationFailureException(e.getMessage(), e);
            }
        }
        // A null return means no handler class was given either in the Builder or through the
        // setter.
        return null;
    }

    public DBHandler getOldDBHandler() {
        return oldDBHandler;
    }

    public DBHandler getNewDBHandler() {
        return newDBHandler;
    }

    public Archiver getArchiver() {
        return archiver;
    }

    /**
     * A null class name skips loading, and getArchiver then returns null.
     */
    private void initArchiver(String archiverClass) throws ConfigurationException {
        if (archiverClass != null) {
            try {
                this.archiver = (Archiver) Thread.currentThread().getContextClassLoader().loadClass(archiverClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    public PasswordProvider getPasswordProvider() {
        return passwordProvider;
    }

    public SkipTableHandler getSkipTableHandler() {
        return skipTableHandler;
    }

    /**
     * No default exists here: without a class name getSkipTableHandler returns null, and callers
     * must allow for that.
     */
    private void initSkipTableHandler(String skipTableHandlerClass) throws ConfigurationException {
        if (skipTableHandlerClass != null) {
            try {
                this.skipTableHandler = (SkipTableHandler)
                        Thread.currentThread().getContextClassLoader().loadClass(skipTableHandlerClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    public PostgreSQLSanity getSanityTester() {
        return sanityTester;
    }

    /**
     * Unlike the archiver and skip-table handler, a missing class name falls back to
     * DefaultSanityTester, so getSanityTester never returns null after construction.
     */
    private void initSanityTester(String sanityTesterClass) throws ConfigurationException {
        if (sanityTesterClass == null) {
            this.sanityTester = new DefaultSanityTester();
        } else {
            try {
                this.sanityTester = (PostgreSQLSanity)
                        Thread.currentThread().getContextClassLoader().loadClass(sanityTesterClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    private void initOldDBHandler(String oldDBHandlerClass) throws ConfigurationException {
        if (oldDBHandlerClass == null) {
            // An anonymous subclass with no overrides, so only DBHandler's own default behaviour
            // applies to the old database.
            oldDBHandler = new DBHandler() {
            };
        } else {
            try {
                oldDBHandler = (DBHandler)
                        Thread.currentThread().getContextClassLoader().loadClass(oldDBHandlerClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    /**
     * Same fallback as the old handler: an anonymous DBHandler with nothing overridden when no
     * class name is given.
     */
    private void initNewDBHandler(String newDBHandlerClass) throws ConfigurationException {
        if (newDBHandlerClass == null) {
            newDBHandler = new DBHandler() {
            };
        } else {
            try {
                newDBHandler = (DBHandler)
                        Thread.currentThread().getContextClassLoader().loadClass(newDBHandlerClass).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ConfigurationException(e.getMessage(), e);
            }
        }
    }

    public void setUpgradeType(PGVersion.DiffType versionDiffType) {
        this.versionDiffType = versionDiffType;
    }

    /**
     * Write-once: the call throws when the Builder already supplied a handler class or an earlier
     * call set one, so the class cannot change under a cached handler.
     */
    public void setMigrationHandlerClass(String migrationHandlerClass) {
        if (this.migrationHandlerClass != null) {
            throw new IllegalArgumentException("Migration Handler cannot be changed after initialization");
        }
        this.migrationHandlerClass = migrationHandlerClass;
    }

    /**
     * Write-once and non-null; a second call or a null argument throws IllegalArgumentException.
     */
    public void setServerHome(String serverHome) throws IOException {
        if (this.serverHome != null) {
            throw new IllegalArgumentException("Server Home cannot be initialized again");
        }
        if (serverHome == null) {
            throw new IllegalArgumentException("Server Home value cannot be null");
        }
        // Stored in canonical form so isAccessible compares resolved paths, with symbolic links
        // and dot segments removed, on both sides.
        this.serverHome = (new File(serverHome)).getCanonicalPath();
    }

    /**
     * Write-once; the adapter must be a PostgresDBAdapter or a subclass of it, otherwise
     * IllegalArgumentException is thrown before anything is stored.
     */
    public void setSrcDbAdapter(DBAdapter srcDbAdapter) {
        if (this.srcDbAdapter != null) {
            throw new IllegalArgumentException("Source DBAdapter cannot be initialized again");
        }
        if (srcDbAdapter == null) {
            throw new IllegalArgumentException("Source DBAdapter value cannot be null");
        }
        if (!(srcDbAdapter instanceof PostgresDBAdapter)) {
            throw new IllegalArgumentException("Source DBAdapter can be of type PostgresDBAdapter or its extended classes");
        }
        this.srcDbAdapter = srcDbAdapter;
        // Splits the "url" entry of the copied properties with the adapter and merges the
        // resulting entries in, so an entry with the same key as an existing one replaces it.
        this.srcDbParams.putAll(srcDbAdapter.splitConnectionURL(getSrcDbParams().getProperty("url")));
    }

    public void setNewVersion(PGVersion newVersion) {
        this.newVersion = newVersion;
    }

    public void setOldVersion(PGVersion oldVersion) {
        this.oldVersion = oldVersion;
    }

    public void setDbHome(File dbHome) {
        this.dbHome = dbHome;
    }

    // True when the DB home path lies within the server home
    public boolean isAccessible() throws IOException {
        // Needs setDbHome and setServerHome first, or dbHome or serverHome is null here.
        // Path.startsWith compares whole name elements, so with server home /opt/pg a DB home of
        // /opt/pg/data gives true and /opt/pgdata gives false.
        return dbHome.getCanonicalFile().toPath().startsWith(serverHome);
    }

    public boolean logSummary() {
        return builder.logSummary;
    }

    public boolean testSanity() {
        return builder.testSanity;
    }

    /**
     * Builds a new PGVersion from the stored string on each call; null means no minimum version
     * was configured.
     */
    public PGVersion getMinimumVersion() {
        if(builder.minimumVersion!= null) {
            return new PGVersion(builder.minimumVersion);
        } else {
            return null;
        }
    }

    /**
     * Returns the Builder's text form, which includes the source properties as given to the
     * Builder and not the URL parts merged in later by setSrcDbAdapter.
     */
    public String getConfigurations(){
        return builder.toString();
    }

    /**
     * Collects options through chained setters; fields left unset keep the defaults given in their
     * declarations.
     */
    @SuppressWarnings("unused")
    public static class Builder {

        private final Properties srcDbParams;

        private boolean reuseDataDir;
        private boolean initializeNonPG;
        private String backupLocation;
        /**
         * Default number of retries for moving a directory when the caller sets none.
         */
        private int moveDirectoryRetries = 10;
        private String minimumVersion;
        private MigrationNotifier migrationNotifier;
        private String buildLocation;
        private String migrationHandler;
        private Properties optionalProperties; // Optional Configurations
        private List<String> tablesToSkipData = Collections.emptyList(); //defaults to empty list
        private List<String> tablesToSkipSchema = Collections.emptyList(); //defaults to empty list
        private String skipTableHandler;
        private String sanityTester;
        /**
         * A default provider is always present, and setPasswordProvider rejects null.
         */
        private PasswordProvider passwordProvider = new DefaultPasswordProvider();
        /**
         * Upgrade unless changed; setMigrationType accepts null, and build() then rejects it.
         */
        private MigrationType migrationType = MigrationType.UPGRADE;
        /**
         * Held as a class name, not an instance, and loaded when MigrationConfig is constructed;
         * setting null here leaves the config without an archiver.
         */
        private String archiverClass = DefaultArchiver.class.getName();
        private boolean logSummary = true;
        private String oldDBHandlerClass;
        private String newDBHandlerClass;
        private boolean testSanity = true;

        public Builder setMinimumVersion(String minimumVersion) {
            this.minimumVersion = minimumVersion;
            return this;
        }

        public Builder reuseDataDir(boolean reuseDataDir) {
            this.reuseDataDir = reuseDataDir;
            return this;
        }

        public Builder setInitializeNonPG(boolean initializeNonPG) {
            this.initializeNonPG = initializeNonPG;
            return this;
        }

        public Builder setBackupLocation(String backupLocation) {
            this.backupLocation = backupLocation;
            return this;
        }

        public Builder setMoveDirectoryRetries(int moveDirectoryRetries) {
            this.moveDirectoryRetries = moveDirectoryRetries;
            return this;
        }

        public Builder setMigrationNotifier(MigrationNotifier migrationNotifier) {
            this.migrationNotifier = migrationNotifier;
            return this;
        }

        public Builder setBuildLocation(String buildLocation) {
            this.buildLocation = buildLocation;
            return this;
        }

        public Builder setMigrationHandler(String migrationHandler) {
            this.migrationHandler = migrationHandler;
            return this;
        }

        public Builder setOptionalProperties(Properties optionalProperties) {
            this.optionalProperties = optionalProperties;
            return this;
        }

        public Builder setTablesToSkipData(List<String> tablesToSkip) {
            this.tablesToSkipData = tablesToSkip;
            return this;
        }

        public Builder setTablesToSkipSchema(List<String> tablesToSkipSchema) {
            this.tablesToSkipSchema = tablesToSkipSchema;
            return this;
        }

        public Builder setSkipTableHandler(String skipTableHandler) {
            this.skipTableHandler = skipTableHandler;
            return this;
        }

        public Builder setSanityTester(String sanityTester) {
            this.sanityTester = sanityTester;
            return this;
        }

        public Builder setPasswordProvider(PasswordProvider passwordProvider) {
            if (passwordProvider == null) {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }
            this.passwordProvider = passwordProvider;
            return this;
        }

        public Builder setMigrationType(MigrationType migrationType) {
            this.migrationType = migrationType;
            return this;
        }

        public Builder setArchiverClass(String archiverClass) {
            this.archiverClass = archiverClass;
            return this;
        }

        public Builder setLogSummary(boolean logSummary) {
            this.logSummary = logSummary;
            return this;
        }

        public Builder setOldDBHandlerClass(String oldDBHandlerClass) {
            this.oldDBHandlerClass = oldDBHandlerClass;
            return this;
        }

        public Builder setNewDBHandlerClass(String newDBHandlerClass) {
            this.newDBHandlerClass = newDBHandlerClass;
            return this;
        }

        public Builder setTestSanity(boolean testSanity) {
            this.testSanity = testSanity;
            return this;
        }

        /**
         * Both checks run before any plugin class is loaded, so a missing migration type fails
         * with UnsupportedOperationException rather than a ConfigurationException.
         */
        public MigrationConfig build() throws ConfigurationException {
            if (this.migrationType == null) {
                throw new UnsupportedOperationException("Migration Type is not initialized");
            }
            if (this.passwordProvider == null) {
                throw new IllegalArgumentException("PasswordProvider cannot be null");
            }
            return new MigrationConfig(this);
        }


        /**
         * The properties are kept by reference here; MigrationConfig clones them when build()
         * runs, so changes made to them before build() are still picked up.
         */
        public Builder(Properties srcDbParams) {
            this.srcDbParams = srcDbParams;
        }

        /**
         * Passes both property sets through MigrationUtil.maskSensitiveProperties before they are
         * put into the text; the other fields are printed as they are, one per line.
         */
        @Override
        public String toString() {
            return "srcDbParams=" + MigrationUtil.maskSensitiveProperties(srcDbParams) +
                    "\n reuseDataDir=" + reuseDataDir +
                    "\n initializeNonPG=" + initializeNonPG +
                    "\n backupLocation='" + backupLocation + '\'' +
                    "\n moveDirectoryRetries=" + moveDirectoryRetries +
                    "\n minimumVersion=" + minimumVersion +
                    "\n migrationNotifier=" + migrationNotifier +
                    "\n buildLocation='" + buildLocation + '\'' +
                    "\n migrationHandler='" + migrationHandler + '\'' +
                    "\n optionalProperties=" + MigrationUtil.maskSensitiveProperties(optionalProperties) +
                    "\n tablesToSkipData=" + tablesToSkipData +
                    "\n tablesToSkipSchema=" + tablesToSkipSchema +
                    "\n skipTableHandler='" + skipTableHandler + '\'' +
                    "\n sanityTester='" + sanityTester + '\'' +
                    "\n passwordProvider='" + passwordProvider + '\'' +
                    "\n migrationType=" + migrationType +
                    "\n archiverClass='" + archiverClass + '\'' +
                    "\n oldDBHandlerClass='" + oldDBHandlerClass + '\'' +
                    "\n newDBHandlerClass='" + newDBHandlerClass + '\'' +
                    "\n testSanity='" + testSanity + '\'' +
                    "\n logSummary=" + logSummary +
                    '}';
        }
    }
}
