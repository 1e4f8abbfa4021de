/*
 * Stand-in for the server framework's persistence helpers: only the members the migration calls.
 */
package com.adventnet.persistence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class PersistenceUtil {

    /**
     * Turns a stored password into the one to use. The stand-in framework keeps passwords in
     * plain text, so it is returned as it is.
     */
    public interface DBPasswordProvider {
        String getPassword(String password);
    }

    public static DBPasswordProvider getDBPasswordProvider(String userName) {
        return password -> password;
    }

    /**
     * Writes the password into conf/database_params.conf under server.home.
     */
    public static boolean updatePasswordInDBConf(String password) {
        Path conf = Paths.get(System.getProperty("server.home"), "conf", "database_params.conf");
        try {
            List<String> lines = Files.readAllLines(conf, StandardCharsets.UTF_8).stream()
                    .filter(line -> !line.startsWith("password=")).collect(Collectors.toList());
            lines.add("password=" + password);
            Files.write(conf, lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
