/*
 * Around every call to a method on a `javax.xml.ws.Service` subtype, this aspect lets the call run
 * and, when the result is a `BindingProvider` port, configures that port. It sets the agent's SSL
 * socket factory under two transport property keys and appends a `JaxwsSoapHandler` to the
 * binding's handler chain. It also installs a JVM-wide `ProxySelector`. The handler adds engine
 * headers to outbound messages and processes the response in `close`.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This Aspect is applicated around the Methode calls of a Service jaxws, such as getPort
 * 
 *
 */
@Aspect
public class JaxwsClientAspect {
	
	private static final Logger LOG= Logger.getLogger(JaxwsClientAspect.class.getName());

	/**
	 * Matches every `Service` method, not just `getPort`; results that are not ports are returned
	 * untouched further down.
	 */
	@SuppressWarnings("unused")
	@Pointcut("call ( * javax.xml.ws.Service+.*(..))")
	public void isJaxwsGetPort(){}

	@Around("isJaxwsGetPort()")
	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "around"));
		final Object target = pjp.getTarget();
		final AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
		// The target is null for static calls such as `Service.create`, and those proceed
		// unchanged.
		if (agentConfiguration != null && (target != null && target instanceof Service)) {
			final Object proceed = pjp.proceed();
			if (!(proceed instanceof BindingProvider)) {
				return proceed;
			}
			BindingProvider bindingProvider = (BindingProvider) proceed;
			extactOriginalProxy(bindingProvider );
			injectYagoSSLContext(bindingProvider ,agentConfiguration);
			final Binding binding = bindingProvider.getBinding();
			// JAX-WS returns a copy of the handler chain, so the modified list only takes effect
			// through `setHandlerChain`.
			List<Handler> handlerChain = binding.getHandlerChain();
			handlerChain.add(new JaxwsSoapHandler());
			binding.setHandlerChain(handlerChain);
                        // Replaces the JVM-wide default selector each time a port is produced.
                        injectYagoProxy();
            		return proceed;
		} else {
			return pjp.proceed();
		}
	}

	private void injectYagoSSLContext(BindingProvider bindingProvider, AgentConfiguration agentConfiguration) {
		// The same factory is stored under the JDK-bundled key and under the standalone JAX-WS
		// key, so whichever runtime is present finds it.
		bindingProvider.getRequestContext().put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory",agentConfiguration.getSslContext().getSocketFactory());
		bindingProvider.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory",agentConfiguration.getSslContext().getSocketFactory());
	}

	private void extactOriginalProxy(BindingProvider bindingProvider) {
		ProxySelector aDefault = ProxySelector.getDefault();
		System.out.println(aDefault);
	}

	/**
	 * Serves as both the SOAP handler and the header engine: requests are written into the HTTP
	 * header map, and responses are read from the `MessageContext`.
	 */
	public class JaxwsSoapHandler extends AbstractEngineHeadersAndResponses<Map<String, List<String>>, MessageContext> implements SOAPHandler<SOAPMessageContext> {

		@Override
		public Set<QName> getHeaders() {
			// Returning null claims no SOAP header blocks as understood.
			return null;
		}
		
		@Override
        public boolean handleMessage(SOAPMessageContext context) {
        	Boolean outbound = (Boolean) context.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
            // Only outbound requests get headers; inbound messages pass through unchanged.
            if (outbound) {
            		this.clientName = "SOAP_JAXWS";
            		// The existing HTTP header map is reused, or a new one is created, and then
            		// stored back so the transport sends the added headers.
            		Map<String, List<String>> headers = (Map<String, List<String>>) context.get(MessageContext.HTTP_REQUEST_HEADERS);
            		if (headers == null) {
            			headers = new HashMap<>();
					}
            		this.doHeader(headers);
            		context.put(MessageContext.HTTP_REQUEST_HEADERS, headers);
            	}
            return true;
        }

		@Override
		public boolean handleFault(SOAPMessageContext context) {
			// Returning false stops any further handlers from processing the fault message.
			return false;
		}

		@Override
		public void close(MessageContext context) {
			// JAX-WS calls `close` once at the end of each exchange, for normal replies and faults
			// alike, so response processing happens here.
			this.processResponse(context);
		}

		@Override
		public void fillHeaders(Map<String, List<String>> client, String k, String v) {
			  // `singletonList` replaces any values the header already had.
			  client.put(k,Collections.singletonList(v));
		}

		@Override
		public void fillCustumHeaders(Map<String, List<String>> client) {

		}

		@Override
		public List<String> forbiddenProcessAfterClients() {
			return null;
		}

		@Override
		public Map<String, String> getResponseHeaders(MessageContext response, String k) {
			final Map<String, String> headers = new HashMap<>();
			// Same prefix filter as the `HttpURLConnection` engine: only headers starting with `k`
			// are kept, and only their first value.
			Map<String,List<String>> responses=(Map<String,List<String>>)response.get(MessageContext.HTTP_RESPONSE_HEADERS);
			for ( Map.Entry<String,List<String>> entry : responses.entrySet()){
				if (entry.getKey() != null && entry.getKey().startsWith(k)){
					headers.put(entry.getKey(), entry.getValue().get(0));
				}
			}
			return headers;
		}

		@Override
		public SimpleResponse getSimpleResponse(MessageContext response) {
			int codeRetour= (int) response.get(MessageContext.HTTP_RESPONSE_CODE);
			// The message is "OK" only for status 200; any other code becomes its own text, so 404
			// yields "404".
			return new SimpleResponse(codeRetour, codeRetour==200?"OK":String.valueOf(codeRetour));
		}
	}

        /**
         * Same JVM-wide selector as in `HttpURLConnectionAspect`: every URI goes through the agent
         * proxy, and a connection failure is rethrown as `RuntimeException`.
         */
        private void injectYagoProxy() {
          ProxySelector.setDefault(new ProxySelector() {
			 @Override
			 public List<Proxy> select(URI uri) {
			 	return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(GlobalProperties.getInstance().getAgentConfiguration().getProxyHost(), GlobalProperties.getInstance().getAgentConfiguration().getProxyPort()))) ;
			 }

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				LOG.severe("Failed Proxy connection "+ioe.getMessage());
				throw  new RuntimeException("Failed Proxy connection "+ioe.getMessage());
			}
		});
    }

}
