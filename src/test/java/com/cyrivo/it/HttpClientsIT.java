package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.RepetitionInfo;

/**
 * Each client's call, inside a test method, goes through the platform's proxy with the context headers: recorded on
 * the first repetition, replayed on the second with the server gone.
 */
class HttpClientsIT {

    @RepeatedTest(2)
    void httpUrlConnection(RepetitionInfo repetition) throws Exception {
        String answer = Target.recordThenReplay(repetition, "httpUrlConnection", Target::start, port -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
            connection.setRequestMethod("GET");
            return new String(connection.getInputStream().readAllBytes());
        });
        assertTrue(answer.startsWith("target-"));
        seen(repetition, "HTTPURLCONNECTION", "httpUrlConnection");
    }

    @RepeatedTest(2)
    void callNotRecordedStopsWith417(RepetitionInfo repetition) throws Exception {
        if (repetition.getCurrentRepetition() == 2) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1/").openConnection();
            connection.setRequestMethod("GET");
            RuntimeException error = assertThrows(RuntimeException.class, () -> connection.getInputStream());
            assertEquals("HTTP Code 417 : Unstable Mock ", error.getMessage());
        }
    }

    private static void seen(RepetitionInfo repetition, String client, String test) throws InterruptedException {
        Platform.main.waitFor("X-YAGO-CLIENT-INTERCEPTOR=" + client, "X-YAGO-CONTEXT-NAME=" + HttpClientsIT.class.getName() + "." + test,
                repetition.getCurrentRepetition() == 1 ? "-> recorded" : "-> replayed");
    }
}
