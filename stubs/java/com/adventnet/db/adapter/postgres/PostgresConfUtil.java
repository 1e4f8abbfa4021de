/*
 * Stand-in for the server framework's PostgreSQL configuration helper.
 */
package com.adventnet.db.adapter.postgres;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PostgresConfUtil {

    /**
     * The database system identifier, the first field of data/global/pg_control.
     */
    public static String getSystemIdentifier(File dbHome) throws IOException {
        byte[] control = Files.readAllBytes(Paths.get(dbHome.getPath(), "data", "global", "pg_control"));
        return Long.toUnsignedString(ByteBuffer.wrap(control, 0, 8).order(ByteOrder.nativeOrder()).getLong());
    }
}
