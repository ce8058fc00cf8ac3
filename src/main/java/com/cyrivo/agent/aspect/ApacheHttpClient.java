/*
 * Before any `build` method under `org.apache.http.impl.client` runs, this aspect rewires the
 * target `HttpClientBuilder` to use the agent's configured proxy and SSL context. It also adds an
 * `ApacheHttpRequestInterceptor` as both the first request interceptor and the first response
 * interceptor. Any proxy the application had already set on the builder is recorded through
 * `Utils.fillProxyOrigin` before it is replaced. Nothing happens when `GlobalProperties` holds no
 * agent configuration. A separate advice turns exceptions thrown by `PlainConnectionSocketFactory`
 * methods into `RuntimeException`.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.interceptors.ApacheHttpRequestInterceptor;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ApacheHttpClient {

	private static final Logger LOG= Logger.getLogger(ApacheHttpClient.class.getName());
	
	private final String client="ApacheHttpClient";

	/**
	 * Point cut on the build method of the Apache HttpClient builders
	 */
	@SuppressWarnings("unused")
	@Pointcut("execution( * org.apache.http.impl.client..build(..))" )
	public void apacheBuilderInterceptor() {
	}
	
	/**
	 * Alias of `apacheBuilderInterceptor`; the `before` advice binds to this name.
	 */
	@SuppressWarnings("unused")
	@Pointcut( "apacheBuilderInterceptor()")
	public void isApacheClient(){}
	

	@Pointcut( "execution ( * org.apache.http.conn.socket.PlainConnectionSocketFactory+.*(..)) ")
    public void plainConnectionSocketFactoryInterceptor(){}


	@Before("isApacheClient() ")
	public void before(JoinPoint joinPoint){
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "before"));
		AgentConfiguration agentConfiguration =GlobalProperties.getInstance().getAgentConfiguration();
		if (agentConfiguration != null){
				HttpClientBuilder hcb=(HttpClientBuilder) joinPoint.getTarget();
				try {
					// The application's own proxy is read from the builder's private `proxy` field
					// by reflection, before the agent overwrites it.
					Field proxyField = HttpClientBuilder.class.getDeclaredField("proxy");
					proxyField.setAccessible(true);
					HttpHost proxy= (HttpHost) proxyField.get(hcb);
					// Only a proxy with a non-empty host is recorded; the port is passed as text,
					// so a proxy on port 3128 is recorded as "3128".
					if (proxy != null && !proxy.getHostName().isEmpty() ) {


						Utils.fillProxyOrigin(proxy.getHostName(),
								String.valueOf(proxy.getPort()), proxy.getSchemeName());
					}

					// The agent proxy replaces the builder's proxy whether or not one was set
					// before.
					proxy = new HttpHost(agentConfiguration.getProxyHost(), agentConfiguration.getProxyPort());
					hcb.setProxy(proxy);
					hcb.setSSLContext(agentConfiguration.getSslContext());

				} catch (NoSuchFieldException | IllegalAccessException e) {
					LOG.severe("error for getting proxy's configuration : "+e.getMessage());
				}

			// The same interceptor class is registered twice as two separate instances; the cast
			// picks the request overload here and the response overload on the next line.
			hcb.addInterceptorFirst((HttpRequestInterceptor) new ApacheHttpRequestInterceptor(joinPoint.getSignature().toString()));
			hcb.addInterceptorFirst((HttpResponseInterceptor) new ApacheHttpRequestInterceptor(joinPoint.getSignature().toString()));
		}


	}

	/**
	 * Any failure in the socket factory is rethrown unchecked with only its message; the original
	 * exception is not attached as the cause.
	 */
	@AfterThrowing(value = "plainConnectionSocketFactoryInterceptor()", throwing = "throwable", argNames = "jp, throwable")
	public void doAfterThrowing(JoinPoint jp, Throwable throwable) throws Throwable {
		LOG.severe("Failed Proxy connection "+throwable.getMessage());
		throw  new RuntimeException("Failed Proxy connection "+throwable.getMessage());
	}

}
