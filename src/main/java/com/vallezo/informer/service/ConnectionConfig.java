package com.vallezo.informer.service;

/**
 * The connection a sign-in made: the server's SOAP endpoint and the user signed in there.
 */
public class ConnectionConfig {

    private final String serverUrl;
    private final String userName;

    public ConnectionConfig(String serverUrl, String userName) {
        this.serverUrl = serverUrl;
        this.userName = userName;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getUserName() {
        return userName;
    }
}
