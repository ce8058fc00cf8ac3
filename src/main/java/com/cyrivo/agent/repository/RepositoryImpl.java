/*
 * Singleton client for the remote mock API and the proxy. It builds Retrofit services on first use
 * and caches them in fields, each over an OkHttp client configured from GlobalProperties. Through
 * them it fetches the namespace, the agent configuration and mock contexts, sends start and end
 * context notifications, and records or queries JDBC statements. The order matters: most calls
 * read the namespace id from GlobalProperties, and the proxy services read the agent
 * configuration, so both must be stored there before those calls. When the secure flag is on,
 * requests get an OAuth2 bearer token through Oauth2Authenticator.
 */
package com.cyrivo.agent.repository;

import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.MockContext;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.VirtualJDBC;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.SystemProperties;
import com.yago.okhttp3.Headers;
import com.yago.okhttp3.Interceptor;
import com.yago.okhttp3.OkHttpClient;
import com.yago.okhttp3.Request;
import com.yago.okhttp3.Response;
import com.yago.okhttp3.internal.tls.OkHostnameVerifier;
import com.yago.retrofit2.Call;
import com.yago.retrofit2.Callback;
import com.yago.retrofit2.Retrofit;
import com.yago.retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class RepositoryImpl implements IRepository {
    private static final Logger LOG = Logger.getLogger(RepositoryImpl.class.getName());

    /**
     * Created eagerly when the class loads. The private constructor keeps getInstance the only way
     * to reach it.
     */
    private static final RepositoryImpl repository = new RepositoryImpl();

    /**
     * Each service field stays null until its getter first builds it, and is then reused.
     */
    private ServiceMockApi serviceMockApi;
    private ServiceProxyApi serviceProxyApi;
    private ServiceProxyJDBCApi serviceProxyJDBCApi;

    private RepositoryImpl() {
    }

    /**
     * Singleton
     *
     * @return RepositoryImpl object
     */
    public static IRepository getInstance() {
        return repository;
    }


    /**
     * Logs each request and response at FINE level and passes both through unchanged.
     */
    private static Interceptor getInterceptor() {
        return
                new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        LOG.fine("RepositoryImpl Request  :" + originalRequest.toString());

                        Response response = chain.proceed(originalRequest);
                        LOG.fine("RepositoryImpl Response  :" + response.toString());

                        return response;
                    }
                };

    }


    /**
     * Builds a new client on every call. In secure mode it adds Oauth2Authenticator, so 401
     * responses are retried with a bearer token. Both variants install a hostname verifier that
     * delegates to OkHttp's default verifier.
     */
    private static OkHttpClient getClient() {
        OkHttpClient client = null;
        if (GlobalProperties.getInstance().isSecure()) {
            client =
                    new OkHttpClient().newBuilder()
                            .addInterceptor(getInterceptor())
                            .authenticator(new Oauth2Authenticator())
                            .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                }
                            })
                            .build();
        } else {
            client =
                    new OkHttpClient().newBuilder()
                            .addInterceptor(getInterceptor())
                            .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                }
                            })
                            .build();
        }
        return client;
    }


    /**
     * Same as getClient, but the socket factory comes from the agent configuration's SSL context,
     * so the agent configuration must be loaded first.
     */
    private OkHttpClient getClientWithSSLContext() {
        OkHttpClient client = null;
        if (GlobalProperties.getInstance().isSecure()) {
            client =
                    new OkHttpClient().newBuilder()
                            .socketFactory(GlobalProperties.getInstance().getAgentConfiguration().getSslContext().getSocketFactory())
                            .addInterceptor(getInterceptor())
                            .authenticator(new Oauth2Authenticator())
                            .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                }
                            })
                            .build();
        } else {
            client =
                    new OkHttpClient().newBuilder()
                            .socketFactory(GlobalProperties.getInstance().getAgentConfiguration().getSslContext().getSocketFactory())
                            .addInterceptor(getInterceptor())
                            .hostnameVerifier(new HostnameVerifier() {
                                @Override
                                public boolean verify(String s, SSLSession sslSession) {
                                    return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                }
                            })
                            .build();
        }
        return client;
    }


    private ServiceMockApi getServiceMockApi() {
        if (serviceMockApi == null) {
            String hostApi = SystemProperties.HOST_API.getValue();
            String portApi = SystemProperties.PORT_API.getValue();
            StringBuilder url = new StringBuilder();

            if (hostApi == null || "".equals(hostApi))
                throw new RuntimeException("-Dhost.api or/and -Dhost.port's VM argument must be specified ");

            if (portApi == null || "".equals(portApi)) {
                url.append(hostApi);
            } else {
                url.append(hostApi).append(":").append(portApi);
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url.toString())
                    .client(getClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            serviceMockApi = retrofit.create(ServiceMockApi.class);
        }
        return serviceMockApi;
    }

    private ServiceProxyApi getServiceProxy() {
        if (serviceProxyApi == null) {
            String proxyHots = GlobalProperties.getInstance().getAgentConfiguration().getProtocol() + "://" +
                    GlobalProperties.getInstance().getAgentConfiguration().getProxyHost();
            Integer proxyPort = GlobalProperties.getInstance().getAgentConfiguration().getProxyPort();
            StringBuilder url = new StringBuilder();

            if (proxyHots == null || "".equals(proxyHots)) {
                throw new RuntimeException("-Dhost.api or/and -Dhost.port's VM argument must be specified ");
            }

            if (proxyPort == null || proxyPort == 0) {
                url.append(proxyHots);
            } else {
                url.append(proxyHots).append(":").append(proxyPort);
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .client(getClient())
                    .baseUrl(url.toString())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            serviceProxyApi = retrofit.create(ServiceProxyApi.class);
        }
        return serviceProxyApi;
    }

    @Override
    public Namespace getNameSpace(String sha256) {
        Namespace result = null;
        try {
            // A synchronous call. Retrofit's body() is null for a non-2xx status, so callers get
            // null when the hash is unknown or the request fails.
            result = getServiceMockApi().getNameSpaceId(sha256)
                    .execute()
                    .body();

        } catch (IOException e) {
            LOG.severe("Failed Api connection  : " + e.getMessage());
            // Network failures surface as an unchecked exception built from the IOException's
            // cause, not from the IOException itself.
            throw new RuntimeException("Failed Api connection ", e.getCause());

        }
        return result;
    }

    @Override
    public AgentConfiguration getConfiguration() {
        AgentConfiguration result = null;
        try {
            // Needs the namespace already stored in GlobalProperties, usually from getNameSpace.
            result = getServiceMockApi().getConfigAgent(GlobalProperties.getInstance().getNamespace().getId())
                    .execute()
                    .body();

        } catch (IOException e) {
            LOG.severe("Failed Api connection  : " + e.getMessage());
            throw new RuntimeException("Failed Api connection ", e.getCause());
        }
        return result;
    }


    @Override
    public MockContext getMockContextByHash(String sha256) {
        MockContext mockContext = null;

        try {
            String namespaceID = GlobalProperties.getInstance().getNamespace().getId();
            LOG .fine("RepositoryImpl.getIdContextFromHash : [hash]="+sha256+  " [namespace Id]="+namespaceID);

            // Two steps: first resolve the context id from the hash inside the namespace, then
            // fetch the full context by that id. A null from the first step skips the second.
            mockContext = getServiceMockApi().getIdContextFromHash(sha256, GlobalProperties.getInstance().getNamespace().getId())
                    .execute()
                    .body();

            if (mockContext != null) {
                mockContext = getServiceMockApi().getMockContext(mockContext.getId().toString(), GlobalProperties.getInstance().getNamespace().getId())
                        .execute()
                        .body();
            }

        } catch (IOException e) {
            // A failure is only logged. The result is null if the first call failed, but the
            // id-only context from the first call if the second one failed.
            LOG.severe("error calling getMockContextByHash :  " + e.getMessage());
        }
        return mockContext;
    }


    @Override
    public Integer sendEndContextNotification(String traceId, String payload) {
        Integer responseCode = 0;
        try {
            // The bearer header is sent only in secure mode and is null otherwise, which Retrofit
            // leaves out of the request.
            String accessToken = GlobalProperties.getInstance().isSecure() ?
                    "Bearer " + GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken() : null;

            // The random values recorded in the current context are passed as headers with the
            // payload. The method returns the HTTP status code, or 0 if the call failed with an
            // IOException.
            responseCode = getServiceProxy().endContextNotification(
                    accessToken,
                    GlobalProperties.getInstance().getNamespace().getId(),
                    traceId,
                    ContextCurrentManager.getInstance().getContextBean().randomUUIDsForHeader(),
                    ContextCurrentManager.getInstance().getContextBean().randomIntegersForHeader(),
                    ContextCurrentManager.getInstance().getContextBean().randomLongsForHeader(),
                    ContextCurrentManager.getInstance().getContextBean().randomFloatsForHeader(),
                    ContextCurrentManager.getInstance().getContextBean().randomDoublesForHeader(),
                    ContextCurrentManager.getInstance().getContextBean().randomBooleansForHeader(),
                    payload
            )
                    .execute()
                    .code();
        } catch (IOException e) {
            LOG.severe("Error sendEndContextNotification()  " + e.getMessage());
        }
        return responseCode;
    }


    @Override
    public void sendStartContextNotification(String traceId) {
        // Unlike the end notification, this has no try: errors from building the proxy service
        // reach the caller. The call itself is queued asynchronously, and its outcome is only
        // logged.
        ServiceProxyApi serviceProxy = getServiceProxy();
        String accessToken = GlobalProperties.getInstance().isSecure() ? "Bearer " + GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken() : null;

        serviceProxy.startContextNotification(
                accessToken,
                GlobalProperties.getInstance().getNamespace().getId(),
                traceId,
                ContextCurrentManager.getInstance().getContextBean().getDateForHeader(),
                "OK"
        )
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, com.yago.retrofit2.Response<Void> response) {
                        // The single %s receives the response text followed by its headers.
                        String msg = response.isSuccessful() ? "Start context notification OK: +%s" : "Start context notification not found: %s ";
                        Headers headers = response.headers();
                        LOG.fine(String.format(msg, response.toString() + " " + headers.toString()));
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable throwable) {
                        LOG.fine("Start context notification KO : " + throwable.getMessage());
                    }
                });

    }




    /**
     * Same URL rule as getServiceProxy, but with its own client. It uses the agent configuration's
     * SSL socket factory and trust manager, and RequestRetrofitJDBCInterceptor adds the context
     * headers and processes each response. There is no logging interceptor and no OAuth2
     * authenticator.
     */
    private ServiceProxyJDBCApi getServiceProxyJDBC() {
        if (serviceProxyJDBCApi == null) {
            String proxyHots = GlobalProperties.getInstance().getAgentConfiguration().getProtocol() + "://" +
                    GlobalProperties.getInstance().getAgentConfiguration().getProxyHost();
            Integer proxyPort = GlobalProperties.getInstance().getAgentConfiguration().getProxyPort();
            StringBuilder url = new StringBuilder();

            if (proxyHots == null || "".equals(proxyHots)) {
                throw new RuntimeException("-Dhost.api or/and -Dhost.port's VM argument must be specified ");
            }

            if (proxyPort == null || proxyPort == 0) {
                url.append(proxyHots);
            } else {
                url.append(proxyHots).append(":").append(proxyPort);
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .client(
                            new OkHttpClient().newBuilder()
                                    .sslSocketFactory(GlobalProperties.getInstance().getAgentConfiguration().getSslContext().getSocketFactory(),
                                            GlobalProperties.getInstance().getAgentConfiguration().getTrustManager())
                                    .addInterceptor(new RequestRetrofitJDBCInterceptor())
                                    .hostnameVerifier(new HostnameVerifier() {
                                        @Override
                                        public boolean verify(String s, SSLSession sslSession) {
                                            return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
                                        }
                                    })
                                    .build())
                    .baseUrl(url.toString())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            serviceProxyJDBCApi = retrofit.create(ServiceProxyJDBCApi.class);
        }
        return serviceProxyJDBCApi;
    }


    @Override
    public void recordStatementJDBC(String traceId, VirtualJDBC stmt) {
        try {
            // The statement text and trace id go along with the whole VirtualJDBC object. The
            // response body is discarded and any IOException is only printed.
            getServiceProxyJDBC().recordStatementJDBC(stmt.getStatement(),traceId, stmt).execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public VirtualJDBC queryJDBC(String traceId) {
        VirtualJDBC body = null;

        try {
            // Null when the call fails with an IOException or the status is not successful.
            body = getServiceProxyJDBC().queryJDBC(traceId).execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body;

    }
}
