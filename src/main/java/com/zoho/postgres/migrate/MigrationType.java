/*
 * The kind of migration, of which UPGRADE is the only one.
 */
package com.zoho.postgres.migrate;

public enum MigrationType {
    UPGRADE
}
