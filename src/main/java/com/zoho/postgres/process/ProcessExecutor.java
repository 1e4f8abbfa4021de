package com.zoho.postgres.process;

import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command line through the platform shell, so that pipes work and each token reaches its
 * program as it would be typed by hand. Its output is logged, or written to a file with
 * writeToFile(), and scanned for error lines by dump().
 */
public class ProcessExecutor implements AutoCloseable {

    private final Builder builder;
    private Process process;
    private File outputFile;

    private ProcessExecutor(Builder builder) {
        this.builder = builder;
    }

    public Process execute() throws IOException {
        String commandLine = commandLine();
        ProcessBuilder processBuilder = new ProcessBuilder(OSCheckUtil.isWindows() ? new String[]{"cmd", "/c", commandLine} : new String[]{"/bin/sh", "-c", commandLine});
        if (builder.envProps != null) {
            builder.envProps.stringPropertyNames().forEach(key -> processBuilder.environment().put(key, builder.envProps.getProperty(key)));
        }
        processBuilder.redirectErrorStream(true);
        if (builder.writeToFile) {
            outputFile = File.createTempFile("pgmigrate", ".log");
            processBuilder.redirectOutput(outputFile);
        }
        log(builder.processLogger, Level.INFO, "Executing :: {0}", commandLine);
        process = processBuilder.start();
        return process;
    }

    /**
     * Reads the whole output and sets errorFlag for a line that holds an errMsg entry and no
     * ignoreMsg entry, both compared case-insensitively.
     */
    public void dump(List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errorFlag) throws IOException, InterruptedException {
        if (outputFile != null) {
            process.waitFor();
        }
        try (BufferedReader reader = outputFile != null ? Files.newBufferedReader(outputFile.toPath(), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ENGLISH);
                if (errMsg.stream().anyMatch(msg -> lower.contains(msg.toLowerCase(Locale.ENGLISH)))
                        && ignoreMsg.stream().noneMatch(msg -> lower.contains(msg.toLowerCase(Locale.ENGLISH)))) {
                    errorFlag.set(true);
                    log(builder.errorStreamLogger, Level.SEVERE, line);
                } else {
                    log(builder.inputStreamLogger, Level.INFO, line);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (process != null && process.isAlive()) {
            process.destroy();
        }
        if (outputFile != null) {
            Files.deleteIfExists(outputFile.toPath());
        }
    }

    /**
     * Tokens are joined with spaces. One that holds white space or a * and is not already wrapped
     * in double quotes is put in single quotes, so that it stays one argument and is not expanded.
     */
    String commandLine() {
        StringJoiner line = new StringJoiner(" ");
        for (String token : builder.command) {
            boolean quoted = token.length() > 1 && token.startsWith("\"") && token.endsWith("\"");
            if (!quoted && !OSCheckUtil.isWindows() && (token.matches(".*\\s.*") || token.contains("*"))) {
                line.add("'" + token.replace("'", "'\\''") + "'");
            } else {
                line.add(token);
            }
        }
        return line.toString();
    }

    private static void log(Logger logger, Level level, String message, Object... params) {
        if (logger != null) {
            logger.log(level, message, params);
        }
    }

    public static class Builder {
        private final List<String> command;
        private Properties envProps;
        private Logger inputStreamLogger;
        private Logger errorStreamLogger;
        private Logger processLogger;
        private boolean writeToFile;

        public Builder(List<String> command) {
            this.command = command;
        }

        public Builder setEnvironmentProps(Properties envProps) {
            this.envProps = envProps;
            return this;
        }

        public Builder setInputStreamLogger(Logger inputStreamLogger) {
            this.inputStreamLogger = inputStreamLogger;
            return this;
        }

        public Builder setErrorStreamLogger(Logger errorStreamLogger) {
            this.errorStreamLogger = errorStreamLogger;
            return this;
        }

        public Builder setProcessLogger(Logger processLogger) {
            this.processLogger = processLogger;
            return this;
        }

        public Builder writeToFile() {
            this.writeToFile = true;
            return this;
        }

        public ProcessExecutor build() {
            return new ProcessExecutor(this);
        }
    }
}
