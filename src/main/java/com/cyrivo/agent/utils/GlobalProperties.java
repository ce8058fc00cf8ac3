/*
 * Process-wide singleton for the agent's shared state: namespace, agent and security
 * configurations, a secure flag, a context-started flag and a main thread id. It is created when
 * the class loads, and getInstance always returns that one object.
 */
package com.cyrivo.agent.utils;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.SecurityConfiguration;

public class GlobalProperties {

    private static final GlobalProperties globalProperties = new GlobalProperties();

    private Namespace namespace;

    /**
     * Null until set; OkHttpClientAspect and RestTemplateAspect do nothing while it is null, so it
     * must be set before the application builds its HTTP clients.
     */
    private AgentConfiguration agentConfiguration;

    private SecurityConfiguration securityConfiguration;

    private boolean secure;

    private boolean contextStart;

    /**
     * Held as text, not as a Thread.
     */
    private String mainThreadId;

    private GlobalProperties() {
    }

    public static GlobalProperties getInstance() {
        return globalProperties;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    public void setNamespace(Namespace namespace) {
        this.namespace = namespace;
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    public void setAgentConfiguration(AgentConfiguration agentConfiguration) {
        this.agentConfiguration = agentConfiguration;
    }

    public SecurityConfiguration getSecurityConfiguration() {
        return securityConfiguration;
    }

    public void setSecurityConfiguration(SecurityConfiguration securityConfiguration) {
        this.securityConfiguration = securityConfiguration;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isContextStart() {
        return contextStart;
    }

    public void setContextStart(boolean contextStart) {
        this.contextStart = contextStart;
    }

    public String getMainThreadId() {
        return mainThreadId;
    }

    public void setMainThreadId(String mainThreadId) {
        this.mainThreadId = mainThreadId;
    }
}
