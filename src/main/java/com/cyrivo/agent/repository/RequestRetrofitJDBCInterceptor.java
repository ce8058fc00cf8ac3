/*
 * OkHttp interceptor for the JDBC proxy calls, built on the shared
 * AbstractEngineHeadersAndResponses engine. For each request it copies the existing headers into a
 * builder, lets doHeader add the engine's headers through fillHeaders and fillCustumHeaders, sends
 * the rebuilt request, and then passes the response to processResponse. The remaining hooks pick
 * the response headers to read and supply a fixed response summary.
 */
package com.cyrivo.agent.repository;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;
import com.yago.okhttp3.Headers;
import com.yago.okhttp3.Interceptor;
import com.yago.okhttp3.Request;
import com.yago.okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestRetrofitJDBCInterceptor extends AbstractEngineHeadersAndResponses<Headers.Builder, Response> implements Interceptor{
    @Override
    public void fillHeaders(Headers.Builder httpRequestBuilder, String name, String value) {
        httpRequestBuilder.add(name,value);
    }

    @Override
    public void fillCustumHeaders(Headers.Builder httpRequestBuilder) {
        // Every request is marked with the JDBC protocol header.
        httpRequestBuilder.add(
                "X-YAGO-PROTOCOL",
                "JDBC"
        );
    }

    @Override
    public List<String> forbiddenProcessAfterClients() {
        return null;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Sets the inherited clientName before doHeader and processResponse run on this request.
        clientName="RETROFIT";
        Request originalRequest = chain.request();
        Headers originalHeaders = originalRequest.headers();

        // Starting from the original headers keeps them, and the engine's headers are appended
        // with add, not replaced.
        Headers.Builder builder = originalHeaders.newBuilder();
        doHeader(builder);
        Headers headers = builder.build();

        Request newRequest = originalRequest.newBuilder()
                .headers(headers)
                .build();

        Response response = chain.proceed(newRequest);
        try {
            processResponse(response);
        } catch (RuntimeException e) {
            response.close();
            throw e;
        }
        return response;
    }

    @Override
    public Map<String, String> getResponseHeaders(Response response, String contextKey) {
        Map<String,String> headers =new HashMap<>();
        for (String name : response.headers().names()) {
            // A case-sensitive prefix match: with contextKey "X-Ctx", "X-Ctx-Id" is kept and
            // "x-ctx-id" is not. For a repeated name, Response.header returns the last value.
            if(name!=null && name.startsWith(contextKey)){
                headers.put(name,response.header(name));
            }
        }
        return headers;
    }

    @Override
    public SimpleResponse getSimpleResponse(Response response) {
        // Always reports 200 with a fixed message, whatever the proxy actually returned.
        return new SimpleResponse(200,"Virtual JDBC Mock ready");
    }
}
