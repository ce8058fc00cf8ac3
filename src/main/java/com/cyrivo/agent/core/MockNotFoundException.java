/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.cyrivo.agent.core;

public class MockNotFoundException extends RuntimeException{

    public MockNotFoundException(String message) {
        super(message);
    }
}
