package com.zoho.postgres.notification;

import com.zoho.postgres.migrate.MigrationStatus;

/**
 * Handed in by the caller to follow the migration. The message takes its arguments in the
 * {0}-style of java.text.MessageFormat.
 */
public interface MigrationNotifier {
    void notify(MigrationStatus status, MessageType type, String message, Object... args);
}
