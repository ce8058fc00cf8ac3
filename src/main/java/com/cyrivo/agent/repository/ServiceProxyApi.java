/*
 * Retrofit interface for telling the platform that a context starts or ends. Both calls are POSTs
 * with no body, carrying everything in headers, and return Call<Void>, so nothing is sent until
 * the caller executes or enqueues the call.
 */
package com.cyrivo.agent.repository;

import com.yago.retrofit2.Call;
import com.yago.retrofit2.http.Header;
import com.yago.retrofit2.http.POST;

import java.time.Instant;

public interface ServiceProxyApi {

    /**
     * The Instant becomes header text through Retrofit's string conversion, by default its
     * ISO-8601 toString form.
     */
    @POST("/contexts/start")
    Call<Void> startContextNotification(@Header("X-Yago-Authorization") String accessToken,
                                        @Header("X-YAGO-NAMESPACE-ID") String namespaceId,
                                        @Header("X-YAGO-CONTEXT-HASH") String contextHash,
                                        @Header("X-YAGO-CONTEXT-DATE") Instant date,
                                        @Header("X-YAGO-CONTEXT-STATE") String state);

    /**
     * The recorded random values travel as one pre-encoded string header per type; HTTP header
     * names are case-insensitive, so the differing case of the authorization header does not
     * matter.
     */
    @POST("/contexts/end")
    Call<Void> endContextNotification(@Header("X-Yago-Authorization") String accessToken,
                                      @Header("X-YAGO-NAMESPACE-ID") String namespaceId,
                                      @Header("X-YAGO-CONTEXT-HASH") String contextHash,
                                      @Header("X-YAGO-CONTEXT-UUID") String randomUUIDs,
                                      @Header("X-YAGO-CONTEXT-RANDOM-INTEGER") String randomIntegers,
                                      @Header("X-YAGO-CONTEXT-RANDOM-LONG") String randomLongs,
                                      @Header("X-YAGO-CONTEXT-RANDOM-FLOAT") String randomFloats,
                                      @Header("X-YAGO-CONTEXT-RANDOM-DOUBLE") String randomDoubles,
                                      @Header("X-YAGO-CONTEXT-RANDOM-BOOLEAN") String randomBooleans,
                                      @Header("X-YAGO-CONTEXT-STATE") String state);
}
