package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (play-services-auth is not used here). The account picked in the
 * system's account chooser is remembered in the app's own preferences file
 * "google-signin-standin", as long as it is a Google account on the device.
 */
public final class GoogleSignIn {

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Kept because getSignedInAccountFromIntent gets no context: until getClient has run in
        // this process it fails with "No account picked", unlike the real call, which needs only
        // the intent.
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString("account", null);
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(name)) return new GoogleSignInAccount(account);
        }
        return null;
    }

    /** The account chooser's answer: the account picked, or a failed task when none was. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || appContext == null) {
            return Task.forException(new IllegalStateException("No account picked"));
        }
        remember(appContext, name);
        GoogleSignInAccount account = getLastSignedInAccount(appContext);
        return account != null ? Task.forResult(account) : Task.forException(new IllegalStateException("No Google account " + name));
    }

    static void remember(Context context, String name) {
        prefs(context).edit().putString("account", name).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google-signin-standin", Context.MODE_PRIVATE);
    }
}
