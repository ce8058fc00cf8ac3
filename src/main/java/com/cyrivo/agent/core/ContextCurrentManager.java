/*
 * Singleton that keeps the current ContextCurrentBean in an InheritableThreadLocal. Each thread
 * sees its own bean, and threads it starts receive the parent's bean reference at creation.
 * unSetContextBean clears only the calling thread's slot.
 */
package com.cyrivo.agent.core;

public class ContextCurrentManager {

    private static ContextCurrentManager contextCurrentManager = new ContextCurrentManager();

    private static InheritableThreadLocal<ContextCurrentBean> threadLocalContext = new InheritableThreadLocal<>();

    private ContextCurrentManager() {
        super();
    }

    public void setContextBean(ContextCurrentBean contextCurrentBean) {
        threadLocalContext.set(contextCurrentBean);
    }

    public ContextCurrentBean getContextBean() {
        return threadLocalContext.get();
    }

    public void unSetContextBean(){
        threadLocalContext.remove();
    }

    public static ContextCurrentManager getInstance() {
        return contextCurrentManager;
    }
}
