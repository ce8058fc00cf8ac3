/*
 * Intercepts the JDK clock and calendar calls (new Date(), System.currentTimeMillis(),
 * System.nanoTime(), Instant.now(), LocalDateTime.now(), the GregorianCalendar constructors and
 * Calendar.getInstance()) and answers them from the date held by the context bean that
 * ContextCurrentManager returns. Each around advice fetches that bean and passes processDate a
 * DateFactory that turns the bean's current instant into the type the intercepted call returns.
 * processDate runs the real call when there is no bean or no date, and the factory otherwise.
 * currentTimeMillis is handled inline and also requires the bean's mock flag. Join points inside
 * the packages listed by exceptions() are never advised.
 */
package com.cyrivo.agent.aspect;

import com.cyrivo.agent.context.ContextHandler;
import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TimeAspect extends ContextHandler {

    private static final Logger LOG = Logger.getLogger(TimeAspect.class.getName());


    /**
     * Code lying within any of these packages keeps the real clock and UUID values. The agent's
     * own package is among them, so clock calls made inside these advices are not intercepted
     * again.
     */
    @Pointcut("within(okhttp3.cyrivo..*)|| within(com.cyrivo.agent..*)|| within(com.yago.google..*)|| within(com.yago.okhttp3..*)|| within(org.glassfish.transaction..*)|| within(ch.qos.logback..*)|| within(org.apache..*)" +
            "|| within(org.hsqldb..*)|| within(liquibase..*)|| within(org.h2..*)|| within(net.logstash..*)|| within(net.sf.hibernate..*)|| within(org.springframework..*)|| within(okhttp3..*)|| within(okio..*)|| within(org.testcontainers..*)" +
            "|| within(net.bytebuddy..*)|| within(org.glassfish.hk2..*)|| within(java.io..*)|| within(ch.qos..*)|| within(org.glassfish.jersey.server..*)|| within(io.restassured.filter.time..*)|| within(groovy.lang.GroovyClassLoader..*)" +
            "|| within(com.fasterxml..*)")
    public void exceptions() {
    }



    @Pointcut("call(java.util.Date.new())")
    public void isCallNewDate() {
    }

    @Pointcut("call(* java.lang.System.currentTimeMillis())")
    public void isCallSystemCurrentTimesMillis() {
    }


    @Pointcut("call(* java.time.Instant.now())")
    public void isCallInstant() {
    }

    @Pointcut("call(* java.lang.System.nanoTime())")
    public void isCallSystemNanoTime() {
    }

    @Pointcut("call(* java.time.LocalDateTime.now())")
    public void isCallLocalDateTime() {
    }

    /**
     * Covers the no-arg, Locale, TimeZone and TimeZone-plus-Locale constructors, so only the
     * current-time constructors are matched and those taking explicit field values are left alone.
     */
    @Pointcut("call(java.util.GregorianCalendar.new()) || call(java.util.GregorianCalendar.new(java.util.Locale)) || " +
            "call(java.util.GregorianCalendar.new(java.util.TimeZone)) || call(java.util.GregorianCalendar.new(java.util.TimeZone, java.util.Locale))")
    public void isCallNewGregorianCalendar() {
    }

    /**
     * The + also matches getInstance() declared on Calendar subtypes, but only the no-argument
     * overload.
     */
    @Pointcut("call(* java.util.Calendar+.getInstance())")
    public void isCallCalendarGetInstance() {
    }

    @Pointcut("call(* java.time.Instant.now())")
    public void isInstant() {
    }

    @Around("isInstant() && !exceptions()")
    public Object aroundIsInstant(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() throws Throwable {
                return contextBean.getCurrentDate();
            }
        });
    }

    @Around("(isCallNewGregorianCalendar() || isCallCalendarGetInstance()) && !exceptions()")
    public Object aroundCallCalendar(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() throws Throwable {
                Date currentDate = Date.from(contextBean.getCurrentDate());

                // The real constructor or factory still runs with the original arguments, so the
                // caller's time zone and locale are kept and only the instant is replaced.
                Object obj = point.proceed(point.getArgs());


                // Reflection resolves setTimeInMillis on whatever Calendar subtype was built; a
                // failure here propagates out of the advice because apply declares Throwable.
                obj.getClass().getMethod("setTimeInMillis", long.class).invoke(obj, currentDate.getTime());

                return obj;
            }
        });
    }

    @Around("isCallInstant() && !exceptions()")
    public Object aroundCallInstant(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() {
                return contextBean.getCurrentDate();
            }
        });
    }

    @Around("isCallLocalDateTime() && !exceptions()")
    public Object aroundCallLocalDateTime(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() {
                // The instant is converted with the JVM default zone, which matches what
                // LocalDateTime.now() uses, so the mocked value differs from the real one only by
                // the stored date.
                return LocalDateTime.ofInstant(contextBean.getCurrentDate(), ZoneId.systemDefault());
            }
        });
    }

    @Around("isCallSystemNanoTime() && !exceptions()")
    public Object aroundCallSystemNanoTime(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() {
                // Nanoseconds are derived from the mocked epoch milliseconds, e.g. 1500 ms becomes
                // 1500000000; the value therefore has millisecond resolution only.
                return Date.from(contextBean.getCurrentDate()).getTime() * 1000000L;
            }
        });
    }


    @Around("isCallSystemCurrentTimesMillis() && !exceptions()")
    public Object aroundCallSystemCurrentTimesMillis(ProceedingJoinPoint point) throws Throwable {
        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        // Unlike processDate, this path also checks isMock, so a bean with a date but mock turned
        // off still returns the real System.currentTimeMillis().
        if (contextBean != null && contextBean.getDate() != null && contextBean.isMock()) {
            return Date.from(contextBean.getCurrentDate()).getTime();
        } else {
            return point.proceed();
        }
    }


    @Around("isCallNewDate() && !exceptions()")
    public Object aroundNewDate(ProceedingJoinPoint point) throws Throwable {

        final ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
        return processDate(point, contextBean, new DateFactory() {
            @Override
            public Object apply() {
                return Date.from(contextBean.getCurrentDate());
            }
        });
    }

    private Object processDate(ProceedingJoinPoint point, ContextCurrentBean ccb, DateFactory dateFactory) throws Throwable {
        LOG.fine("process TimeAspect : " + point.getSignature().getDeclaringTypeName() + " - " + point.getSourceLocation().getWithinType().getCanonicalName());
        // A date is substituted whenever one is present; isMock only changes the log message
        // below, not the branch taken.
        if (ccb == null || ccb.getDate() == null) {

            return point.proceed();
        } else {
            final String msg = ccb.isMock() ? "process Date isMock on:  " : "process Date isMocked off: ";
            LOG.fine(msg + point.getSignature().toString());
            Object obj = dateFactory.apply();

            LOG.fine("Value of TimeAspect:  " + obj);
            return obj;
        }
    }

    /**
     * Deferred producer of the substitute value, so conversions (and, for calendars, the real
     * call) run only when processDate decides to replace the result.
     */
    interface DateFactory {
        Object apply() throws Throwable;
    }
}
