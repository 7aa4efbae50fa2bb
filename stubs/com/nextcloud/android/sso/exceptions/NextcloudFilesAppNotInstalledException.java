package com.nextcloud.android.sso.exceptions;

/** Stand-in of the single-sign-on library: the Nextcloud files app is not on the device. */
public class NextcloudFilesAppNotInstalledException extends SSOException {

    public NextcloudFilesAppNotInstalledException() {
        super("Nextcloud files app missing",
                "Signing in to Nextcloud needs the Nextcloud files app. Install it, add your account there, and try again.");
    }
}
