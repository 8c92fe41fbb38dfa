/*
 * Stand-in for Google Play Services sign-in (see GoogleAuthException.java): the token names the
 * account it was asked for; no Google server is asked.
 */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null)
            throw new GoogleAuthException("No account selected");
        return accountName;
    }

    /**
     * Does nothing in this stub, unlike Play Services, which drops the token from its cache.
     */
    public static void clearToken(Context context, String token) {
    }
}
