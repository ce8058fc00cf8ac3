/*
 * Declares Retrofit HTTP GET endpoints that fetch namespaces, mock contexts and agent
 * configuration; each method returns a Call that runs the request only when executed or enqueued.
 */
package com.cyrivo.agent.repository;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.MockContext;
import com.cyrivo.agent.repository.model.Namespace;
import com.yago.retrofit2.Call;
import com.yago.retrofit2.http.GET;
import com.yago.retrofit2.http.Header;
import com.yago.retrofit2.http.Path;

public interface ServiceMockApi {

    /**
     * This path lacks a leading slash, so Retrofit resolves it against the base URL's path rather
     * than the host root.
     */
    @GET("namespaces/code/{sha256}")
    Call<Namespace> getNameSpaceId(@Path("sha256") String sha256);

    /**
     * Both mock context lookups pass the namespace id in a header, not in the path.
     */
    @GET("/mocks/contexts/{contextId}")
    Call<MockContext> getMockContext(@Path("contextId") String id, @Header("X-YAGO-NAMESPACE-ID") String namespaceId);

    @GET("/mocks/contexts/code/{sha256}")
    Call<MockContext> getIdContextFromHash(@Path("sha256") String sha256, @Header("X-YAGO-NAMESPACE-ID") String namespaceId);

    /**
     * Configuration is keyed by the namespace id in the path, with no header.
     */
    @GET("/agent/config/{namespaceId}")
    Call<AgentConfiguration> getConfigAgent(@Path("namespaceId") String namespaceId);

}
