/*
 * Before any JAX-RS `ClientBuilder.build()`, this aspect chooses a proxy strategy from the
 * builder's runtime class (Jersey or RESTEasy) and applies it to the builder. It then registers
 * `FilterJaxRS` at `HEADER_DECORATOR` priority. Nothing happens without an agent configuration.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.aspect.filter.FilterJaxRS;
import com.cyrivo.agent.aspect.jaxrs.JaxrsClientStrategie;
import com.cyrivo.agent.aspect.jaxrs.JerseyClientStrategie;
import com.cyrivo.agent.aspect.jaxrs.RestEasyClientStrategie;
import com.cyrivo.agent.repository.model.AgentConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;

import java.util.logging.Logger;

import javax.ws.rs.Priorities;
import javax.ws.rs.client.ClientBuilder;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * This Aspect is applicated before on build method from ClientBuilder jaxrs
 * 
 *
 */
@Aspect
public class JaxrsAspect {

	private static final Logger LOG= Logger.getLogger(JaxrsAspect.class.getName());

	@SuppressWarnings("unused")
	@Pointcut("execution (* javax.ws.rs.client.ClientBuilder+.build())" )
	public void filterBuildInterceptor() {
	}

	@Before("filterBuildInterceptor()")
	public void before(JoinPoint joinPoint) {
		LOG.fine(String.format("Call Aspest %s on method %s ", this.getClass().getCanonicalName(), "before"));
		AgentConfiguration agentConfiguration = GlobalProperties.getInstance().getAgentConfiguration();
		if (agentConfiguration != null) {
			JaxrsClientContext jaxrsClientContext = null;
			ClientBuilder clientBuilder =(ClientBuilder) joinPoint.getTarget();
			//find type of client
			String clazzName = clientBuilder.getClass().getCanonicalName();

			// Matching is on the exact canonical class name, so a subclass or any other
			// implementation hits the default branch. That branch throws, which makes the
			// application's `build` call fail.
			switch (clazzName) {
				case "org.glassfish.jersey.client.JerseyClientBuilder":
					jaxrsClientContext = new JaxrsClientContext(new JerseyClientStrategie());
					break;
				case "org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder":
					jaxrsClientContext = new JaxrsClientContext(new RestEasyClientStrategie());
					break;
					default:throw new RuntimeException(String.format("Not support %s jaxrs client",clazzName));
			}


			// The proxy is applied before the filter is registered; `jaxrsClientContext` is never
			// null here because the default branch throws.
			jaxrsClientContext.execute(clientBuilder);

			// JAX-RS runs request filters in ascending priority order, so `HEADER_DECORATOR`
			// (6000) places this filter after authentication and header-modifying filters with
			// lower values.
			clientBuilder.register(FilterJaxRS.class, Priorities.HEADER_DECORATOR);

		}

	}

		/**
		 * A non-static inner class that holds one strategy and delegates `execute` to its
		 * `addProxy`.
		 */
		public class JaxrsClientContext{

			private JaxrsClientStrategie strategie;

			public JaxrsClientContext(JaxrsClientStrategie strategie) {
				this.strategie = strategie;
			}

			public void execute(ClientBuilder cb){
					strategie.addProxy(cb);
			}
		}

}
