/*
 * Builds a map of header names to values from the current thread's ContextCurrentBean and from
 * GlobalProperties. Namespace id, context name, hash, index, type prefix, date, language tag and
 * bearer token (when secure) are always set. Comma-joined random-value lists are added only when
 * non-empty, plus the proxy host and port the application was started with. Calling it mutates the
 * bean, because a synchronous context's index advances on each call.
 */
package com.cyrivo.agent.core.processor;

import com.cyrivo.agent.core.ContextCurrentBean;
import com.cyrivo.agent.core.ContextCurrentManager;
import com.cyrivo.agent.utils.GlobalProperties;
import com.cyrivo.agent.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;

public class HeadersProcessor {

    public static Map<String,String> headersValues(){

        Map<String,String> result = new HashMap<>();
        
        // A bean must already be set for this thread through ContextCurrentManager, because every
        // header below reads from it.
        ContextCurrentBean contextCurrentBean = ContextCurrentManager.getInstance().getContextBean();

        result.put("X-YAGO-NAMESPACE-ID", GlobalProperties.getInstance().getNamespace().getId());
        result.put("X-YAGO-CONTEXT-NAME", contextCurrentBean.getContextName());
        result.put("X-YAGO-CONTEXT-HASH", contextCurrentBean.getContextHash());

        // Asynchronous contexts always send "0" and leave the counter alone. Synchronous ones
        // advance it per call, so a fresh bean gives "1" and then "2".
        if(contextCurrentBean.isAsynchrone()){
            result.put("X-YAGO-CONTEXT-INDEX", "0");
        }else{
            result.put("X-YAGO-CONTEXT-INDEX", contextCurrentBean.getIndex());
        }

        result.put("X-YAGO-CONTEXT-TYPE", contextCurrentBean.getContextType().getPrefix());
        // Uses getDateForHeader, so building headers does not move the context date forward the
        // way getCurrentDate would.
        result.put("X-YAGO-CONTEXT-DATE", contextCurrentBean.getDateForHeader().toString());
        // The emptiness check omits the header entirely, since the ForHeader methods would return
        // null for an empty list.
        if(!contextCurrentBean.getRandomUUIDs().isEmpty()){
            result.put("X-YAGO-CONTEXT-UUID", contextCurrentBean.randomUUIDsForHeader());
        }
        if(!contextCurrentBean.getRandomIntegers().isEmpty()){
            result.put("X-YAGO-CONTEXT-RANDOM-INTEGER", contextCurrentBean.randomIntegersForHeader());
        }
        if(!contextCurrentBean.getRandomLongs().isEmpty()){
            result.put("X-YAGO-CONTEXT-RANDOM-LONG", contextCurrentBean.randomLongsForHeader());
        }
        if(!contextCurrentBean.getRandomFloats().isEmpty()){
            result.put("X-YAGO-CONTEXT-RANDOM-FLOAT", contextCurrentBean.randomFloatsForHeader());
        }
        if(!contextCurrentBean.getRandomDoubles().isEmpty()){
            result.put("X-YAGO-CONTEXT-RANDOM-DOUBLE", contextCurrentBean.randomDoublesForHeader());
        }
        if(!contextCurrentBean.getRandomBooleans().isEmpty()){
            result.put("X-YAGO-CONTEXT-RANDOM-BOOLEAN", contextCurrentBean.randomBooleansForHeader());
        }
        result.put("X-YAGO-LANG_TECH", "JAVA 17");

        // HTTP proxy settings take precedence. If either the HTTP host or port is non-empty, both
        // HTTP values are sent and the HTTPS pair is ignored. The HTTPS pair is considered only
        // when both HTTP values are empty.
        if (!"".equals(SystemProperties.PROXY_HOST_HTTP_APP.getValue()) || !"".equals(SystemProperties.PROXY_PORT_HTTP_APP.getValue())) {
            result.put("X-YAGO-ORIGIN-PROXY-HTTP-HOST",SystemProperties.PROXY_HOST_HTTP_APP.getValue());
            result.put("X-YAGO-ORIGIN-PROXY-HTTP-PORT", SystemProperties.PROXY_PORT_HTTP_APP.getValue());
        }else {
            if (!"".equals(SystemProperties.PROXY_HOST_HTTPS_APP.getValue())|| !"".equals(SystemProperties.PROXY_PORT_HTTPS_APP.getValue())) {
                result.put("X-YAGO-ORIGIN-PROXY-HTTPS-HOST", SystemProperties.PROXY_HOST_HTTPS_APP.getValue());
                result.put("X-YAGO-ORIGIN-PROXY-HTTPS-PORT", SystemProperties.PROXY_PORT_HTTPS_APP.getValue());
            }
        }

        // The secure flag is set by ProcessorHandleMain when a SecurityConfiguration was obtained,
        // and the token comes from that same configuration.
        if(GlobalProperties.getInstance().isSecure()){
            result.put("X-YAGO-AUTHORIZATION","Bearer "+GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken());
        }

        return result;
    }
}
