/*
 * Adds tracking headers to every OkHttp request and hands each response to shared processing from
 * the engine base class. intercept copies the request's headers into a builder and passes it to
 * the inherited doHeader. The fillHeaders and fillCustumHeaders overrides write into that builder.
 * The rebuilt request is then sent, and the response goes through processResponse.
 */
package com.cyrivo.agent.aspect.interceptors;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * classInterceptor is fixed at construction and sent unchanged as the value of the
 * class-interceptor header on every request.
 */
public class RequestRetrofitInterceptor extends AbstractEngineHeadersAndResponses<Headers.Builder,Response> implements Interceptor {
    private String classInterceptor;
    public RequestRetrofitInterceptor(String classInterceptor) {
        super();
        this.classInterceptor=classInterceptor;

    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // The inherited clientName is assigned on each call, before doHeader runs, so
        // fillCustumHeaders can read it.
        clientName="RETROFIT";
        Request originalRequest = chain.request();
        Headers originalHeaders = originalRequest.headers();

        // add your custom headers
        Headers.Builder builder = originalHeaders.newBuilder();

        this.doHeader(builder);

        Headers headers = builder.build();
        // headers(...) replaces the request's whole header set, so the original headers survive
        // only because the builder was started from them.
        Request newRequest = originalRequest.newBuilder().headers(headers)
                .build();

        // the request has been updated and will be sent
        Response response = chain.proceed(newRequest);
        // If processing throws a RuntimeException, the response is closed before rethrowing so its
        // body and connection are not left open.
        try {
            this.processResponse(response);
        } catch (RuntimeException e) {
            response.close();
            throw e;
        }
        return response;
    }
    @Override
    public void fillHeaders(Headers.Builder builder, String k, String v) {
        builder.add(k, v);
    }
    @Override
    public void fillCustumHeaders(Headers.Builder builder) {
        // Headers.Builder.add appends, so an existing header with the same name is kept and the
        // name is sent twice.
        builder.add("X-YAGO-CLASS-INTERCEPTOR",this.classInterceptor);
        builder.add("X-YAGO-CLIENT-INTERCEPTOR",this.clientName);
    }

    @Override
    public List<String> forbiddenProcessAfterClients() {
        return null;
    }

    @Override
    public Map<String, String> getResponseHeaders(Response response, String k) {

        Map<String, String> headers=new HashMap<>();

        // The prefix match is case-sensitive: with k "X-A", "X-A-Id" matches but "x-a-id" does
        // not. response.header returns a single value, so a repeated header yields only one entry.
        for (String name : response.headers().names())
        {
            if (name != null && name.startsWith(k))
            {
                headers.put(name, response.header(name));
            }
        }
        return headers;
    }

    @Override
    public SimpleResponse getSimpleResponse(Response response) {
        return new SimpleResponse(response.code(),response.message());
    }
}
