/*
 * Where the agent proxy listens (host, port, protocol), plus the TLS context and trust manager
 * built at run time.
 */
package com.cyrivo.agent.repository.model;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class AgentConfiguration {

    private String proxyHost;

    /**
     * An Integer, so null until set; OkHttpClientAspect unboxes it when pointing a client at the
     * proxy.
     */
    private Integer proxyPort;

    private String protocol;

    // runtime only, not read from the platform
    private transient SSLContext sslContext;

    /**
     * Transient like sslContext, so Java serialization skips both.
     */
    private transient X509TrustManager trustManager;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the value that getProtocol reads back.
     */
    public void setProtocole(String protocol) {
        this.protocol = protocol;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public void setTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public String toString() {
        // Leaves out the SSL context and the trust manager.
        return "AgentConfiguration [proxyHost=" + proxyHost + ", proxyPort=" + proxyPort + ", protocol=" + protocol + "]";
    }
}
