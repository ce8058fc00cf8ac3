/*
 * Before an OkHttpClient is built from a builder, sends that builder's traffic through the agent's
 * proxy and adds a RequestRetrofitInterceptor, but only while an agent configuration is loaded.
 * Any proxy the application had set on the builder is read by reflection and passed to
 * Utils.fillProxyOrigin before it is replaced. A builder that already holds the interceptor is
 * skipped, so an agent proxy is never recorded as an application origin.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.interceptors.RequestRetrofitInterceptor;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class OkHttpClientAspect {

	private static final Logger LOG = Logger.getLogger(OkHttpClientAspect.class.getName());

	/**
	 * Point cut on the constructor that every OkHttpClient goes through: Builder.build() and new OkHttpClient() (Retrofit's default)
	 */
	@SuppressWarnings("unused")
	@Pointcut("execution(okhttp3.OkHttpClient.new(okhttp3.OkHttpClient.Builder))")
	public void okHttpClientInterceptor() {
	}

	@Before("okHttpClientInterceptor() && args(builder)")
	public void before(JoinPoint joinPoint, OkHttpClient.Builder builder) {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "before"));
		AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
		// a builder taken from a client that has it already (newBuilder()) is left as it is
		if (agentConfiguration != null && builder.interceptors().stream().noneMatch(RequestRetrofitInterceptor.class::isInstance)) {
			try {
				// "proxy" is the builder's private field; if it is missing or unreadable the error
				// is only logged and the agent proxy is still set below.
				Field proxyField = builder.getClass().getDeclaredField("proxy");
				proxyField.setAccessible(true);
				Proxy proxy = (Proxy) proxyField.get(builder);
				// Proxy.NO_PROXY has a null address, so a direct setting, like no setting at all,
				// leaves the origin unrecorded.
				if (proxy != null && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					Utils.fillProxyOrigin(address.getHostName(), String.valueOf(address.getPort()), proxy.type().name());
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				LOG.severe("error for getting proxy's configuration : " + e.getMessage());
			}

			// Replaces the application's proxy with the configured host and port; the port is an
			// Integer unboxed here, so it must be set.
			builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(agentConfiguration.getProxyHost(), agentConfiguration.getProxyPort())));
			// The interceptor receives the text of the constructor join point's signature.
			builder.addInterceptor(new RequestRetrofitInterceptor(joinPoint.getSignature().toString()));
		}
	}
}
