/*
 * Runs the platform program in a child java process and collects its output lines, which a daemon
 * thread adds to a list. As a JUnit launcher session listener it starts the main instance at
 * session open on the test JVM's host.port and repository.name. At session close it writes that
 * instance's lines to target/cyrivo-platform.log and stops it. waitFor lets tests poll those
 * lines.
 */
package com.cyrivo.it;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * The stand-in platform (stubs/CyrivoPlatform.java) in its own process, and the lines it printed.
 * As a session listener it starts the one that the tests' JVM is set to (host.port, repository.name), and keeps its
 * lines in target/cyrivo-platform.log.
 */
public class Platform implements LauncherSessionListener, AutoCloseable {

    /**
     * Set when the session opens; tests reach the shared platform through it.
     */
    static Platform main;

    private Process process;

    /**
     * Copy-on-write, so the reader thread can add lines while tests iterate over them.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public static Platform start(int port, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                System.getProperty("cyrivo.platform"), String.valueOf(port)));
        command.addAll(Arrays.asList(args));
        Platform platform = new Platform();
        platform.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The reader ends when the process closes its output, and stderr is merged into it.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(platform.process.getInputStream())).lines().forEach(platform.lines::add));
        reader.setDaemon(true);
        reader.start();
        // start returns only once the platform says it is listening, or throws when the wait runs
        // out.
        platform.waitFor("listening on port " + port);
        return platform;
    }

    /** The first line printed that holds all the parts, waited for a while. */
    public String waitFor(String... parts) throws InterruptedException {
        // 300 rounds of 100 ms give about 30 seconds; each round rescans every line, so a line
        // printed earlier still matches.
        for (int i = 0; i < 300; i++) {
            for (String line : lines) {
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        // The message lists every line seen, showing what the platform did print.
        throw new AssertionError("the platform printed no line with " + Arrays.toString(parts) + ": " + lines);
    }

    public List<String> lines() {
        return lines;
    }

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // Integer.getInteger gives null when host.port is missing, and unboxing it then
            // throws, reported as a failed start.
            main = start(Integer.getInteger("host.port"), System.getProperty("repository.name"));
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in platform did not start", e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        try {
            Files.write(Path.of("target", "cyrivo-platform.log"), main.lines());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The process is stopped even when writing the log fails.
            main.close();
        }
    }

    @Override
    public void close() {
        // destroy asks the process to end and does not wait for it.
        process.destroy();
    }
}
