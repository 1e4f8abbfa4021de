/*
 * Stand-in for the server framework's OS check.
 */
package com.zoho.framework.utils;

public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
