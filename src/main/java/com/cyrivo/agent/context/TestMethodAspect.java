/*
 * Tracks the lifetime of a test context around test code in TestNG, JUnit 3, JUnit 4 and JUnit 5.
 * Before a matched join point it opens a context, but only when none is current. It builds that
 * context from the declaring type and method name, registers it with the shared
 * ContextCurrentManager singleton and sends a start notification. A normal return sends an "OK"
 * end notification only from the join point that opened the context. Any exception sends "KO" and
 * clears the context.
 */
package com.cyrivo.agent.context;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.utils.Utils;

import java.util.logging.Logger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TestMethodAspect extends ContextHandler {
	
	private static final Logger LOG = Logger.getLogger(TestMethodAspect.class.getName());

	// top test method
	@Pointcut("execution(@org.testng.annotations.Test * *(..))")
	public void isTestNGMethod() {}
	
	// top test method (to test)
	@Pointcut("execution(@org.junit.Test * *(..))")
	public void isJUnitMethod() {}
    
    // TestRunner entry point
    @Pointcut("execution(* junit.framework.TestCase+.doBeforeTestClass())")
    public void doBeforeTestClass() {}
    
    // Test case entry point
    @Pointcut("execution(* junit.framework.TestCase+.doBeforeTestMethod())")
    public void doBeforeTestMethod() {}
    
    // Test case entry point
    @Pointcut("execution(junit.framework.TestCase+.new(..))")
    public void doNewTestClass() {}
    
    // JUnit 5 test methods
    @Pointcut("execution(@org.junit.jupiter.api.Test * *(..))")
    public void isJunit5() {}
    
    // JUnit 5 repeated test methods
    @Pointcut("execution(@org.junit.jupiter.api.RepeatedTest * *(..))")
    public void isJunit5Repeatable() {}
    
    // JUnit 5 engine construction
    @Pointcut("execution(org.junit.jupiter.engine.JupiterTestEngine.new(..))")
    public void isJupiterTestEngine() {}
    
    
    /**
     * Combines the TestNG, JUnit 4, JUnit 5 test and repeated-test pointcuts with the JUnit 3
     * TestCase constructor and before-class and before-method hooks.
     */
    @Pointcut("isTestNGMethod() || isJUnitMethod() || doBeforeTestClass() || doNewTestClass() || doBeforeTestMethod() || isJunit5() || isJunit5Repeatable() ")
	public void isTestMethod() {}
    
    

	/**
	 * Join points inside the testcontainers shaded packages are excluded, so their code never
	 * opens a context.
	 */
	@Before("isTestMethod() && !within(org.testcontainers.shaded..*) ")
	public void doBefore(JoinPoint point) throws Throwable {
						
		// Runs on every matched join point, before the check below, so it is called even when a
		// context is already open.
		startContextHandler();

		Utils.setCurrentThread();

		// Only the first join point opens a context; a later one, such as a test method after its
		// TestCase constructor, finds it set and is ignored.
		if (ContextCurrentManager.getInstance().getContextBean() == null) {

			// For example, testBar declared in com.x.FooTest gives the name
			// "com.x.FooTest.testBar".
			String ctxName = point.getSignature().getDeclaringTypeName() + "." + point.getSignature().getName();
			ContextCurrentBean ccb = new ContextCurrentBean(ctxName, getContextType());
			// The hash is read once so the start notification and the log use the same id.
			String ctxId = ccb.getContextHash();
			fillMockContext(ccb, ctxName);
			ContextCurrentManager.getInstance().setContextBean(ccb);

			sendStartContextNotification(ctxId);
			
			LOG.info(String.format("===> START CONTEXT INFO : [Name]=%s - [Hash]=%s ", ContextCurrentManager.getInstance().getContextBean().getContextName(), ctxId));
		}		
}
	
 
	// On teste que le contexte courant est celui reçu
	@AfterReturning("isTestMethod()")
	public void doAfterReturning(JoinPoint point) throws Throwable {

		// Ends the context only when the returning join point has the same name as the one that
		// opened it, so returns from inner join points leave it open.
		if (ContextCurrentManager.getInstance().getContextBean() != null
				&& (point.getSignature().getDeclaringTypeName() + "." + point.getSignature().getName()).equals(ContextCurrentManager.getInstance().getContextBean().getContextName())) {
			sendEndContextNotification("OK");
			LOG.info(String.format("<=== END CONTEXT INFO : [Name]=%s - [Hash]=%s ", ContextCurrentManager.getInstance().getContextBean().getContextName(), ContextCurrentManager.getInstance().getContextBean().getContextHash()));
			ContextCurrentManager.getInstance().unSetContextBean();
		}
	}

	@AfterThrowing(value = "isTestMethod()", throwing = "throwable", argNames = "jp, throwable")
	public void doAfterThrowing(JoinPoint jp, Throwable throwable) throws Throwable {
		// Sends "KO" and clears the context whether or not this join point opened it.
		sendEndContextNotification("KO");

		if (ContextCurrentManager.getInstance().getContextBean() != null) {
			LOG.severe(String.format("END CONTEXT ERROR : [Name]=%s - [Hash]=%s  - ERROR=%s", ContextCurrentManager.getInstance().getContextBean().getContextName(), ContextCurrentManager.getInstance().getContextBean().getContextHash(),
					throwable.getMessage()));
		} else {
			LOG.severe(String.format("END CONTEXT - ERROR= %s", throwable.getMessage()));
		}
		ContextCurrentManager.getInstance().unSetContextBean();
	}

	/**
	 * Subclasses override this to tag their contexts with another type; here it is UndeployedTest.
	 */
	protected ContextType getContextType(){
		return ContextType.UndeployedTest;
	}
}
