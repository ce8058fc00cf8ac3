/*
 * Each constant pairs a property key with a cached value that the whole JVM shares, since every
 * enum constant is a single instance.
 */
package com.cyrivo.agent.utils;

/**
 * The agent's settings, read as JVM system properties or set from the properties file (yago.config).
 * A value is never null: "" when unset.
 */
public enum SystemProperties {

    REPO_NAME("repository.name"),
    HOST_API("host.api"),
    PORT_API("host.port"),
    SECURITY_OAUTH2("security.server.oauth2"),
    SECURITY_CLIENT_ID("security.client-id"),
    SECURITY_CLIENT_SECRET("security.client-secret"),
    DEBUG_PROXY_HOST_CYRIVO("debug.proxy.host"),
    DEBUG_PROXY_PORT_CYRIVO("debug.proxy.port"),
    DEBUG_PROXY_PROTOCOLE_CYRIVO("debug.proxy.protocole"),
    PROXY_HOST_HTTP_APP("http.proxyHost"),
    PROXY_PORT_HTTP_APP("http.proxyPort"),
    PROXY_HOST_HTTPS_APP("https.proxyHost"),
    PROXY_PORT_HTTPS_APP("https.proxyPort"),
    ENABLE_JDBC_MOCK("enable.jdbc.mock"),
    YAGO_CONFIG_NAME("yago.config");

    private final String name;

    private String value;

    SystemProperties(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        // Read once and then cached: with -Dhost.port=8080, PORT_API gives "8080"; later changes
        // to the system property are not seen, and only setValue replaces the cached value.
        if (value == null) {
            value = System.getProperty(name, "");
        }
        return value;
    }

    public void setValue(String value) {
        // Null is stored as "", so getValue never falls back to the system property afterwards.
        this.value = value == null ? "" : value;
    }
}
