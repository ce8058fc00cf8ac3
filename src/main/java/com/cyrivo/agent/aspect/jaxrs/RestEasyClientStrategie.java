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
            Field fieldProxy = builder.getClass().getDeclaredField("defaultProxy");
            fieldProxy.setAccessible(true);
            Object httpPost = fieldProxy.get(builder);
            if (httpPost != null)
            {
                Field fielHostname = httpPost.getClass().getDeclaredField("hostname");
                fielHostname.setAccessible(true);
                String hostname = (String) fielHostname.get(httpPost);

                Field fieldPort = httpPost.getClass().getDeclaredField("port");
                fieldPort.setAccessible(true);
                int port = (int) fieldPort.get(httpPost);

                Field fieldSchemeName = httpPost.getClass().getDeclaredField("schemeName");
                fieldSchemeName.setAccessible(true);
                String schemeName = (String) fieldSchemeName.get(httpPost);

                if (port != 0 && (hostname != null && !hostname.isEmpty()))
                {
                    Utils.fillProxyOrigin(hostname, String.valueOf(port),schemeName);

                }
            }

            AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
            ((ResteasyClientBuilder) builder)
                    .defaultProxy(agentConfiguration.getProxyHost(), agentConfiguration.getProxyPort(), agentConfiguration.getProtocol())
                    .sslContext(agentConfiguration.getSslContext());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
