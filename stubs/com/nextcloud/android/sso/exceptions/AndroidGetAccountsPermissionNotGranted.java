package com.nextcloud.android.sso.exceptions;

/** Stand-in of the single-sign-on library: the app may not read the device's accounts. */
public class AndroidGetAccountsPermissionNotGranted extends SSOException {

    public AndroidGetAccountsPermissionNotGranted() {
        super("Permission missing", "Allow the app to read the device's accounts, and try again.");
    }
}
