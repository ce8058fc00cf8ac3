/*
 * A one-method hook that passes a JAX-RS ClientBuilder to an implementation for configuration.
 */
package com.cyrivo.agent.aspect.jaxrs;

import javax.ws.rs.client.ClientBuilder;

public interface JaxrsClientStrategie {
    public void addProxy(ClientBuilder builder) ;
}
