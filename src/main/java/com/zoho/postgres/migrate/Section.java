package com.zoho.postgres.migrate;

/**
 * The parts of a dump; the names end up in script names such as PRE_DATA.sql and in
 * --section=pre-data.
 */
public enum Section {
    PRE_DATA, DATA, POST_DATA, ALL
}
