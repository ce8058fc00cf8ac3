/*
 * Records and replays the values returned by UUID.randomUUID() through the context bean's list of
 * UUID strings and its call counter. Each intercepted call bumps the counter first; in mock mode
 * the entry at counter minus one is returned while the list lasts. Any UUID actually generated,
 * outside mock mode or past the end of the list, is appended to the same list. Without a context
 * bean the call runs unchanged.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;

import java.util.UUID;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class UUIDAspect {

    private static final Logger LOG = Logger.getLogger(UUIDAspect.class.getName());

    /**
     * Calls made from code in these packages, including the agent itself, always get a real random
     * UUID and leave the counter untouched.
     */
    @Pointcut("within(okhttp3.cyrivo..*)|| within(com.cyrivo.agent..*)|| within(com.yago.google..*)|| within(com.yago.okhttp3..*)|| within(org.glassfish.transaction..*)|| within(ch.qos.logback..*)|| within(org.apache..*)" +
            "|| within(org.hsqldb..*)|| within(liquibase..*)|| within(org.h2..*)|| within(net.logstash..*)|| within(net.sf.hibernate..*)|| within(org.springframework..*)|| within(okhttp3..*)|| within(okio..*)|| within(org.testcontainers..*)" +
            "|| within(net.bytebuddy..*)|| within(org.glassfish.hk2..*)|| within(java.io..*)|| within(ch.qos..*)|| within(org.glassfish.jersey.server..*)|| within(io.restassured.filter.time..*)|| within(groovy.lang.GroovyClassLoader..*)" +
            "|| within(com.fasterxml..*)")
    public void exceptions() {
    }

    @Pointcut("call(* java.util.UUID.randomUUID())")
    public void isUUIDRandomCall() {
    }

    @Around("isUUIDRandomCall() && !exceptions()")
    public Object aroundUUIDRandomCall(ProceedingJoinPoint point) throws Throwable {

        LOG.fine("************** aroundUUIDRandomCall ... **************");
        ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();

        if (contextBean != null) {

            contextBean.incrementRandomUUID();
            LOG.fine("contextBean.getRandomUUIDCounter() " + contextBean.getRandomUUIDCounter());

            // The counter is one-based after the increment. With two stored UUIDs, calls one and
            // two return entries 0 and 1; call three has counter 3 greater than size 2, so a real
            // UUID is generated and appended, making the size 3.
            if (contextBean.isMock() && contextBean.getRandomUUIDCounter() <= contextBean.getRandomUUIDs().size()) {

                return UUID.fromString(contextBean.getRandomUUIDs().get(contextBean.getRandomUUIDCounter() - 1));
            } else {
                UUID randomUUID = (UUID) point.proceed();
                contextBean.getRandomUUIDs().add(randomUUID.toString());
                return randomUUID;
            }
        } else {
            return point.proceed();
        }
    }
}
