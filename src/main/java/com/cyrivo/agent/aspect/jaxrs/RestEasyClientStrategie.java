/*
 * Sends RESTEasy JAX-RS clients through the agent's proxy and SSL context. It first reads any
 * proxy already set on the builder from private fields via reflection and records it with
 * Utils.fillProxyOrigin. It then replaces that proxy with the agent's.
 */
package com.cyrivo.agent.aspect.jaxrs;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.lang.reflect.Field;

import javax.ws.rs.client.ClientBuilder;

import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

public class RestEasyClientStrategie implements JaxrsClientStrategie{
    @Override
    public void addProxy(ClientBuilder builder) {
        try {
            // getDeclaredField looks only at the builder's exact runtime class, not its
            // superclasses. A missing field throws NoSuchFieldException, which is wrapped below.
            Field fieldProxy = builder.getClass().getDeclaredField("defaultProxy");
            fieldProxy.setAccessible(true);
            Object defaultProxy = fieldProxy.get(builder);
            if (defaultProxy != null)
            {
                Field fielHostname = defaultProxy.getClass().getDeclaredField("hostname");
                fielHostname.setAccessible(true);
                String hostname = (String) fielHostname.get(defaultProxy);

                Field fieldPort = defaultProxy.getClass().getDeclaredField("port");
                fieldPort.setAccessible(true);
                int port = (int) fieldPort.get(defaultProxy);

                Field fieldSchemeName = defaultProxy.getClass().getDeclaredField("schemeName");
                fieldSchemeName.setAccessible(true);
                String schemeName = (String) fieldSchemeName.get(defaultProxy);

                // The existing proxy is recorded only when it has a nonzero port and a nonempty
                // hostname. Otherwise it is ignored silently.
                if (port != 0 && (hostname != null && !hostname.isEmpty()))
                {
                    Utils.fillProxyOrigin(hostname, String.valueOf(port),schemeName);

                }
            }

            // The cast requires a ResteasyClientBuilder. defaultProxy then replaces whatever proxy
            // was read above.
            AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
            ((ResteasyClientBuilder) builder)
                    .defaultProxy(agentConfiguration.getProxyHost(), agentConfiguration.getProxyPort(), agentConfiguration.getProtocol())
                    .sslContext(agentConfiguration.getSslContext());

        } catch (Exception e) {
            // Every reflection, cast or configuration failure is rethrown unchecked, so the
            // caller's client setup fails rather than continuing without the proxy.
            throw new RuntimeException(e);
        }
    }
}
