package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in's client. Signing in is picking a Google account on the device in
 * the system's account chooser; GoogleSignIn remembers the one picked until sign-out.
 */
public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Task.forResult(account) : Task.forException(new IllegalStateException("Sign-in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.remember(context, null);
        return Task.forResult(null);
    }
}
