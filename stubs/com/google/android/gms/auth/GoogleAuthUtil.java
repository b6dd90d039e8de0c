// Stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base), as called by
// google-api-client-android's GoogleAccountCredential. The Play services app that issues OAuth
// tokens is a host that is not here: the token is made from the account name ("token-" + name), so
// a stand-in server can tell which account a request comes from.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {}

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account");
        }
        return "token-" + accountName;
    }

    /** Tokens are made afresh on each request, so none is kept to forget. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
