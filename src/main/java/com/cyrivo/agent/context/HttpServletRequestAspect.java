/*
 * Opens and closes a test context around each HttpServlet service call, keyed by request headers.
 * Before the call it either builds a new context from the context-name header, or, for a request
 * flagged as a specific call, installs the context serialized in another header. After the call it
 * ends the context when the request owns it.
 */
package com.cyrivo.agent.context;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.utils.Utils;
import com.yago.google.gson.Gson;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class HttpServletRequestAspect extends ContextHandler {

	private static final Logger LOG = Logger.getLogger(HttpServletRequestAspect.class.getName());

	@Pointcut("call (* javax.servlet.http.HttpServlet+.service(..))")
	public void serviceInterceptor() {
	}

	@Before("serviceInterceptor() && args(request,..)")
	public void before(JoinPoint joinPoint, HttpServletRequest request) throws Throwable {
		
		Boolean isSpecificCall = request.getHeader("X-YAGO-SPECIFIC-CALLABLE") != null;

		Utils.setCurrentThread();

		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();

		// A new context is built only when none is current and the request is not a specific call.
		if (contextBean == null && !isSpecificCall) {

			startContextHandler();

			// Récuperer le context
			String ctxName = request.getHeader("X-YAGO-CONTEXT-NAME");

			if (ctxName != null && !ctxName.isEmpty()) {

				ContextCurrentBean ccb = new ContextCurrentBean(ctxName, ContextType.DeployedTest);
				fillMockContext(ccb, ctxName);
				ContextCurrentManager.getInstance().setContextBean(ccb);

				// The start notification is sent only after the bean is installed in
				// ContextCurrentManager.
				sendStartContextNotification(ccb.getContextHash());
			} else {
				LOG.fine("unknow context test ");
			}
		} else {
			LOG.info("Servlet method call by Undeployed Test ");
			// A specific call replaces whatever context is current with the one decoded from the
			// X-YAGO-CURRENT_CONTEXT JSON.
			if (isSpecificCall) {
				String header = request.getHeader("X-YAGO-CURRENT_CONTEXT");
				LOG.fine("Context before deserialize operation=" + header);
				Gson gson = new Gson();
				ContextCurrentBean currentBean = gson.fromJson(header, ContextCurrentBean.class);
				ContextCurrentManager.getInstance().setContextBean(currentBean);
			}

		}

	}

	@After("serviceInterceptor() && args(request,..)")
	public void after(JoinPoint point, HttpServletRequest request) {
		ContextCurrentBean contextBean = ContextCurrentManager.getInstance().getContextBean();
		// a context that the thread had before the call (a test's) is not the request's to end
		if (request.getHeader("X-YAGO-SPECIFIC-CALLABLE") != null
				|| (contextBean != null && contextBean.getContextName().equals(request.getHeader("X-YAGO-CONTEXT-NAME")))) {

			// Must run before unSetContextBean, because sendEndContextNotification reads the
			// current bean from the manager.
			sendEndContextNotification("OK");

			ContextCurrentManager.getInstance().unSetContextBean();
		}
	}

}
