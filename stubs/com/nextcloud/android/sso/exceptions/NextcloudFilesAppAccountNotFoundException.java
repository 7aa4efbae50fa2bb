package com.nextcloud.android.sso.exceptions;

/** Stand-in of the single-sign-on library: the Nextcloud files app holds no account of that name. */
public class NextcloudFilesAppAccountNotFoundException extends SSOException {

    public NextcloudFilesAppAccountNotFoundException(String accountName) {
        super("Account not found", "The Nextcloud files app has no account " + accountName
                + ". Add it there, or pick another.");
    }
}
