/*
 * Times each method execution matched under com.cyrivo.agent, excluding this class, by pushing a
 * start time before the call and popping it after, then printing the signature and elapsed
 * milliseconds to standard error.
 */
package com.cyrivo.agent.core;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

public class ExecutionTimeAspect {
    // the start of each traced call under way, by thread: the innermost on top
    private final ThreadLocal<Deque<Long>> start = ThreadLocal.withInitial(ArrayDeque::new);
    private static final Logger LOG = Logger.getLogger( ExecutionTimeAspect.class.getName() );

    public void isAspectisable() {}

    public void isContext() {}

    @Pointcut("execution(* com.cyrivo.agent..*(..)) &&  !this(com.cyrivo.agent.core.ExecutionTimeAspect) ")
    public void isAspect() {};


    @Before("isAspect() ")
    public void doBefore(JoinPoint point) throws Throwable {
        // The per-thread stack lets nested calls on one thread each keep their own start, popped
        // in reverse order.
        start.get().push(System.currentTimeMillis());
    }


    @After("isAspect() ")
    public void doAfter(JoinPoint point) throws Throwable {
        // @After runs on normal return and on throw, so each push is popped; start 1000, end 1007
        // gives 7.
        Long duration = System.currentTimeMillis() - start.get().pop();
        // Calls shorter than one millisecond measure 0 and are not printed.
        if(duration > 0){
            System.err.println(point.getSignature()+" "+duration+" ms");
        }
    }


}
