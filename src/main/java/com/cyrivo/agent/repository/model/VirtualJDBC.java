package com.cyrivo.agent.repository.model;

/**
 * A statement and its result, as text written by an IResulsetTransform
 */
public class VirtualJDBC {

    private String statement;

    private String result;

    public VirtualJDBC(String statement, String result) {
        this.statement = statement;
        this.result = result;
    }

    public String getStatement() {
        return statement;
    }

    public String getResult() {
        return result;
    }
}
