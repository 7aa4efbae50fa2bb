package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' "the user must consent" error, which the real
 * GoogleAccountCredential catches; the GoogleAuthUtil stand-in never asks for consent.
 */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
