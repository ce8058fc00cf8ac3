/*
 * Adds the same tracking headers to Spring RestTemplate requests by changing the HttpRequest's
 * headers in place before execution continues. Unlike the OkHttp variant, intercept does no
 * response processing. The response hooks return an empty header map and a status summary that is
 * null when the status cannot be read.
 */
package com.cyrivo.agent.aspect.interceptors;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateRequestInterceptor extends AbstractEngineHeadersAndResponses<HttpRequest, ClientHttpResponse> implements ClientHttpRequestInterceptor {


    /**
     * Start Request
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        // The inherited clientName is set on every call so fillCustumHeaders sends the current
        // client label.
        clientName="RESTTEMPLATE";
        // Headers are added directly to this request object, so the execution below sends them
        // without building a new request.
        this.doHeader(httpRequest);
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }

    @Override
    public void fillHeaders(HttpRequest httpRequest, String k, String v) {
        httpRequest.getHeaders().add(k, v);
    }
    @Override
    public void fillCustumHeaders(HttpRequest httpRequest) {
        // The class header is taken from the runtime class of the request object, so its value
        // depends on which HttpRequest implementation Spring supplies.
        httpRequest.getHeaders().add("X-YAGO-CLASS-INTERCEPTOR", httpRequest.getClass().getCanonicalName());
        httpRequest.getHeaders().add("X-YAGO-CLIENT-INTERCEPTOR", this.clientName);
    }

    @Override
    public List<String> forbiddenProcessAfterClients() {
        return null;
    }

    @Override
    public Map<String, String> getResponseHeaders(ClientHttpResponse response, String k) {

        // No response headers are collected: the map is always empty, whatever prefix k is given.
        Map<String, String> headers=new HashMap<>();

        return headers;
    }

    @Override
    public SimpleResponse getSimpleResponse(ClientHttpResponse response) {
        SimpleResponse simpleResponse =null;
        try {
             // getStatusCode and getStatusText can throw IOException. In that case the variable
             // keeps its null value and null is returned.
             simpleResponse=new SimpleResponse(response.getStatusCode().value(),response.getStatusText());
        } catch (IOException e) {
            // status unavailable: null is returned
        }
        return simpleResponse;
    }
}
