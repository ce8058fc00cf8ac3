/*
 * Immutable pair of a status code and a message, both set once in the constructor and only read
 * afterwards.
 */
package com.cyrivo.agent.aspect.engine;

public class SimpleResponse {

    private final int code;

    private final String message;

    public SimpleResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
