/*
 * Unpacks each entry of a zip file under a target folder, creating folders as needed and
 * overwriting files that already exist.
 */
package com.zoho.postgres.archive;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;

/**
 * Unpacks a zip into a folder, keeping the executable bit of the entries that have it.
 */
public class DefaultArchiver implements Archiver {

    @Override
    public void unzip(String zipFile, String decompressLocation) throws IOException {
        // The canonical form resolves relative parts and links, so entries are placed under the
        // real folder whatever form of path the caller passed.
        Path target = new File(decompressLocation).getCanonicalFile().toPath();
        try (ZipFile zip = ZipFile.builder().setFile(zipFile).get()) {
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                Path path = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                    continue;
                }
                // Parent folders are created for each file, because an archive may list a file
                // before its folder entry, or have no folder entry at all.
                Files.createDirectories(path.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
                }
                // 0100 is the octal owner-execute bit: mode 0755 gives 0100 and the file is marked
                // executable, mode 0644 gives 0. The second argument false grants execute to every
                // user, not only the owner.
                if ((entry.getUnixMode() & 0100) != 0) {
                    path.toFile().setExecutable(true, false);
                }
            }
        }
    }
}
