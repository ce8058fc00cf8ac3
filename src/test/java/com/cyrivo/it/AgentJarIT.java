/*
 * Checks the packaged agent jar against aop.xml. The jar must start through aspectjweaver's
 * load-time agent. The set of @Aspect classes under com.cyrivo.agent must equal the aspect names
 * in aop.xml. Each of those classes must carry the aspectOf method that weaving adds.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aspectj.lang.annotation.Aspect;
import org.junit.jupiter.api.Test;

/**
 * The agent jar: aspectjweaver's agent starts it, and aop.xml registers every @Aspect class, which the weaver finishes.
 */
class AgentJarIT {

    @Test
    void everyAspectIsRegisteredAndWoven() throws Exception {
        Set<String> aspects = new TreeSet<>();
        // The jar's path comes from the cyrivo.agent.jar system property.
        try (JarFile jar = new JarFile(System.getProperty("cyrivo.agent.jar"))) {
            assertEquals("org.aspectj.weaver.loadtime.Agent", jar.getManifest().getMainAttributes().getValue("Premain-Class"));
            for (JarEntry entry : jar.stream().toList()) {
                // Entry paths become class names once slashes are turned into dots.
                String name = entry.getName().replace('/', '.');
                if (name.startsWith("com.cyrivo.agent.") && name.endsWith(".class")
                        && Class.forName(name.substring(0, name.length() - 6)).isAnnotationPresent(Aspect.class)) {
                    aspects.add(name.substring(0, name.length() - 6));
                }
            }
        }
        Set<String> registered = new TreeSet<>();
        // Each name attribute of an aspect element is collected; both sets are compared as sets,
        // whatever their order.
        Matcher aspect = Pattern.compile("<aspect name=\"([^\"]+)\"").matcher(new String(getClass().getResourceAsStream("/META-INF/aop.xml").readAllBytes(), StandardCharsets.UTF_8));
        while (aspect.find()) {
            registered.add(aspect.group(1));
        }
        assertEquals(aspects, registered);
        for (String name : aspects) {
            // getMethod throws NoSuchMethodException for an aspect that was not woven, failing the
            // test.
            Class.forName(name).getMethod("aspectOf");
        }
    }
}
