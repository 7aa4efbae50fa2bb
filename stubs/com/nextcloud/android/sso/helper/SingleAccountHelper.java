package com.nextcloud.android.sso.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.nextcloud.android.sso.AccountImporter;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppAccountNotFoundException;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.model.SingleSignOnAccount;

/**
 * Stand-in for the single-sign-on library's current account (the library is not served): the
 * name of the account last picked, kept in the app's preferences file "sso-standin".
 */
public final class SingleAccountHelper {

    private SingleAccountHelper() {
    }

    public static void setCurrentAccount(Context context, String accountName) {
        prefs(context).edit().putString("current_account", accountName).commit();
    }

    public static SingleSignOnAccount getCurrentSingleSignOnAccount(Context context)
            throws NextcloudFilesAppAccountNotFoundException, NoCurrentAccountSelectedException {
        String name = prefs(context).getString("current_account", null);
        if (name == null) throw new NoCurrentAccountSelectedException();
        return AccountImporter.getSingleSignOnAccount(context, name);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("sso-standin", Context.MODE_PRIVATE);
    }
}
