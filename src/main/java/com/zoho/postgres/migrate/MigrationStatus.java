/*
 * Keeps the progress of the current migration in one static instance that any class reads through
 * getStatus(). reset() swaps in a new, empty instance rather than clearing the old one, so callers
 * should fetch it again after a run starts instead of holding an earlier reference.
 */
package com.zoho.postgres.migrate;

import java.util.List;

/**
 * What the running migration has reached: its tables, skip tables, times, state and failure.
 * Each run starts from a fresh status.
 */
public class MigrationStatus {

    /**
     * A reference taken before reset() still points at the previous run's values.
     */
    private static MigrationStatus status = new MigrationStatus();

    private List<String> tables;
    private List<String> skipTables;
    private long startTime;
    private long endTime;
    private MigrationState state;
    /**
     * Set by BundledPGMigration for any exception that ends a run. Null means no failure has been
     * recorded.
     */
    private Throwable failureReason;

    public static MigrationStatus getStatus() {
        return status;
    }

    /**
     * Package-private, so only code in the migrate package can start a fresh status.
     * BundledPGMigration does so first in migrate().
     */
    static void reset() {
        status = new MigrationStatus();
    }

    public List<String> getTables() {
        return tables;
    }

    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    public List<String> getSkipTables() {
        return skipTables;
    }

    public void setSkipTables(List<String> skipTables) {
        this.skipTables = skipTables;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public MigrationState getState() {
        return state;
    }

    public void setState(MigrationState state) {
        this.state = state;
    }

    public Throwable getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(Throwable failureReason) {
        this.failureReason = failureReason;
    }
}
