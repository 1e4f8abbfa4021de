package com.zoho.postgres.migrate;

/**
 * A PostgreSQL version such as "12.17" or "15": the major and, when given, the minor number.
 */
public class PGVersion implements Comparable<PGVersion> {

    /**
     * How two versions differ: in the major number, only in the minor number, or not at all.
     */
    public enum DiffType {
        MAJOR, MINOR, NONE
    }

    private final int major;
    private final int minor;

    public PGVersion(String version) {
        String[] parts = version.trim().split("\\.");
        this.major = Integer.parseInt(parts[0]);
        this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
    }

    public int getMajor() {
        return major;
    }

    public DiffType diff(PGVersion other) {
        if (major != other.major) {
            return DiffType.MAJOR;
        }
        return minor != other.minor ? DiffType.MINOR : DiffType.NONE;
    }

    @Override
    public int compareTo(PGVersion other) {
        return major != other.major ? Integer.compare(major, other.major) : Integer.compare(minor, other.minor);
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
