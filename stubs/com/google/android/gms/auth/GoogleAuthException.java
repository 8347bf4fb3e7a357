// Stand-in for Google Play services' sign-in error type, caught by google-api-client-android.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
