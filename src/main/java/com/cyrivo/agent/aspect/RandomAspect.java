/*
 * Lets a context record the values that application code draws from java.util.Random and replay
 * them later. Each advice looks up the current context bean and, with none, just runs the call.
 * Otherwise it first raises that type's counter on the bean, then hands processRandom the type's
 * list and the new counter value. In a mock context the value at that position is given back while
 * the list lasts; past its end, and always when recording, the real call runs and its result is
 * appended.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;

import java.util.List;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class RandomAspect {

    private static final Logger LOG = Logger.getLogger(RandomAspect.class.getName());

    /**
     * "within" matches where a call is written, so calls made inside these packages, the agent's
     * own included, keep real randomness and never use up recorded values.
     */
    @Pointcut("within(okhttp3.cyrivo..*)|| within(com.cyrivo.agent..*)|| within(com.yago.google..*)|| within(com.yago.okhttp3..*)|| within(org.glassfish.transaction..*)|| within(ch.qos.logback..*)|| within(org.apache..*)" +
            "|| within(org.hsqldb..*)|| within(liquibase..*)|| within(org.h2..*)|| within(net.logstash..*)|| within(net.sf.hibernate..*)|| within(org.springframework..*)|| within(okhttp3..*)|| within(okio..*)|| within(org.testcontainers..*)" +
            "|| within(net.bytebuddy..*)|| within(org.glassfish.hk2..*)|| within(java.io..*)|| within(ch.qos..*)|| within(org.glassfish.jersey.server..*)|| within(io.restassured.filter.time..*)|| within(groovy.lang.GroovyClassLoader..*)" +
            "|| within(com.fasterxml..*)")
    public void exceptions() {
    }

    /**
     * A call pointcut is woven at the caller and (..) takes every overload, so nextInt() and
     * nextInt(bound) share one counter and one list.
     */
    @Pointcut("call(* java.util.Random.nextInt(..))")
    public void isRandomIntegerCall() {
    }

    @Pointcut("call(* java.util.Random.nextLong(..))")
    public void isRandomLongCall() {
    }

    @Pointcut("call(* java.util.Random.nextFloat(..))")
    public void isRandomFloatCall() {
    }

    @Pointcut("call(* java.util.Random.nextDouble(..))")
    public void isRandomDoubleCall() {
    }

    @Pointcut("call(* java.util.Random.nextBoolean(..))")
    public void isRandomBooleanCall() {
    }

    @Around("isRandomIntegerCall() && !exceptions()")
    public Object aroundRandomIntegerCall(ProceedingJoinPoint point) throws Throwable {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        if (contextBean == null) {
            return point.proceed();
        }
        // The counter is raised before it is read, so it is 1-based: the first call in a context
        // sees 1 and reads index 0.
        contextBean.incrementRandomIntegers();
        return processRandom(point, contextBean, contextBean.getRandomIntegers(), contextBean.getRandomIntegersCounter());
    }

    @Around("isRandomLongCall() && !exceptions()")
    public Object aroundRandomLongCall(ProceedingJoinPoint point) throws Throwable {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        if (contextBean == null) {
            return point.proceed();
        }
        contextBean.incrementRandomLongs();
        return processRandom(point, contextBean, contextBean.getRandomLongs(), contextBean.getRandomLongsCounter());
    }

    @Around("isRandomFloatCall() && !exceptions()")
    public Object aroundRandomFloatCall(ProceedingJoinPoint point) throws Throwable {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        if (contextBean == null) {
            return point.proceed();
        }
        contextBean.incrementRandomFloats();
        return processRandom(point, contextBean, contextBean.getRandomFloats(), contextBean.getRandomFloatsCounter());
    }

    @Around("isRandomDoubleCall() && !exceptions()")
    public Object aroundRandomDoubleCall(ProceedingJoinPoint point) throws Throwable {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        if (contextBean == null) {
            return point.proceed();
        }
        contextBean.incrementRandomDoubles();
        return processRandom(point, contextBean, contextBean.getRandomDoubles(), contextBean.getRandomDoublesCounter());
    }

    @Around("isRandomBooleanCall() && !exceptions()")
    public Object aroundRandomBooleanCall(ProceedingJoinPoint point) throws Throwable {
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        if (contextBean == null) {
            return point.proceed();
        }
        contextBean.incrementRandomBooleans();
        return processRandom(point, contextBean, contextBean.getRandomBooleans(), contextBean.getRandomBooleansCounter());
    }

    /**
     * In a mock context the recorded values are given back in their order, otherwise the drawn value is recorded
     */
    @SuppressWarnings("unchecked")
    private <T> Object processRandom(ProceedingJoinPoint point, ContextCurrentBean contextBean, List<T> randoms, int counter) throws Throwable {
        LOG.fine("process RandomAspect : " + point.getSignature() + " counter " + counter);
        // Example: with recorded integers [7, 3], calls 1 and 2 return 7 and 3; call 3 has counter
        // 3 > size 2, so a real value is drawn and the list grows to three.
        if (contextBean.isMock() && counter <= randoms.size()) {
            return randoms.get(counter - 1);
        }
        // The boxed result of the real call; T is the element type of the list each advice passes
        // in.
        T random = (T) point.proceed();
        // Appending keeps the list size equal to the counter, so every later call past the end is
        // also drawn for real and recorded.
        randoms.add(random);
        return random;
    }
}
