package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * A platform secured by OAuth2: its 401 makes the agent fetch a token with its client credentials, then retry.
 */
class OAuthIT {

    @Test
    void tokenThenRetry() throws Exception {
        int port = Target.freePort();
        try (Platform secured = Platform.start(port, "--oauth", "agent:s3cret", System.getProperty("repository.name"))) {
            String[] settings = {"-Drepository.name=" + System.getProperty("repository.name"), "-Dhost.api=http://localhost", "-Dhost.port=" + port,
                    "-Dsecurity.server.oauth2=http://localhost:" + port + "/oauth/token", "-Dsecurity.client-id=agent"};

            String output = Jvm.run(with(settings, "-Dsecurity.client-secret=s3cret"));
            assertTrue(output.contains("NAMESPACE INFOS"), output);
            secured.waitFor("GET /namespaces/code/", "-> no token 401");
            secured.waitFor("POST /oauth/token", "-> token issued 200");
            secured.waitFor("GET /namespaces/code/", "-> namespace 200");

            assertTrue(Jvm.run(with(settings, "-Dsecurity.client-secret=wrong")).contains("The user is not authorized to acces ressource"));
        }
    }

    private static String[] with(String[] settings, String setting) {
        String[] all = Arrays.copyOf(settings, settings.length + 1);
        all[settings.length] = setting;
        return all;
    }
}
