/*
 * Sends Jersey JAX-RS clients through the agent's proxy and SSL context. Before doing so, it
 * records any proxy URI already present in the builder's configuration through
 * Utils.fillProxyOrigin.
 */
package com.cyrivo.agent.aspect.jaxrs;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.util.logging.Logger;

import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientConfig;

public class JerseyClientStrategie implements JaxrsClientStrategie {

    private static final Logger LOG = Logger.getLogger(JerseyClientStrategie.class.getName());
    @Override
    public void addProxy(ClientBuilder clientBuilder) {
        // The cast assumes the builder's configuration is a Jersey ClientConfig. A null result
        // gets a fresh config that is attached later by withConfig.
        ClientConfig config = (ClientConfig) clientBuilder.getConfiguration();

        if (config == null)
        {
            config = new ClientConfig();
        }
        else
        {
            Object property = config.getProperty("jersey.config.client.proxy.uri");

            if (property != null)
            {
                String[] urlParts = property.toString().split("://");
                String[] hostAndPort = urlParts[urlParts.length - 1].split(":");
                Utils.fillProxyOrigin(hostAndPort[0], hostAndPort.length > 1 ? hostAndPort[1] : "8080", urlParts.length > 1 ? urlParts[0] : "http");
            }

        }
        AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
        LOG.fine( " AgentConfiguration: "+agentConfiguration.toString());
        config.property("jersey.config.client.proxy.uri",agentConfiguration.getProtocol()+"://"+agentConfiguration.getProxyHost()+":"+agentConfiguration.getProxyPort());
        /*
        ssl
         */
        clientBuilder
                .withConfig(config)
                .sslContext(agentConfiguration.getSslContext());
    }
}
