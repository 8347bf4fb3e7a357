// Stand-in for Google Play services' sign-in error type, caught by google-api-client-android.
package com.google.android.gms.auth;

/**
 * Carries no recovery Intent, unlike the Play services class, whose getIntent gives one.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
