/*
 * Runs agent startup by choosing a BootstrapInitializer and calling its steps in order. Each
 * result is stored in GlobalProperties before the next step runs, because later steps read what
 * earlier ones stored. Startup fails with a RuntimeException when no proxy host or port is
 * configured.
 */
package com.cyrivo.agent.core.processor;

import com.cyrivo.agent.core.BootstrapInitializer;
import com.cyrivo.agent.core.HandleMain;
import com.cyrivo.agent.core.HandlePropertiesMain;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.SecurityConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.SystemProperties;

import javax.net.ssl.SSLContext;

public class ProcessorHandleMain {

    BootstrapInitializer bootstrapInitializer;

    public ProcessorHandleMain(BootstrapInitializer bootstrapInitializer){
        this.bootstrapInitializer = bootstrapInitializer;
    }
    /**
     * An unset or empty config name selects HandleMain. Otherwise the value is passed to
     * HandlePropertiesMain as a path.
     */
    public ProcessorHandleMain() {
        String path = SystemProperties.YAGO_CONFIG_NAME.getValue();
        if (path == null || path.isEmpty()) {
            this.bootstrapInitializer = new HandleMain();
        } else {
            this.bootstrapInitializer = new HandlePropertiesMain(path);
        }
    }

    public void process(){

        GlobalProperties globalProperties = GlobalProperties.getInstance();

        bootstrapInitializer.storeJVMArguments();

        SecurityConfiguration securityConfiguration = bootstrapInitializer.getSecurityConfiguration();
        globalProperties.setSecurityConfiguration(securityConfiguration);

        // Security is on solely when a configuration came back, and HeadersProcessor relies on
        // this flag to add the bearer token.
        boolean isSecure = securityConfiguration != null;
        globalProperties.setSecure(isSecure);

        Namespace namespace = bootstrapInitializer.getNamespaceId();
        globalProperties.setNamespace(namespace);

        AgentConfiguration agentConfiguration = bootstrapInitializer.getAgentConfiguration();
        globalProperties.setAgentConfiguration(agentConfiguration);

        // The SSL context is attached to the agent configuration stored just above, so this must
        // come after setAgentConfiguration.
        SSLContext sslContext = bootstrapInitializer.initSSLContext();
        globalProperties.getAgentConfiguration().setSslContext(sslContext);

        // Registration runs before the proxy check, so it happens even when startup then fails for
        // lack of proxy data.
        bootstrapInitializer.agentRegistrer();

        String host = globalProperties.getAgentConfiguration().getProxyHost();
        Integer port = globalProperties.getAgentConfiguration().getProxyPort();

        // Throws only when the host is null or empty and the port is also 0. Host "" with port
        // 8080 passes, and injectProxy receives ("", 8080).
        if((host == null || host.isEmpty()) && port == 0){
            throw new RuntimeException("Cannot obtain Proxy information ");
        }
        bootstrapInitializer.injectProxy(host, port);
    }
}
