/*
 * Builds a small zip holding one entry with an executable mode and one with a plain mode. It
 * unpacks the zip with DefaultArchiver into a temporary server home, then checks each file's
 * content and execute permission.
 */
package com.zoho.postgres.archive;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DefaultArchiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void buildIsUnpackedKeepingExecutableBits() throws Exception {
        // The TemporaryFolder rule deletes the zip and the unpacked home after the test.
        File zip = folder.newFile("build.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            // Each entry's content is its own name, so reading it back shows that the right bytes
            // landed in the right file.
            for (String[] entry : new String[][]{{"pgsql/bin/pg_ctl", "755"}, {"pgsql/ext_conf/postgres_ext.conf", "644"}}) {
                ZipArchiveEntry zipEntry = new ZipArchiveEntry(entry[0]);
                // The mode strings are parsed as octal: "755" becomes 0755, which has the
                // owner-execute bit, while "644" becomes 0644, which does not.
                zipEntry.setUnixMode(Integer.parseInt(entry[1], 8));
                out.putArchiveEntry(zipEntry);
                out.write(entry[0].getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        File serverHome = folder.newFolder("home");
        new DefaultArchiver().unzip(zip.getPath(), serverHome.getPath());
        File pgCtl = new File(serverHome, "pgsql/bin/pg_ctl");
        assertEquals("pgsql/bin/pg_ctl", new String(Files.readAllBytes(pgCtl.toPath()), StandardCharsets.UTF_8));
        assertTrue(pgCtl.canExecute());
        // The plain-mode file must stay non-executable, which shows that the bit is copied per
        // entry and not set on every file.
        assertFalse(new File(serverHome, "pgsql/ext_conf/postgres_ext.conf").canExecute());
    }
}
