package com.nextcloud.android.sso.exceptions;

/** Stand-in of the single-sign-on library: no Nextcloud account has been picked yet. */
public class NoCurrentAccountSelectedException extends SSOException {

    public NoCurrentAccountSelectedException() {
        super("No account", "Pick a Nextcloud account first.");
    }
}
