/*
 * Drives each supported HTTP client from inside a test method. It then checks, through the
 * platform's printed lines, that the agent tagged each call with the client's interceptor name and
 * the test's context name. Every @RepeatedTest runs twice through Target.recordThenReplay: the
 * first repetition reaches a live target, while the second must be answered from the recording.
 * CXF's JAX-RS builder must be refused, and a call with nothing recorded must fail with 417 on the
 * second repetition.
 */
package com.cyrivo.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.http.GET;

import org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.junit.jupiter.api.RepeatedTest;
import org.junit.jupiter.api.RepetitionInfo;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

/**
 * Each client's call, inside a test method, goes through the platform's proxy with the context headers: recorded on
 * the first repetition, replayed on the second with the server gone.
 */
class HttpClientsIT {

    @RepeatedTest(2)
    void httpUrlConnection(RepetitionInfo repetition) throws Exception {
        // The name given to recordThenReplay joins both repetitions to one recording;
        // Target::start is handed over as the way to bring the server up on the chosen port.
        String answer = Target.recordThenReplay(repetition, "httpUrlConnection", Target::start, port -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
            connection.setRequestMethod("GET");
            return new String(connection.getInputStream().readAllBytes());
        });
        // The target's body begins with "target-", and the replayed answer must reproduce it.
        assertTrue(answer.startsWith("target-"));
        seen(repetition, "HTTPURLCONNECTION", "httpUrlConnection");
    }

    @RepeatedTest(2)
    void apacheHttpClient(RepetitionInfo repetition) throws Exception {
        Target.recordThenReplay(repetition, "apacheHttpClient", Target::start, port -> {
            try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
                return EntityUtils.toString(client.execute(new HttpGet("http://localhost:" + port + "/")).getEntity());
            }
        });
        seen(repetition, "APACHECLIENT", "apacheHttpClient");
    }

    @RepeatedTest(2)
    void jersey(RepetitionInfo repetition) throws Exception {
        Target.recordThenReplay(repetition, "jersey", Target::start, port -> new JerseyClientBuilder()
                // the application's own proxy, without a port
                .property(ClientProperties.PROXY_URI, "http://localhost").build().target("http://localhost:" + port + "/").request().get(String.class));
        seen(repetition, "JAXRS", "jersey");
    }

    @RepeatedTest(2)
    void restEasy(RepetitionInfo repetition) throws Exception {
        Target.recordThenReplay(repetition, "restEasy", Target::start,
                port -> new ResteasyClientBuilder().build().target("http://localhost:" + port + "/").request().get(String.class));
        seen(repetition, "JAXRS", "restEasy");
    }

    @Test
    void otherJaxrsClientRefused() {
        // Building a client with ClientBuilderImpl throws, and the message names the unsupported
        // class.
        RuntimeException error = assertThrows(RuntimeException.class, () -> new ClientBuilderImpl().build());
        assertEquals("Not support org.apache.cxf.jaxrs.client.spec.ClientBuilderImpl jaxrs client", error.getMessage());
    }

    interface Echo {
        @GET("/")
        retrofit2.Call<ResponseBody> get();
    }

    @RepeatedTest(2)
    void retrofit(RepetitionInfo repetition) throws Exception {
        Target.recordThenReplay(repetition, "retrofit", Target::start, port -> new Retrofit.Builder().baseUrl("http://localhost:" + port + "/").build()
                .create(Echo.class).get().execute().body().string());
        seen(repetition, "RETROFIT", "retrofit");
    }

    @RepeatedTest(2)
    void okHttpKeepsTheApplicationProxy(RepetitionInfo repetition) throws Exception {
        // The client's own HTTP proxy on port 3128 is reported to the platform as
        // X-YAGO-ORIGIN-PROXY-HTTP-PORT=3128, which the wait below requires under this test's
        // context name.
        Target.recordThenReplay(repetition, "okHttp", Target::start, port -> new OkHttpClient.Builder()
                .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 3128))).build()
                .newCall(new Request.Builder().url("http://localhost:" + port + "/").build()).execute().body().string());
        Platform.main.waitFor("X-YAGO-ORIGIN-PROXY-HTTP-PORT=3128", "X-YAGO-CONTEXT-NAME=" + HttpClientsIT.class.getName() + ".okHttpKeepsTheApplicationProxy");
    }

    @RepeatedTest(2)
    void restTemplate(RepetitionInfo repetition) throws Exception {
        Target.recordThenReplay(repetition, "restTemplate", Target::start,
                port -> new RestTemplate().getForObject("http://localhost:" + port + "/", String.class));
        seen(repetition, "RESTTEMPLATE", "restTemplate");
    }

    @RepeatedTest(2)
    void callNotRecordedStopsWith417(RepetitionInfo repetition) throws Exception {
        // The first repetition records nothing; on the second, port 1 has no recording, so the
        // connection must fail with the 417 message.
        if (repetition.getCurrentRepetition() == 2) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1/").openConnection();
            connection.setRequestMethod("GET");
            RuntimeException error = assertThrows(RuntimeException.class, () -> connection.getInputStream());
            assertEquals("HTTP Code 417 : Unstable Mock ", error.getMessage());
        }
    }

    private static void seen(RepetitionInfo repetition, String client, String test) throws InterruptedException {
        // The line must hold the interceptor name and the full test name as context, with "->
        // recorded" on repetition 1 or "-> replayed" on repetition 2.
        Platform.main.waitFor("X-YAGO-CLIENT-INTERCEPTOR=" + client, "X-YAGO-CONTEXT-NAME=" + HttpClientsIT.class.getName() + "." + test,
                repetition.getCurrentRepetition() == 1 ? "-> recorded" : "-> replayed");
    }
}
