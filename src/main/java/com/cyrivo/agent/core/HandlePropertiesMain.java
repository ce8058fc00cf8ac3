/*
 * Reads a properties file once at construction and copies a fixed set of keys into the shared
 * SystemProperties entries, which every later bootstrap step reads instead of the file. The
 * repository name drives the namespace lookup, which uses its SHA-256 hash. The OAuth keys yield
 * an optional security configuration, and the debug proxy keys decide whether the agent
 * configuration is built locally or fetched from the repository. initSSLContext builds a trust
 * store from the JVM's roots plus two embedded certificates, makes it the JVM default and hands
 * its trust manager to the agent configuration held in GlobalProperties, so that configuration
 * must already be stored there. injectProxy replaces the JVM-wide proxy selector.
 */
package com.cyrivo.agent.core;

import com.cyrivo.agent.core.processor.AgentInformationProcessor;
import com.cyrivo.agent.repository.RepositoryImpl;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.repository.model.AgentInfo;
import com.cyrivo.agent.repository.model.Namespace;
import com.cyrivo.agent.repository.model.SecurityConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.SystemProperties;
import com.cyrivo.agent.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("checkstyle:LineLength")
public class HandlePropertiesMain implements BootstrapInitializer {

	private static final Logger LOG = Logger.getLogger(HandlePropertiesMain.class.getName());
	
	/**
	 * PEM text of a CA certificate, parsed in initSSLContext and added to the trust store under a
	 * fixed alias.
	 */
	private static final String CA = "-----BEGIN CERTIFICATE-----\n" + 
	"MIIFlDCCA3wCCQDz1XveemOV1TANBgkqhkiG9w0BAQsFADCBizELMAkGA1UEBhMC\n" + 
	"RlIxDjAMBgNVBAgMBVBhcmlzMQ4wDAYDVQQHDAVQYXJpczENMAsGA1UECgwEWWFn\n" + 
	"bzENMAsGA1UECwwEWWFnbzEVMBMGA1UEAwwMWWFnbyBSb290IENBMScwJQYJKoZI\n" + 
	"hvcNAQkBFhhjb250YWN0QHByb2plY3QteWFnby5jb20wHhcNMjIxMDA4MTQzMTU3\n" + 
	"WhcNMjUwNzI4MTQzMTU3WjCBizELMAkGA1UEBhMCRlIxDjAMBgNVBAgMBVBhcmlz\n" + 
	"MQ4wDAYDVQQHDAVQYXJpczENMAsGA1UECgwEWWFnbzENMAsGA1UECwwEWWFnbzEV\n" + 
	"MBMGA1UEAwwMWWFnbyBSb290IENBMScwJQYJKoZIhvcNAQkBFhhjb250YWN0QHBy\n" + 
	"b2plY3QteWFnby5jb20wggIiMA0GCSqGSIb3DQEBAQUAA4ICDwAwggIKAoICAQDP\n" + 
	"OWNOPSGN6sKCUrg7IxOqzZsFMYumgCg6BYa77BB4RXZ5cwMRS2PkyVuYcQyQ5BlP\n" + 
	"eIH4a89G0ci/YHyUWIkx7NizWzBQQgjH1Iexx8gKO8XpELgUKMnUEO3wcQvbEOwb\n" + 
	"zmNfsX/9jbNsyH6T3c1cTSvW5IRrWIvcrSHLDH59uRyAPpWvOzZWS5xtLEFi8sf/\n" + 
	"cF2mjpHjhRX1XEy9sC34r6ff1ad4zNuefXmkGbqmOchUX4Uo/ksOC15ZmmUdGFj9\n" + 
	"Dw6g8rQt55fSpldjriA5WyKX1jkPrTfHeMblzndp4h9X+38TGP7MtwOkYmQv/KfU\n" + 
	"PzqVGe8ETo6tg+vKpOlbQOZRNB1xWcbgJRh068uhH8WIcZbUyvN4HGBabeVcof0o\n" + 
	"JOxKJ1AVPMsWbFxz8jVe0ZOvIIBTNZgNLtgNzAtChtwUx0CFb7jpo2ZY0CrVs1Mz\n" + 
	"PEgkkXzaj1JaiCIu2vmMAesW7z56sPo9JXycKOGd7DrQyk2pVlcKzTKDzMu3G+OV\n" + 
	"3uJkMp++kZ5UQ9IbiYcCjEujqQGKpfjmGoLquiY1IM4TfCRWWiSgjcmkvU3koyq2\n" + 
	"IUM6SbAXy338NArq7HT0rN2nOYn6qk7mWkssTSFtDIqb0CE5zTINfFVUdIifLvN1\n" + 
	"W3ytWWlt32n125HzGWmbdC0kd+JjezR0sw4Z11tSYQIDAQABMA0GCSqGSIb3DQEB\n" + 
	"CwUAA4ICAQAnO9EBnJNZeUbdcgkf8X/WaqLylTPzp0SgvUBtIrAQ9oFLyvh3hFgu\n" + 
	"mQqgUS1hGUdRr3+9eIX38Eym7sS6PNkw7/9Z0S6Ctm8x9JJNv2wbPyK30+z+0jrY\n" + 
	"7OMzTpJPIXOzd1moT6twOMw2w8ZdlONZ0LD+I8bMSjmuQq2KJcS4OXzYf+EgsryX\n" + 
	"Acs4Sa/0U3+UMxB7nHZhU0BOHX4saK1Z0rg8a8273AGB0dq0Psa2ByX3zMDVF+bO\n" + 
	"KkqB4vaHrPzyRpSTeJc3ks4zuXpqiuTeg/qZ+a0dqnaFcxUn7iTb/LnRay2QfZ/O\n" + 
	"InycRaBlxF/fYNV0lno2lc6/AcbrEN7Mo44WdEgMz/EE3G+jHSm5lhfH2+zwCSs3\n" + 
	"PM8t+4vPKW406KWK8zTykK/tVg1vZeI3lZjWFip5+RpXWdZUt77xZKGeicIpWqz8\n" + 
	"JnKDVQHoIczruV1vIy2+B2wiEw68IVpW1fhke6pFy0rHWsGQeh931wXBaSG4gFzn\n" + 
	"sg6qcyiD6cIsdVrD1e1fNdfWNqZB7h6eZE48yz1bs7b0iHPPi8yMZFueMQsiSn/9\n" + 
	"JZodOtQj+bshzjgG7EVlwmRqI1S0vODLV0bX1YZWjYYD0IA8h2x/hOkMaG3yjnMu\n" + 
	"tYuBYqRWazEXFjh+i6CNXZZj06y8DxWUFm13RV69Z8ppIxpt65M8kw==\n" + 
	"-----END CERTIFICATE-----";
	
	/**
	 * Second PEM certificate, parsed the same way and stored under its own alias so it does not
	 * overwrite the first.
	 */
	private static final String LET_ENCRYPT_CA = "-----BEGIN CERTIFICATE-----\n" + 
			"MIIFYDCCBEigAwIBAgIQQAF3ITfU6UK47naqPGQKtzANBgkqhkiG9w0BAQsFADA/\n" + 
			"MSQwIgYDVQQKExtEaWdpdGFsIFNpZ25hdHVyZSBUcnVzdCBDby4xFzAVBgNVBAMT\n" + 
			"DkRTVCBSb290IENBIFgzMB4XDTIxMDEyMDE5MTQwM1oXDTI0MDkzMDE4MTQwM1ow\n" + 
			"TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" + 
			"cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwggIiMA0GCSqGSIb3DQEB\n" + 
			"AQUAA4ICDwAwggIKAoICAQCt6CRz9BQ385ueK1coHIe+3LffOJCMbjzmV6B493XC\n" + 
			"ov71am72AE8o295ohmxEk7axY/0UEmu/H9LqMZshftEzPLpI9d1537O4/xLxIZpL\n" + 
			"wYqGcWlKZmZsj348cL+tKSIG8+TA5oCu4kuPt5l+lAOf00eXfJlII1PoOK5PCm+D\n" + 
			"LtFJV4yAdLbaL9A4jXsDcCEbdfIwPPqPrt3aY6vrFk/CjhFLfs8L6P+1dy70sntK\n" + 
			"4EwSJQxwjQMpoOFTJOwT2e4ZvxCzSow/iaNhUd6shweU9GNx7C7ib1uYgeGJXDR5\n" + 
			"bHbvO5BieebbpJovJsXQEOEO3tkQjhb7t/eo98flAgeYjzYIlefiN5YNNnWe+w5y\n" + 
			"sR2bvAP5SQXYgd0FtCrWQemsAXaVCg/Y39W9Eh81LygXbNKYwagJZHduRze6zqxZ\n" + 
			"Xmidf3LWicUGQSk+WT7dJvUkyRGnWqNMQB9GoZm1pzpRboY7nn1ypxIFeFntPlF4\n" + 
			"FQsDj43QLwWyPntKHEtzBRL8xurgUBN8Q5N0s8p0544fAQjQMNRbcTa0B7rBMDBc\n" + 
			"SLeCO5imfWCKoqMpgsy6vYMEG6KDA0Gh1gXxG8K28Kh8hjtGqEgqiNx2mna/H2ql\n" + 
			"PRmP6zjzZN7IKw0KKP/32+IVQtQi0Cdd4Xn+GOdwiK1O5tmLOsbdJ1Fu/7xk9TND\n" + 
			"TwIDAQABo4IBRjCCAUIwDwYDVR0TAQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAQYw\n" + 
			"SwYIKwYBBQUHAQEEPzA9MDsGCCsGAQUFBzAChi9odHRwOi8vYXBwcy5pZGVudHJ1\n" + 
			"c3QuY29tL3Jvb3RzL2RzdHJvb3RjYXgzLnA3YzAfBgNVHSMEGDAWgBTEp7Gkeyxx\n" + 
			"+tvhS5B1/8QVYIWJEDBUBgNVHSAETTBLMAgGBmeBDAECATA/BgsrBgEEAYLfEwEB\n" + 
			"ATAwMC4GCCsGAQUFBwIBFiJodHRwOi8vY3BzLnJvb3QteDEubGV0c2VuY3J5cHQu\n" + 
			"b3JnMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHA6Ly9jcmwuaWRlbnRydXN0LmNvbS9E\n" + 
			"U1RST09UQ0FYM0NSTC5jcmwwHQYDVR0OBBYEFHm0WeZ7tuXkAXOACIjIGlj26Ztu\n" + 
			"MA0GCSqGSIb3DQEBCwUAA4IBAQAKcwBslm7/DlLQrt2M51oGrS+o44+/yQoDFVDC\n" + 
			"5WxCu2+b9LRPwkSICHXM6webFGJueN7sJ7o5XPWioW5WlHAQU7G75K/QosMrAdSW\n" + 
			"9MUgNTP52GE24HGNtLi1qoJFlcDyqSMo59ahy2cI2qBDLKobkx/J3vWraV0T9VuG\n" + 
			"WCLKTVXkcGdtwlfFRjlBz4pYg1htmf5X6DYO8A4jqv2Il9DjXA6USbW1FzXSLr9O\n" + 
			"he8Y4IWS6wY7bCkjCWDcRQJMEhg76fsO3txE+FiYruq9RUWhiF1myv4Q6W+CyBFC\n" + 
			"Dfvp7OOGAN6dEOM4+qR9sdjoSYKEBpsr6GtPAQw4dy753ec5\n" + 
			"-----END CERTIFICATE-----";

	/**
	 * Any IOException, such as a missing or unreadable file, is logged with the path and rethrown
	 * as an unchecked exception without the original cause, so construction fails and no values
	 * are set.
	 */
	public HandlePropertiesMain(String path) {
		try (FileInputStream file = new FileInputStream(path)) {
			Properties mainProperties = new Properties();
			mainProperties.load(file);
			setSystemProperties(mainProperties);

		} catch (IOException e) {
			LOG.severe("Configuration file loading failed to load " + path);
			throw new RuntimeException("Configuration file loading failed");
		}
	}

	/**
	 * Copies fourteen keys, each by the name its SystemProperties entry reports. A key absent from
	 * the file makes getProperty return null, so that entry is set to null rather than left
	 * unchanged.
	 */
	private void setSystemProperties(Properties mainProperties) {
		SystemProperties.PROXY_HOST_HTTP_APP.setValue(mainProperties.getProperty(SystemProperties.PROXY_HOST_HTTP_APP.getName()));
		SystemProperties.PROXY_PORT_HTTP_APP.setValue(mainProperties.getProperty(SystemProperties.PROXY_PORT_HTTP_APP.getName()));
		SystemProperties.PROXY_HOST_HTTPS_APP.setValue(mainProperties.getProperty(SystemProperties.PROXY_HOST_HTTPS_APP.getName()));
		SystemProperties.PROXY_PORT_HTTPS_APP.setValue(mainProperties.getProperty(SystemProperties.PROXY_PORT_HTTPS_APP.getName()));
		SystemProperties.HOST_API.setValue(mainProperties.getProperty(SystemProperties.HOST_API.getName()));
		SystemProperties.PORT_API.setValue(mainProperties.getProperty(SystemProperties.PORT_API.getName()));
		SystemProperties.ENABLE_JDBC_MOCK.setValue(mainProperties.getProperty(SystemProperties.ENABLE_JDBC_MOCK.getName()));
		SystemProperties.REPO_NAME.setValue(mainProperties.getProperty(SystemProperties.REPO_NAME.getName()));
		SystemProperties.DEBUG_PROXY_HOST_CYRIVO.setValue(mainProperties.getProperty(SystemProperties.DEBUG_PROXY_HOST_CYRIVO.getName()));
		SystemProperties.DEBUG_PROXY_PORT_CYRIVO.setValue(mainProperties.getProperty(SystemProperties.DEBUG_PROXY_PORT_CYRIVO.getName()));
		SystemProperties.DEBUG_PROXY_PROTOCOLE_CYRIVO.setValue(mainProperties.getProperty(SystemProperties.DEBUG_PROXY_PROTOCOLE_CYRIVO.getName()));
		SystemProperties.SECURITY_OAUTH2.setValue(mainProperties.getProperty(SystemProperties.SECURITY_OAUTH2.getName()));
		SystemProperties.SECURITY_CLIENT_ID.setValue(mainProperties.getProperty(SystemProperties.SECURITY_CLIENT_ID.getName()));
		SystemProperties.SECURITY_CLIENT_SECRET.setValue(mainProperties.getProperty(SystemProperties.SECURITY_CLIENT_SECRET.getName()));
	}

	/**
	 * Only validates here; a null or empty repository name aborts startup, since the namespace
	 * lookup depends on it.
	 */
	@Override
	public void storeJVMArguments() {
		String repositoryName = SystemProperties.REPO_NAME.getValue();
		if (repositoryName == null || repositoryName.isEmpty()) {
			throw new RuntimeException("-Drepository.name's VM argument must be specified ");
		}
	}

	@Override
	public Namespace getNamespaceId() {
		// The repository indexes namespaces by the SHA-256 hash of the repository name, not by the
		// name itself, so the lookup key is the hash.
		String ns = SystemProperties.REPO_NAME.getValue();
		String repoNameToSha256 = Utils.stringToSha256(ns);
		Namespace nameSpace = RepositoryImpl.getInstance().getNameSpace(repoNameToSha256);

		// An unknown namespace is fatal; callers never receive null from this method.
		if (nameSpace == null) {
			LOG.severe(String.format("Namespace [%s] not found", SystemProperties.REPO_NAME.getValue()));
			throw new RuntimeException(String.format("Namespace [%s] not found", SystemProperties.REPO_NAME.getValue()));
		}

		LOG.fine("NAMESPACE INFOS [name]=" + ns + " [HASH]= " + nameSpace.getHash() + " [ID]=  " + nameSpace.getId());

		return nameSpace;
	}

	@Override
	public SecurityConfiguration getSecurityConfiguration() {
		SecurityConfiguration securityConfiguration = null;

		// With no OAuth server configured the method returns null, so callers must treat a null
		// result as "no security".
		String serverOauth = SystemProperties.SECURITY_OAUTH2.getValue();
		if (serverOauth != null && !serverOauth.isEmpty()) {
			// The check fails only when both the client id and the secret are null; either one
			// alone lets construction continue, and the other is copied as null.
			if (SystemProperties.SECURITY_CLIENT_ID.getValue() == null && SystemProperties.SECURITY_CLIENT_SECRET.getValue() == null) {
				throw new RuntimeException("security.client-id and ecurity.client-secret are mandatory if you specify security.server.oauth2 key");
			}

			securityConfiguration = new SecurityConfiguration();
			securityConfiguration.setServerOauth(SystemProperties.SECURITY_OAUTH2.getValue());
			securityConfiguration.setClientId(SystemProperties.SECURITY_CLIENT_ID.getValue());
			securityConfiguration.setClientSecret(SystemProperties.SECURITY_CLIENT_SECRET.getValue());
		}

		return securityConfiguration;
	}

	@Override
	public AgentConfiguration getAgentConfiguration() {
		LOG.fine("Get Agent Configuration");
		AgentConfiguration agentConfiguration = null;
		// Si une configuration de proxy debug est fournie, l'agent est branché en debug mode

		if (SystemProperties.DEBUG_PROXY_HOST_CYRIVO.getValue() != null && !SystemProperties.DEBUG_PROXY_HOST_CYRIVO.getValue().isEmpty()
				&& SystemProperties.DEBUG_PROXY_PORT_CYRIVO.getValue() != null
				&& !SystemProperties.DEBUG_PROXY_PORT_CYRIVO.getValue().isEmpty()) {
			if (agentConfiguration == null) {
				agentConfiguration = new AgentConfiguration();
			}
			agentConfiguration.setProxyPort(Integer.parseInt(SystemProperties.DEBUG_PROXY_PORT_CYRIVO.getValue()));
			agentConfiguration.setProtocole(SystemProperties.DEBUG_PROXY_PROTOCOLE_CYRIVO.getValue());
			agentConfiguration.setProxyHost(SystemProperties.DEBUG_PROXY_HOST_CYRIVO.getValue());
		} else {
			// Sinon on va chercher l'agent Configuration via l'API
			agentConfiguration = getAgentConfigurationFromAPI();
		}
		// A null result, which can only come from the repository branch, is fatal. The message
		// reads the namespace from GlobalProperties, so the namespace must already be stored
		// there.
		if (agentConfiguration == null) {
			LOG.severe(String.format("Agent configuration for namespace %s not found", GlobalProperties.getInstance().getNamespace().getName()));
			throw new RuntimeException(String.format("Agent configuration for namespace %s not found", GlobalProperties.getInstance().getNamespace().getName()));
		}

		return agentConfiguration;
	}

	/**
	 * Public delegate to the repository singleton; it can return null, which getAgentConfiguration
	 * turns into an exception.
	 */
	public AgentConfiguration getAgentConfigurationFromAPI() {
		return RepositoryImpl.getInstance().getConfiguration();
	}

	@Override
	public SSLContext initSSLContext() {
		SSLContext sslContext = null;
		
		try {
			// Create an empty KeyStore that will hold the trusted certificates

			final char[] pwdArray = "changeit".toCharArray();

			// Loading with a null stream creates an empty key store of the platform's default
			// type, ready for certificate entries.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

			ks.load(null, pwdArray);

			// the JVM's own trusted roots, for the application's connections that the platform does not see
			TrustManagerFactory jvmTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initializing with a null KeyStore makes the factory use the JVM's default trust
			// store. Its accepted issuers are copied because a factory initialized with ks trusts
			// only what ks holds, so without this copy ordinary public endpoints would fail
			// verification.
			jvmTrust.init((KeyStore) null);
			for (X509Certificate root : ((X509TrustManager) jvmTrust.getTrustManagers()[0]).getAcceptedIssuers()) {
				// Each root is stored under its subject DN, so two roots with the same DN leave
				// only the last one in the store.
				ks.setCertificateEntry(root.getSubjectX500Principal().getName(), root);
			}

			// Load the CA Certificates
			// We use load(null, pwdArray) when we load Trusted Certificates to the store

			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			// The PEM text is plain ASCII, so getBytes yields the same bytes under any common
			// default charset, and generateCertificate parses the single certificate block.
			try (ByteArrayInputStream is = new ByteArrayInputStream(CA.getBytes())) {
				final Certificate trustedCert = cf.generateCertificate(is);
				ks.setCertificateEntry("Cyrivo", trustedCert);
			}
		
			try (ByteArrayInputStream is = new ByteArrayInputStream(LET_ENCRYPT_CA.getBytes())) {
				final Certificate trustedCert = cf.generateCertificate(is);
				ks.setCertificateEntry("LETS_ENCRYPT_ROOT", trustedCert);
			}

			final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
			final TrustManagerFactory tmf =
					TrustManagerFactory.getInstance(algorithm);

			// The resulting trust managers accept exactly the JVM roots plus the two embedded
			// certificates collected in ks.
			tmf.init(ks);
			TrustManager[] trustManagers = tmf.getTrustManagers();
			
			// Only the first X509TrustManager is kept, for components that need the trust manager
			// itself rather than an SSLContext.
			for (TrustManager tm : trustManagers) {
				if (tm instanceof X509TrustManager) {
					GlobalProperties.getInstance().getAgentConfiguration().setTrustManager((X509TrustManager) tm);
					break;
				}
			}
			sslContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is presented. The trust managers decide
			// which server chains are accepted.
			sslContext.init(null, trustManagers, new SecureRandom());

			// Installing it as default changes trust for every later default TLS connection in the
			// JVM, not only the agent's own.
			SSLContext.setDefault(sslContext);

			return sslContext;

		} catch (final Exception e) {
			// Every failure, including parsing and key store errors, becomes one unchecked
			// exception carrying the message and cause text but not the original exception as its
			// cause.
			throw new RuntimeException("Failed Trustore Loading " + e.getMessage() + " cause : " + e.getCause());
		}

	}

	@Override
	public void injectProxy(String host, Integer port) {

		// The selector is JVM-wide and ignores the URI, so every connection that consults
		// ProxySelector, HTTP or HTTPS, is sent through this one HTTP proxy.
		ProxySelector.setDefault(new ProxySelector() {

			@Override
			public List<Proxy> select(final URI uri) {
				// The address is built on each call: a null port fails unboxing with
				// NullPointerException, and a port outside 0 to 65535 raises
				// IllegalArgumentException.
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
			}

			@Override
			public void connectFailed(final URI uri, final SocketAddress sa, final IOException ioe) {
				// A failed proxy connection is logged and escalated to an unchecked exception
				// thrown from the callback.
				LOG.severe("Failed Proxy connection " + ioe.getMessage());
				throw new RuntimeException("Failed Proxy connection " + ioe.getMessage());
			}
		});

	}

	@Override
	public void agentRegistrer() {
		try {
			// The built agent information is only logged at fine level; any exception is logged
			// and swallowed, so a failure here does not stop startup.
			final AgentInfo agentInfo = AgentInformationProcessor.Builder.build();
			LOG.fine(agentInfo.toString());
		} catch (Exception e) {
			LOG.severe("agentRegistrer error " + e.getMessage());
		}

	}

}
