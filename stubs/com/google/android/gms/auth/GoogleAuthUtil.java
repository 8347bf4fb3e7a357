// Stand-in for Google Play services' GoogleAuthUtil (not served by any registry): the sign-in
// service is not rebuilt. It hands out a bearer token made from the account and scope, and refuses
// an empty account. Only the members that google-api-client-android calls.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account selected");
        }
        return Integer.toHexString((accountName + " " + scope).hashCode()) + "." + accountName;
    }

    /**
     * Empty body, unlike Play services, where clearToken drops the token from its cache.
     */
    public static void clearToken(Context context, String token) {}
}
