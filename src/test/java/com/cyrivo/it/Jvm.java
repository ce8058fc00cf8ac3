/*
 * Builds and runs a java command for Probe: the agent jar as -javaagent, the options in
 * cyrivo.agent.jvm.options, the test logging configuration, then the caller's values sorted by
 * prefix. It waits up to two minutes and returns stdout and stderr merged.
 */
package com.cyrivo.it;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts Probe in a JVM of its own, as a user starts an application: -javaagent, the JVM options and the settings.
 */
public class Jvm {

    public static String run(String... settingsThenArgs) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("cyrivo.agent.jar")));
        command.addAll(Arrays.asList(System.getProperty("cyrivo.agent.jvm.options").split(" ")));
        command.add("-Djava.util.logging.config.file=" + Path.of(Jvm.class.getResource("/logging.properties").toURI()));
        List<String> args = new ArrayList<>();
        for (String value : settingsThenArgs) {
            (value.startsWith("-D") ? command : args).add(value);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Probe.class.getName()));
        command.addAll(args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // A child still running after 120 seconds is killed, and whatever it printed is still
        // returned.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
