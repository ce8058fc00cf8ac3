/*
 * Logs the start of any `main(String[])` method or JUnit `Runner.run`. Before
 * `SpringApplication.run`, it turns off AspectJ weaver dumps on exceptions and runs
 * `ProcessorHandleMain`. The `GlobalProperties` context-start flag limits that processing to the
 * first run that finds the flag unset.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.core.processor.ProcessorHandleMain;
import com.cyrivo.agent.utils.GlobalProperties;

import java.util.logging.Logger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.weaver.Dump;

/**
 * This Aspect is applicated before on main Methode
 * 
 *
 */
@Aspect
public class MainAspect {
	private  static final Logger LOG= Logger.getLogger(MainAspect.class.getName());;
	ProcessorHandleMain processorHandleMain;
	
	@SuppressWarnings("unused")
	@Pointcut("execution ( * *..main(String[]))" )
	public void mainInterceptor(){}

	@SuppressWarnings("unused")
	@Pointcut("execution ( * org.junit.runner.Runner+.run(..))" )
	public void mainInterceptorJunit(){}


	@SuppressWarnings("unused")
	@Pointcut("execution ( * org.springframework.boot.SpringApplication.run(..))" )
	public void springBoot(){}


	@Before("mainInterceptorJunit() || mainInterceptor() ")
	public void before(JoinPoint jp) throws Throwable {
		LOG.fine("Start runner "+ jp.getStaticPart().getSignature());
	}

	@Before("springBoot()" )
	public void beforeSpringBoot(JoinPoint jp) throws Throwable {
		// Stops the AspectJ weaver from writing dump files when it hits an exception.
		Dump.setDumpOnException(false);
		LOG.fine("Start runner "+ jp.getStaticPart().getSignature());
		// The flag is set before processing starts, so later or nested `SpringApplication.run`
		// calls skip `ProcessorHandleMain`.
		if (!GlobalProperties.getInstance().isContextStart()) {
			GlobalProperties.getInstance().setContextStart(true);
			new ProcessorHandleMain().process();
		}
	}
}
