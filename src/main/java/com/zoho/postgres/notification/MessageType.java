/*
 * The level of a notifier message, of which INFO is the only one.
 */
package com.zoho.postgres.notification;

public enum MessageType {
    INFO
}
