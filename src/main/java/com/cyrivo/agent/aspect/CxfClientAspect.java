/*
 * Around each `JaxWsClientProxy.invoke`, this aspect points the CXF client's `HTTPConduit` at the
 * agent proxy and installs the agent's trust manager, then lets the call proceed. The existing
 * conduit proxy is recorded first. Setup errors are logged and never stop the service call.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.util.logging.Logger;

import javax.net.ssl.TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.jaxws.JaxWsClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This Aspect is applicated around the Methode Invoke of Jaxws service proxy
 * 
 * @see org.apache.cxf.jaxws.JaxWsClientProxy
 * 
 *
 */
@Aspect
public class CxfClientAspect {
	
	private static final Logger LOG= Logger.getLogger(CxfClientAspect.class.getName());
	
	
	@SuppressWarnings("unused")
	@Pointcut("execution (* org.apache.cxf.jaxws.JaxWsClientProxy.invoke(..))" )
	public void isJaxWsClientProxy(){}
	
	@Around ( "isJaxWsClientProxy()")
	public Object around(ProceedingJoinPoint jp) throws Throwable{
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "around"));
		try {
			AgentConfiguration agentConfiguration= GlobalProperties.getInstance().getAgentConfiguration();
			JaxWsClientProxy jaxWsClientProxy= (JaxWsClientProxy) jp.getTarget();
			if (agentConfiguration != null) {
				Client client = jaxWsClientProxy.getClient();
				// Assumes an HTTP conduit; any other conduit type fails this cast and falls to the
				// catch below.
				HTTPConduit http = (HTTPConduit) client.getConduit();


			    // Must run before the proxy settings below, or it would record the agent's own
			    // proxy instead of the application's.
			    extractOrigineProxy(http);

				http.getClient().setProxyServer(agentConfiguration.getProxyHost());
				http.getClient().setProxyServerPort(agentConfiguration.getProxyPort());

			     // A fresh `TLSClientParameters` replaces whatever TLS settings the conduit had;
			     // only the trust manager is set on it.
			     TLSClientParameters tlsParams= new TLSClientParameters();
			    TrustManager trustManager= agentConfiguration.getTrustManager();
				TrustManager[] tm= new TrustManager[1];
				tm[0] =trustManager;
				tlsParams.setTrustManagers(tm);

				http.setTlsClientParameters(tlsParams);
			}
		}catch (Exception e) {
			LOG.severe("CxfClientAspect error "+e.getMessage());

		}
		// Called outside the try block, so exceptions from the real service call reach the caller
		// unchanged.
		return jp.proceed();
		
	}

	/**
	 * Records the existing proxy only when both host and port are set; the type is recorded by its
	 * JAX-B value.
	 */
	private void extractOrigineProxy(HTTPConduit http) {
		if (http.getClient().getProxyServer() != null && http.getClient().getProxyServerPort() != null ) {
			Utils.fillProxyOrigin(http.getClient().getProxyServer(),
					String.valueOf(http.getClient().getProxyServerPort()), http.getClient().getProxyServerType().value());
		}
	}
}
