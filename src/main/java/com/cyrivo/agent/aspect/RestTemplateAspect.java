/*
 * After each RestTemplate constructor completes, appends a RestTemplateRequestInterceptor to the
 * new template, but only while an agent configuration is loaded; templates made before that stay
 * without it.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.interceptors.RestTemplateRequestInterceptor;
import com.cyrivo.agent.utils.GlobalProperties;

import java.util.logging.Logger;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.web.client.RestTemplate;

/**
 * Registers RestTemplateRequestInterceptor on every RestTemplate; the proxy is the one of the client under it
 * (HttpURLConnectionAspect, ApacheHttpClient, OkHttpClientAspect).
 */
@Aspect
public class RestTemplateAspect {

	private static final Logger LOG = Logger.getLogger(RestTemplateAspect.class.getName());

	@SuppressWarnings("unused")
	@Pointcut("initialization(org.springframework.web.client.RestTemplate.new(..))")
	public void restTemplateInterceptor() {
	}

	@AfterReturning("restTemplateInterceptor() && this(restTemplate)")
	public void afterReturning(RestTemplate restTemplate) {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "afterReturning"));
		if (GlobalProperties.getInstance().getAgentConfiguration() != null) {
			// Spring returns the template's live interceptor list, so adding to it changes the
			// template itself.
			restTemplate.getInterceptors().add(new RestTemplateRequestInterceptor());
		}
	}
}
