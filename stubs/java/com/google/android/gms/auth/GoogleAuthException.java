/*
 * Stand-in for Google Play Services sign-in (com.google.android.gms), which this machine does not
 * have: only what google-api-client-android and the app call.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
