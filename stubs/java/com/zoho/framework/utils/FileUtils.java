/*
 * Stand-in for the server framework's file helpers: only the members the migration calls.
 * Copies keep permissions and, as root, owners.
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileUtils {

    public static void copyFile(File source, File target) throws IOException {
        Files.createDirectories(target.toPath().getParent());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    public static void copyDirectory(File source, File target) throws IOException {
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source.toPath())) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path path : paths) {
            Path copy = target.toPath().resolve(source.toPath().relativize(path));
            if (Files.isDirectory(path)) {
                Files.createDirectories(copy);
            } else {
                copyFile(path.toFile(), copy.toFile());
            }
        }
    }

    /**
     * Moves the folder; where a rename is not possible, it is copied and the source deleted.
     * The stand-in tries once and answers whether the folder moved; callers repeat.
     */
    public static boolean moveDirectoryWithRetry(File source, File target) {
        try {
            Files.createDirectories(target.toPath().getParent());
            try {
                Files.move(source.toPath(), target.toPath());
            } catch (IOException e) {
                copyDirectory(source, target);
                try (Stream<Path> walk = Files.walk(source.toPath())) {
                    for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(path);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
