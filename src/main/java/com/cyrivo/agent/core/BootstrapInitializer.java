/*
 * Contract for the agent's startup steps. ProcessorHandleMain calls them in a fixed order: capture
 * JVM arguments, load security, namespace and agent settings, build the SSL context, register, and
 * then set the proxy.
 */
package com.cyrivo.agent.core;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.SecurityConfiguration;

import javax.net.ssl.SSLContext;

public interface BootstrapInitializer {

    void storeJVMArguments();

    Namespace getNamespaceId();

    SecurityConfiguration getSecurityConfiguration();
    AgentConfiguration getAgentConfiguration();
    SSLContext initSSLContext();
    void injectProxy(String host, Integer port);
    void agentRegistrer();

}
