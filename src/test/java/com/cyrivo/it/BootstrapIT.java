/*
 * Starts Probe in separate JVMs under the agent and checks the printed output of each bootstrap:
 * settings as -D options or from a properties file, TLS trust through the agent's default SSL
 * context, a debug proxy that does not know the namespace, a Spring Boot start, and the two ways
 * it stops. Settings reuse the test JVM's repository.name and host.port, so each child talks to
 * the session's platform.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyrivo.agent.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bootstrap, in JVMs of their own: it runs once a JVM, at its first test method or Spring Boot start.
 */
class BootstrapIT {

    private static final String REPOSITORY = "-Drepository.name=" + System.getProperty("repository.name");

    private static final String API = "-Dhost.api=http://localhost";

    private static final String PORT = "-Dhost.port=" + System.getProperty("host.port");

    /**
     * The line the bootstrap prints once it has the namespace: its name and the SHA-256 of that
     * name.
     */
    private static final String BOOTSTRAPPED = "NAMESPACE INFOS [name]=" + System.getProperty("repository.name") + " [HASH]= "
            + Utils.stringToSha256(System.getProperty("repository.name"));

    @Test
    void jvmSettings() throws Exception {
        String output = Jvm.run(REPOSITORY, API, PORT);
        assertTrue(output.contains(BOOTSTRAPPED), output);
        assertTrue(output.contains("/agent/config/"), output);
        assertTrue(output.contains("AgentInfo [idMachine="), output);
        assertTrue(output.contains("SSL context TLS"), output);
    }

    /** The SSL context that the agent makes the JVM's default trusts the JVM's own roots beside the platform's. */
    @Test
    void serverTrustedByTheJvm(@TempDir Path directory) throws Exception {
        File keyStore = directory.resolve("server.p12").toFile();
        // keytool writes a self-signed RSA key pair for CN=localhost into a PKCS12 file; waitFor
        // makes sure the file exists before it is loaded.
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keyStore.toString(),
                "-storepass", "changeit", "-alias", "server", "-dname", "CN=localhost", "-keyalg", "RSA").start().waitFor();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0)) {
            Thread handshake = new Thread(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException e) {
                    // the client refused the server
                }
            });
            // As a daemon, the thread cannot keep the test JVM alive if no client ever connects.
            handshake.setDaemon(true);
            handshake.start();
            // The server's own self-signed file is the child's trust store, so the handshake
            // succeeds only if the agent's SSL context still trusts what the JVM is set to trust.
            String output = Jvm.run(REPOSITORY, API, PORT, "-Djavax.net.ssl.trustStore=" + keyStore, "-Djavax.net.ssl.trustStorePassword=changeit",
                    "tls://localhost:" + server.getLocalPort());
            assertTrue(output.contains("handshake TLS"), output);
        }
    }

    @Test
    void propertiesFile(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("yago.properties");
        Files.writeString(file, String.join("\n", REPOSITORY.substring(2), API.substring(2), PORT.substring(2)));
        // Only the file's path is given, so the bootstrap must read all three settings from it.
        String output = Jvm.run("-Dyago.config=" + file);
        assertTrue(output.contains(BOOTSTRAPPED), output);
        assertTrue(output.contains("SSL context TLS"), output);
    }

    @Test
    void debugProxyThatDoesNotKnowTheNamespace() throws Exception {
        int port = Target.freePort();
        // A second platform on a free port, set up with another repository name, serves as debug
        // proxy; the child gets no agent configuration and reports the namespace unknown, yet its
        // context start still reaches that proxy.
        try (Platform other = Platform.start(port, "another-repository")) {
            String output = Jvm.run(REPOSITORY, API, PORT, "-Ddebug.proxy.host=localhost", "-Ddebug.proxy.port=" + port, "-Ddebug.proxy.protocole=http",
                    "http://localhost:1/");
            assertFalse(output.contains("/agent/config/"), output);
            assertTrue(output.contains("Error cyrivo : Unknown namespace"), output);
            other.waitFor("POST /contexts/start", "-> context started 202");
        }
    }

    @Test
    void springBootStart() throws Exception {
        assertTrue(Jvm.run(REPOSITORY, API, PORT, "spring").contains(BOOTSTRAPPED));
    }

    @Test
    void stops() throws Exception {
        // Without repository.name, and with a name the platform lacks, the bootstrap prints its
        // reason.
        assertTrue(Jvm.run(API, PORT).contains("-Drepository.name's VM argument must be specified"));
        assertTrue(Jvm.run("-Drepository.name=unknown-repository", API, PORT).contains("Namespace [unknown-repository] not found"));
    }
}
