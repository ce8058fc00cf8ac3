/*
 * Connects the shared header-and-response engine to the JAX-RS client pipeline, acting as both
 * request filter and response filter. For each outgoing request it sets the inherited clientName
 * to JAXRS and passes the request to doHeader. For each response it passes the response to
 * processResponse, but only when the request's user-agent check allows it. The remaining overrides
 * let the engine add headers to the request and read prefix-matched response headers and the
 * status.
 */
package com.cyrivo.agent.aspect.filter;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

public class FilterJaxRS extends AbstractEngineHeadersAndResponses<ClientRequestContext,ClientResponseContext> implements ClientRequestFilter, ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // Assigned on every request before doHeader runs, so the inherited field reads JAXRS for
        // the whole call.
        clientName="JAXRS";
        this.doHeader(requestContext);

    }

    /**
     * Start Response
     */
    @Override
    public void filter(ClientRequestContext clientRequestContext, ClientResponseContext clientResponseContext) throws IOException {

        String userAgentHeader = clientRequestContext.getHeaderString("user-agent");
        // A missing user-agent also skips processing. The match ignores case, so "Java/1.8
        // HttpURLConnection" becomes "JAVA/1.8 HTTPURLCONNECTION" and its response is never
        // processed.
        if (userAgentHeader != null && !userAgentHeader.toUpperCase().contains("HTTPURLCONNECTION")) {
            this.processResponse(clientResponseContext);
        }
    }


    @Override
    public void fillHeaders(ClientRequestContext requestContext, String k, String v) {
        // add appends, so if a header with this name already exists it keeps its old value and
        // gains a second one.
        requestContext.getHeaders().add(k, v);
    }


    @Override
    public void fillCustumHeaders(ClientRequestContext requestContext) {
        // Records the runtime class of the request context rather than a configured name.
        requestContext.getHeaders().add("X-YAGO-CLASS-INTERCEPTOR", requestContext.getClass().getCanonicalName());
        requestContext.getHeaders().add("X-YAGO-CLIENT-INTERCEPTOR", this.clientName);
    }

    @Override
    public List<String> forbiddenProcessAfterClients() {
        return null;
    }

    @Override
    public Map<String, String> getResponseHeaders(ClientResponseContext response, String k) {

        Map<String, String> headers = new HashMap<>();

        MultivaluedMap<String, String> multivaluedMap = response.getHeaders();
        for (Map.Entry<String, List<String>> entry : multivaluedMap.entrySet()) {
            // The prefix match is case-sensitive, and only the first value is kept: with k "X-A",
            // header "X-A-Id" holding ["1","2"] maps to "1". Entries with an empty value list are
            // dropped.
            if (entry.getKey() != null && entry.getKey().startsWith(k) && entry.getValue().size() > 0) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return headers;
    }

    @Override
    public SimpleResponse getSimpleResponse(ClientResponseContext response) {
        // The reason phrase comes from the status info, not from the raw response line.
        return new SimpleResponse(response.getStatus(),response.getStatusInfo().getReasonPhrase());
    }
}
