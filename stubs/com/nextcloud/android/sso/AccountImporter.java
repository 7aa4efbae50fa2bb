package com.nextcloud.android.sso;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nextcloud.android.sso.exceptions.AndroidGetAccountsPermissionNotGranted;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppAccountNotFoundException;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppNotInstalledException;
import com.nextcloud.android.sso.model.SingleSignOnAccount;

import nextcloudfiles.FilesAppStandIn;

/**
 * Stand-in for the single-sign-on library's account import (the library is not served): the user
 * picks one of the Nextcloud files app's accounts (nextcloudfiles.FilesAppStandIn) in the system's
 * account chooser, and the app is given access to it.
 */
public final class AccountImporter {

    public static final int CHOOSE_ACCOUNT_SSO = 4242;

    public interface IAccountAccessGranted {
        void accountAccessGranted(SingleSignOnAccount account);
    }

    private AccountImporter() {
    }

    /**
     * Opens the account chooser on the files app's accounts; its answer goes to the activity's
     * onActivityResult. The system's chooser needs no permission to read accounts, so this
     * stand-in never refuses with AndroidGetAccountsPermissionNotGranted.
     */
    public static void pickNewAccount(Activity activity)
            throws NextcloudFilesAppNotInstalledException, AndroidGetAccountsPermissionNotGranted {
        if (!FilesAppStandIn.isInstalled(activity)) throw new NextcloudFilesAppNotInstalledException();
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                new String[] {FilesAppStandIn.ACCOUNT_TYPE}, null, null, null, null), CHOOSE_ACCOUNT_SSO);
    }

    /**
     * The chooser's answer: access is granted to the account picked. One the files app no longer
     * holds comes with its name and type alone.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                        IAccountAccessGranted callback) {
        if (requestCode != CHOOSE_ACCOUNT_SSO || resultCode != Activity.RESULT_OK || data == null) return;
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        SingleSignOnAccount account = FilesAppStandIn.findAccount(activity, name);
        // Unlike the library, whose granted account always has a user, token and server, this
        // fallback has none, so a NextcloudAPI given it reports NoCurrentAccountSelectedException.
        callback.accountAccessGranted(account != null ? account
                : new SingleSignOnAccount(name, null, null, null, data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE)));
    }

    /** The files app's account of that name. */
    public static SingleSignOnAccount getSingleSignOnAccount(Context context, String accountName)
            throws NextcloudFilesAppAccountNotFoundException {
        SingleSignOnAccount account = FilesAppStandIn.findAccount(context, accountName);
        if (account == null) throw new NextcloudFilesAppAccountNotFoundException(accountName);
        return account;
    }
}
