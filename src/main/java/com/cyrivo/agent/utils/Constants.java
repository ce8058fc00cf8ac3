/*
 * HTTP status codes grouped in Code; they are Integer objects outside the small-value cache, so
 * compare them with equals, not ==.
 */
package com.cyrivo.agent.utils;

public class Constants {

    public static class Code {

        public static final Integer RETURN_END_CONTEXT_202 = 202;

        public static final Integer RETURN_ERROR_GATEWAY_406 = 406;

        public static final Integer RETURN_ERROR_MOCK_INTSABLE_417 = 417;
    }
}
