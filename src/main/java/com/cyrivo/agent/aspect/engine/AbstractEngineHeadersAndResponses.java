/*
 * Base for HTTP client hooks, typed by client C and response R, that add context headers to
 * outgoing requests and check gateway responses. doHeader needs a context bean with a non-empty
 * context name; it records the client name on the bean's inbound stack and, unless isAuthorized
 * rules the call out, has the subclass write each header from HeadersProcessor plus its own custom
 * headers. processResponse reads a simplified status and prefixed headers through the subclass,
 * logs them, and turns two gateway error codes into RuntimeExceptions. Subclasses supply header
 * writing, the forbidden-predecessor list and response access.
 */
package com.cyrivo.agent.aspect.engine;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.core.processor.HeadersProcessor;
import com.cyrivo.agent.utils.Constants;
import com.cyrivo.agent.utils.GlobalProperties;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractEngineHeadersAndResponses<C, R> {

    private static final Logger LOG = Logger.getLogger(AbstractEngineHeadersAndResponses.class.getName());

    /**
     * Subclasses set this name; it is what gets pushed onto the context stacks and compared
     * against forbiddenProcessAfterClients, and the value RESTASSURED suppresses header injection.
     */
    protected String clientName = "UNDEFINED";
    C client;

    R response;

    public C getClient() {

        return client;
    }

    public R getResponse() {
        return response;
    }

    protected void doHeader(C client) {

        var contextCurrentBean = ContextCurrentManager.getInstance().getContextBean();
        LOG.fine("doHeader call by " + this.getClass().getCanonicalName());
        // The main thread id is stored as thread name concatenated with thread id, so the same
        // concatenation is compared here; any other thread marks the context as asynchronous.
        if (contextCurrentBean != null && !GlobalProperties.getInstance().getMainThreadId().equals(Thread.currentThread().getName() + Thread.currentThread().getId())) {
            contextCurrentBean.setAsynchrone(true);
        }

        if (contextCurrentBean == null || (contextCurrentBean.getContextName() == null) || contextCurrentBean.getContextName().isEmpty()) {
            throw new RuntimeException("unknow context test ");
        } else {
            // The client name is pushed even when headers are not added below, so the stack
            // reflects every client call that reached this hook.
            contextCurrentBean.getStackIn().add(this.clientName);

            // The && short-circuits, so for RESTASSURED isAuthorized is never called and the
            // stacks are not popped.
            if (!this.clientName.equals("RESTASSURED") && isAuthorized(contextCurrentBean)) {
                LOG.info(this.getClass().getCanonicalName() + " doHeader is authorized");
                Map<String, String> headers = HeadersProcessor.headersValues();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    fillHeaders(client, header.getKey(), header.getValue());
                }
                fillCustumHeaders(client);

            } else {
                LOG.fine(this.getClass().getCanonicalName() + " doHeader is not authorized");
            }
        }

    }

    /**
     * With only one entry nothing moves and the call is allowed. With stackIn [A, B], A is moved
     * to stackOut; if A is forbidden, B is moved too, stackIn becomes empty and false is returned,
     * otherwise stackIn is [B] and true is returned.
     */
    private boolean isAuthorized(ContextCurrentBean contextCurrentBean) {
        if (contextCurrentBean.getStackIn().size() > 1) {
            String poll = contextCurrentBean.getStackIn().pollFirst();
            contextCurrentBean.getStackOut().add(poll);
            if (forbiddenProcessAfterClients() != null && forbiddenProcessAfterClients().contains(poll)) {
                poll = contextCurrentBean.getStackIn().pollFirst();
                contextCurrentBean.getStackOut().add(poll);
                return false;
            }
        }

        return true;
    }

    private boolean isAuthorizedOut(ContextCurrentBean contextCurrentBean) {
        if (contextCurrentBean.getStackOut().size() != 0) {
            String poll = contextCurrentBean.getStackOut().peekFirst();

            if (forbiddenProcessAfterClients() != null && forbiddenProcessAfterClients().contains(poll)) {
                contextCurrentBean.getStackOut().pollFirst();
                return false;
            }
        }

        return true;
    }


    protected void processResponse(R response) {
        SimpleResponse simpleResponse = getSimpleResponse(response);
        if (simpleResponse != null) {
            LOG.fine(String.format("Cyrivo proxy response: [ code: %d - message: %s ]", simpleResponse.getCode(), simpleResponse.getMessage()));

            // The prefix is passed to the subclass, which decides which response headers to
            // return; every returned value is written into the logged banner.
            Map<String, String> headers = getResponseHeaders(response, "X-YAGO");

            StringBuilder str = new StringBuilder("\n ******************************************************************************* \n");
            str.append(" # YAGO ENABLED | ");
            LOG.fine("processResponse call by : " + this.getClass().getCanonicalName());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                str.append(header.getValue()).append(" | ");

            }
            LOG.info(String.format("\n  \n %s  \n", str.toString() + "\n ******************************************************************************* \n "));

            // Both error checks throw only when the gateway reason header is also present; the
            // same status codes without that header pass through silently.
            if (simpleResponse.getCode() == Constants.Code.RETURN_ERROR_MOCK_INTSABLE_417.intValue() && headers.get("X-YAGO-ERROR-GW-REASON") != null) {
                LOG.severe(String.format("HTTP Code %d : Unstable Mock ", Constants.Code.RETURN_ERROR_MOCK_INTSABLE_417));
                throw new RuntimeException(String.format("HTTP Code %d : Unstable Mock ", Constants.Code.RETURN_ERROR_MOCK_INTSABLE_417));
            }

            if (simpleResponse.getCode() == Constants.Code.RETURN_ERROR_GATEWAY_406.intValue() && headers.get("X-YAGO-ERROR-GW-REASON") != null) {
                LOG.severe(headers.get("X-YAGO-ERROR-GW-REASON"));
                throw new RuntimeException("Error cyrivo : " + headers.get("X-YAGO-ERROR-GW-REASON"));
            }
        }
    }

    public abstract void fillHeaders(C client, final String key, final String value);

    public abstract void fillCustumHeaders(C client);

    /**
     * May return null, which isAuthorized treats as no client being forbidden.
     */
    public abstract List<String> forbiddenProcessAfterClients();

    public abstract Map<String, String> getResponseHeaders(R response, final String str);

    public abstract SimpleResponse getSimpleResponse(R response);

}
