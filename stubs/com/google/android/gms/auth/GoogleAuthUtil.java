package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' token source (play-services-auth is not used here), with the
 * members that the real GoogleAccountCredential calls. A token is handed out only for a Google
 * account on the device; it names the account, and the Drive stand-in takes any such token.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "standin." + accountName;
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    /**
     * Empty here, as nothing caches tokens; Play services drops the token so that the next
     * getToken gets a fresh one.
     */
    public static void clearToken(Context context, String token) {
    }
}
