/*
 * At call sites of `setRequestMethod`, this aspect captures and clears a connection's own
 * JDK-internal proxy, installs a JVM-wide `ProxySelector` that points at the agent proxy, and adds
 * headers through the engine's `doHeader`. After `getInputStream` calls made from outside this
 * aspect package, the connection is handed to `processResponse`. The base engine drives the
 * overridden hooks to write headers and read responses. Every advice runs only once
 * `Utils.isContextNameInit()` is true.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.engine.AbstractEngineHeadersAndResponses;
import com.cyrivo.agent.aspect.engine.SimpleResponse;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

import sun.net.ApplicationProxy;
import sun.net.www.protocol.https.DelegateHttpsURLConnection;
import sun.net.www.protocol.https.HttpsURLConnectionImpl;

/**
 * This Aspect is applicated before setRequestMethod and after getInputStream of HttpUrlConnection
 * 
 * @see sun.net.www.protocol.http.HttpURLConnection
 * 
 *
 */
@Aspect
public class HttpURLConnectionAspect extends AbstractEngineHeadersAndResponses<HttpURLConnection,HttpURLConnection>{

	private static final Logger LOG= Logger.getLogger(HttpURLConnectionAspect.class.getName());
	
	/**
	 * Set just before `doHeader` and read by `fillCustumHeaders`; AspectJ aspects are singletons
	 * by default, so this field is shared across all intercepted connections.
	 */
	private String classInterceptor;

	@SuppressWarnings("unused")
	@Pointcut("call( * java.net.HttpURLConnection+.setRequestMethod(..))" )
	public void setRequestMethodInterceptor(){}

	@SuppressWarnings("unused")
	@Pointcut("call( * javax.net.ssl.HttpsURLConnection+.setRequestMethod(..))" )
	public void setRequestMethodHttpsInterceptor(){
	}


	@SuppressWarnings("unused")
	@Pointcut("call( * java.net.HttpURLConnection+.getResponseCode(..))" )
	public void getResponseCodeInterceptor(){
	}

	@SuppressWarnings("unused")
	@Pointcut("call( * java.net.URLConnection+.getInputStream(..))" )
	public void getInputStreamInterceptor(){
	}

	@SuppressWarnings("unused")
	@Pointcut("setRequestMethodInterceptor()")
	public void isHttpURLConnection(){}

	@SuppressWarnings("unused")
	@Pointcut("setRequestMethodHttpsInterceptor()")
	public void isHttps(){}

	/**
	 * Call sites whose static receiver type is `HttpsURLConnection` go to `beforeHttps`; an HTTPS
	 * object reached through an `HttpURLConnection` reference still lands here, hence the runtime
	 * check below.
	 */
	@Before ( "isHttpURLConnection() && !isHttps()")
	public void before(JoinPoint jp){

		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "before"));
		if (Utils.isContextNameInit()){
			HttpURLConnection hc= (HttpURLConnection) jp.getTarget();

			if (jp.getTarget() instanceof HttpsURLConnection){
				// This cast assumes the JDK's built-in HTTPS implementation class.
				extractOriginalProxyHttps((HttpsURLConnectionImpl) hc);
			}else{
				extractOriginalProxy(hc);
			}

			// Installs a new default selector on every intercepted call.
			addProxy();

			// Both fields must be set before `doHeader`, because `fillCustumHeaders` reads them
			// while headers are written.
			classInterceptor=jp.getSignature().toString();
			clientName="HTTPURLCONNECTION";
			doHeader(hc);
		}



	}

	@Before ( "isHttps() ")
	public void beforeHttps(JoinPoint jp){
		if (Utils.isContextNameInit()) {
			LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "beforeHttps"));
			HttpsURLConnectionImpl hc = (HttpsURLConnectionImpl) jp.getTarget();

			extractOriginalProxyHttps(hc);
			addProxy();

			classInterceptor = jp.getSignature().toString();
			clientName = "HTTPURLCONNECTION";
			doHeader(hc);
		}
	}

	/**
	 * Processes the response once getInputStream has been called on the connection.
	 */
	@After("getInputStreamInterceptor() && !within(com.cyrivo.agent.aspect.* )")
	public void after(JoinPoint jp){
		if (Utils.isContextNameInit()) {
			LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "after"));
			// The target may be a non-HTTP `URLConnection`, such as a file connection; only HTTP
			// connections are processed.
			if (jp.getTarget() instanceof HttpURLConnection) {
				processResponse((HttpURLConnection) jp.getTarget());
			}
		}
	}
	
	
	@Override
	public void fillHeaders(HttpURLConnection hc, String k, String v) {
		hc.setRequestProperty(k, v);
	}


	@Override
	public void fillCustumHeaders(HttpURLConnection hc) {
			// Tags the request with the signature of the intercepted call and the client name.
			hc.setRequestProperty("X-YAGO-CLASS-INTERCEPTOR",classInterceptor);
			hc.setRequestProperty("X-YAGO-CLIENT-INTERCEPTOR",clientName);
	}

	@Override
	public List<String> forbiddenProcessAfterClients() {
		return Arrays.asList("RESTTEMPLATE", "RESTASSURED") ;
	}
	
	
	@Override
	public Map<String, String> getResponseHeaders(HttpURLConnection response, String k) {
		// Keeps only headers whose name starts with prefix `k`, taking each header's first value;
		// for example, `X-YAGO-ID: [a, b]` with prefix "X-YAGO" yields `X-YAGO-ID=a`. The null
		// key, which `HttpURLConnection` uses for the status line, is skipped.
		Map<String, String> headers= new HashMap<>();
		if (response.getHeaderFields().size() > 0) {
			for (Map.Entry<String, List<String>> entry: response.getHeaderFields().entrySet()){
				if (entry.getKey() != null && entry.getKey().startsWith(k)){
					headers.put(entry.getKey(), entry.getValue().get(0));
				}
			}
		}
		return headers;
	}
	
	
	@Override
	public SimpleResponse getSimpleResponse(HttpURLConnection response) {
		SimpleResponse simpleResponse=null;
		try {
			// `getResponseCode` can throw `IOException`; in that case the stack trace is printed
			// and null is returned.
			simpleResponse = new SimpleResponse(response.getResponseCode(), response.getResponseMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return simpleResponse;
	}


    /**
     * Reads the private `instProxy` field declared on the connection's exact runtime class and
     * records its host, port and type (for example "HTTP", 8080). It then nulls the field so the
     * connection no longer carries its own per-connection proxy. A `DIRECT` proxy has no address
     * and is skipped; any reflection failure is only logged.
     */
    public void extractOriginalProxy(HttpURLConnection hc) {
       try {
		   Field proxyField = hc.getClass().getDeclaredField("instProxy");
		   proxyField.setAccessible(true);
		   ApplicationProxy applicationProxy = (ApplicationProxy) proxyField.get(hc);
		   if (applicationProxy != null && applicationProxy.address() != null) {
			   String schema = applicationProxy.type().name();
			   int port = ((InetSocketAddress) applicationProxy.address()).getPort();
			   String hostname = ((InetSocketAddress) applicationProxy.address()).getHostName();
			   Utils.fillProxyOrigin(hostname, String.valueOf(port), schema);
			   proxyField.set(hc, null);
		   }
	   }catch (Exception e){
		   LOG.severe("Failed to extract original Proxy "+e.getMessage());
	   }
    }
    
    public void extractOriginalProxyHttps(HttpsURLConnectionImpl hc) {
       try {
	   Field delegate = hc.getClass().getDeclaredField("delegate");
	   delegate.setAccessible(true);
           DelegateHttpsURLConnection delegateHttpsURLConnection= (DelegateHttpsURLConnection) delegate.get(hc);
           // `DelegateHttpsURLConnection` does not declare `instProxy` itself; the field sits two
           // superclasses up, in the JDK's HTTP connection class.
           Field proxyField = delegateHttpsURLConnection.getClass().getSuperclass().getSuperclass().getDeclaredField("instProxy");
           proxyField.setAccessible(true); 
           ApplicationProxy applicationProxy = (ApplicationProxy) proxyField.get(delegateHttpsURLConnection);

           if (applicationProxy != null && applicationProxy.address() != null) {
	    	       String schema= applicationProxy.type().name();
		       int port=((InetSocketAddress) applicationProxy.address()).getPort();
		       String hostname=((InetSocketAddress) applicationProxy.address()).getHostName();
		       Utils.fillProxyOrigin(hostname,String.valueOf(port),schema);
		       proxyField.set(delegateHttpsURLConnection,null);
	   	   }
       	}catch (Exception e) {
	   LOG.severe("Failed to extract original Proxy "+e.getMessage());
    }
}

    
    /**
     * Replaces the JVM-wide default selector, so every URI in the process is sent through the
     * agent proxy. The configuration is read again on each `select`, so later changes take effect.
     * A failed connection is logged and rethrown as `RuntimeException`.
     */
    public void addProxy(){
    	ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(GlobalProperties.getInstance().getAgentConfiguration().getProxyHost(), GlobalProperties.getInstance().getAgentConfiguration().getProxyPort())));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				LOG.severe("Failed Proxy connection "+ioe.getMessage());
				throw  new RuntimeException("Failed Proxy connection "+ioe.getMessage());
			}
		});
    }


}
