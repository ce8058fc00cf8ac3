/*
 * Id, name and hash of a namespace; read-only, with no constructor or setter that assigns them.
 */
package com.cyrivo.agent.repository.model;

public class Namespace {

    private String id;

    private String name;

    private String hash;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }
}
