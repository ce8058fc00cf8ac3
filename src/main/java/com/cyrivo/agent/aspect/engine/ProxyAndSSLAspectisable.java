/*
 * Declares three void operations, each receiving an O client and a B builder.
 */
package com.cyrivo.agent.aspect.engine;

public interface ProxyAndSSLAspectisable<O,B>  {
    public void extractOriginalProxy(O client, B builder);

    public void addProxy(O client, B builder);

    public void initSSLContext(O client, B builder);
}
