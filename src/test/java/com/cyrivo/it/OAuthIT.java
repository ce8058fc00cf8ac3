/*
 * Checks the agent against a platform that demands OAuth2: the first namespace request gets 401,
 * and the agent fetches a token with its client credentials before retrying. The target that Probe
 * calls takes a token of its own with the same credentials, so the agent's token is stale by the
 * end, yet the context end must still arrive. A wrong secret must end with the not-authorized
 * message.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * A platform secured by OAuth2: its 401 makes the agent fetch a token with its client credentials, then retry.
 */
class OAuthIT {

    @Test
    void tokenThenRetry() throws Exception {
        int port = Target.freePort();
        // A platform of its own on a free port, started with --oauth, the client credentials and
        // the repository name.
        try (Platform secured = Platform.start(port, "--oauth", "agent:s3cret", System.getProperty("repository.name"))) {
            String[] settings = {"-Drepository.name=" + System.getProperty("repository.name"), "-Dhost.api=http://localhost", "-Dhost.port=" + port,
                    "-Dsecurity.server.oauth2=http://localhost:" + port + "/oauth/token", "-Dsecurity.client-id=agent"};

            int targetPort = Target.freePort();
            HttpServer target = HttpServer.create(new InetSocketAddress(targetPort), 0);
            target.createContext("/", exchange -> {
                // another client takes a token while the test runs: at the test's end, the agent's token is stale
                try {
                    // NO_PROXY keeps this request off any proxy; the Basic header carries the
                    // client id and secret in base64 for the client credentials grant.
                    HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/oauth/token"))
                            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("agent:s3cret".getBytes()))
                            .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")).build(), HttpResponse.BodyHandlers.discarding());
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // Length -1 sends the 200 with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            target.start();
            String output = Jvm.run(with(with(settings, "-Dsecurity.client-secret=s3cret"), "http://localhost:" + targetPort + "/"));
            // Probe has exited by now, so the target is no longer needed.
            target.stop(0);
            assertTrue(output.contains("NAMESPACE INFOS"), output);
            // In order: the refused call, the token, the retried namespace call, and the context
            // end after the token went stale.
            secured.waitFor("GET /namespaces/code/", "-> no token 401");
            secured.waitFor("POST /oauth/token", "-> token issued 200");
            secured.waitFor("GET /namespaces/code/", "-> namespace 200");
            secured.waitFor("POST /contexts/end", "-> context ended");

            assertTrue(Jvm.run(with(settings, "-Dsecurity.client-secret=wrong")).contains("The user is not authorized to acces ressource"));
        }
    }

    /**
     * Returns a copy one element longer with the setting last; the input array is left unchanged.
     */
    private static String[] with(String[] settings, String setting) {
        String[] all = Arrays.copyOf(settings, settings.length + 1);
        all[settings.length] = setting;
        return all;
    }
}
