package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult: holds the push token. */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /**
     * Only the token is held here. Firebase's InstanceIdResult also has getId.
     */
    public String getToken() {
        return token;
    }
}
