/*
 * Small static helpers for the agent: a hex SHA-256 of a string, filing a client's proxy under the
 * system properties for its scheme, a check that the current context has a name, and recording the
 * current thread as the main one.
 */
package com.cyrivo.agent.utils;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Utils {

    public static String stringToSha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes the UTF-8 bytes and renders them as lowercase hex, so the result is always 64
            // characters; a null value throws a NullPointerException.
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 unavailable " + e.getMessage());
        }
    }

    /**
     * Keeps the proxy found on an application's client, so that the platform can go on through it (X-YAGO-ORIGIN-PROXY-*)
     */
    public static void fillProxyOrigin(String host, String port, String scheme) {
        // Any scheme other than https, in any case, goes to the HTTP pair, null included.
        if ("https".equalsIgnoreCase(scheme)) {
            SystemProperties.PROXY_HOST_HTTPS_APP.setValue(host);
            SystemProperties.PROXY_PORT_HTTPS_APP.setValue(port);
        } else {
            SystemProperties.PROXY_HOST_HTTP_APP.setValue(host);
            SystemProperties.PROXY_PORT_HTTP_APP.setValue(port);
        }
    }

    public static boolean isContextNameInit() {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        // False when no context is set, or when its name is null or empty.
        return contextBean != null && contextBean.getContextName() != null && !contextBean.getContextName().isEmpty();
    }

    public static void setCurrentThread() {
        // Name and id are joined with no separator, so a thread named "main" with id 1 gives
        // "main1".
        GlobalProperties.getInstance().setMainThreadId(Thread.currentThread().getName() + Thread.currentThread().getId());
    }
}
