/*
 * Connects the same engine to Apache HttpClient, acting as both request and response interceptor.
 * On each request it sets the shared clientName to APACHECLIENT and calls doHeader. Every response
 * goes to processResponse, with none of the user-agent check the JAX-RS filter applies. The
 * interceptor class name is fixed in the constructor and written as a header alongside the client
 * name.
 */
package com.cyrivo.agent.aspect.interceptors;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public class ApacheHttpRequestInterceptor extends AbstractEngineHeadersAndResponses<HttpRequest,HttpResponse> implements HttpRequestInterceptor, HttpResponseInterceptor {


    private String classInterceptor;
    public ApacheHttpRequestInterceptor(String classInterceptor) {
        this.classInterceptor = classInterceptor;
    }

    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        clientName="APACHECLIENT";

        this.doHeader(httpRequest);

    }

    /**
     * Start Response
     */

    @Override
    public void process(HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {

        // Unlike the JAX-RS filter, nothing is checked before the response is handed over.
        this.processResponse(httpResponse);
    }
    @Override
    public void fillHeaders(HttpRequest httpRequest, String k, String v) {
        // setHeader replaces any existing header with this name, so each key ends up with exactly
        // one value.
        httpRequest.setHeader(k, v);
    }
    @Override
    public void fillCustumHeaders(HttpRequest httpRequest) {
        // Uses the name given to the constructor, not the request's runtime class.
        httpRequest.setHeader("X-YAGO-CLASS-INTERCEPTOR",this.classInterceptor);
        httpRequest.setHeader("X-YAGO-CLIENT-INTERCEPTOR",this.clientName);

    }
    @Override
    public List<String> forbiddenProcessAfterClients() {
        // A fixed list of two client names; JAXRS is the same name FilterJaxRS assigns.
        return Arrays.asList("JAXRS", "RESTTEMPLATE");
    }

    @Override
    public Map<String, String> getResponseHeaders(HttpResponse response, String k) {

        Map<String, String> headers=new HashMap<>();
        for (Header h : response.getAllHeaders())
        {
            // When several headers share a name, each put overwrites the one before, so the last
            // value wins.
            if (h.getName() != null && h.getName().startsWith(k))
            {
                headers.put(h.getName(), h.getValue());
            }
        }
        return headers;
    }

    @Override
    public SimpleResponse getSimpleResponse(HttpResponse response) {
        // Both the code and the reason phrase are read from the response's status line.
        return new SimpleResponse(response.getStatusLine().getStatusCode(),response.getStatusLine().getReasonPhrase());
    }
}
