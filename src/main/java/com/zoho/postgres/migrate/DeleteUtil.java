/*
 * Deletes one file or empty folder. A path that does not exist is not an error.
 */
package com.zoho.postgres.migrate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DeleteUtil {

    public static void delete(Path path) throws IOException {
        Files.deleteIfExists(path);
    }
}
