/*
 * Declares the agent's data access: namespace and mock context lookups by SHA-256 key, agent
 * configuration, start and end notifications per trace id, and JDBC statements recorded and
 * queried per trace id.
 */
package com.cyrivo.agent.repository;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.MockContext;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.VirtualJDBC;

public interface IRepository {

    Namespace getNameSpace(String sha256);

    MockContext getMockContextByHash(String sha256);

    AgentConfiguration getConfiguration();

    /**
     * Unlike the start notification, this one sends a payload and returns an Integer.
     */
    Integer sendEndContextNotification(String traceId, String payload);

    void sendStartContextNotification(String traceId);

    public void recordStatementJDBC(String traceId, VirtualJDBC stmt);

    public VirtualJDBC queryJDBC(String traceId);

}
