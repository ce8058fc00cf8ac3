/*
 * OAuth settings: the authorization server, the client id and secret, and the access token, each
 * with a getter and a setter. No toString is defined, so printing this object shows only its class
 * name and hash, never the secret.
 */
package com.cyrivo.agent.repository.model;

public class SecurityConfiguration {

    private String serverOauth;

    private String clientId;

    private String clientSecret;

    private String accesToken;

    public String getServerOauth() {
        return serverOauth;
    }

    public void setServerOauth(String serverOauth) {
        this.serverOauth = serverOauth;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccesToken() {
        return accesToken;
    }

    public void setAccesToken(String accesToken) {
        this.accesToken = accesToken;
    }
}
