/*
 * Declares unzipping an archive file into a target directory, throwing IOException on failure.
 */
package com.zoho.postgres.archive;

import java.io.IOException;

public interface Archiver {
    void unzip(String zipFile, String decompressLocation)throws IOException;
}
