/*
 * Stand-in for Firebase Instance ID (the push service's library is not served by the registries):
 * the push token of this app instance, which a run hands in with setToken; null until then.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
