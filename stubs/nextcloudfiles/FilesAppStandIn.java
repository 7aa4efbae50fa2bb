package nextcloudfiles;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.nextcloud.android.sso.model.SingleSignOnAccount;

/**
 * Stand-in for the Nextcloud files app, which the single-sign-on library stand-in
 * (com.nextcloud.android.sso) asks for its accounts. Its accounts are Android accounts of the type
 * "nextcloud", named user@host, each holding its server's address and the user's password, so the
 * system's account chooser offers them. The server's address is where the account's files are
 * served over WebDAV. It is not installed until a test or the start command adds an account
 * (addAccount); that is kept in the app's preferences file "nextcloud-files-standin".
 */
public final class FilesAppStandIn {

    public static final String ACCOUNT_TYPE = "nextcloud";
    private static final String SERVER_URL = "server_url";
    private static final String USER = "user";

    private FilesAppStandIn() {
    }

    public static boolean isInstalled(Context context) {
        return context.getSharedPreferences("nextcloud-files-standin", Context.MODE_PRIVATE).getBoolean("installed", false);
    }

    /**
     * For tests and the start command only: installs the files app and signs it in to the server
     * at serverUrl as user. Returns the account's name.
     */
    public static String addAccount(Context context, String serverUrl, String user, String password) {
        context.getSharedPreferences("nextcloud-files-standin", Context.MODE_PRIVATE).edit().putBoolean("installed", true).commit();
        String name = user + "@" + Uri.parse(serverUrl).getHost();
        Bundle data = new Bundle();
        data.putString(SERVER_URL, serverUrl);
        data.putString(USER, user);
        AccountManager.get(context).addAccountExplicitly(new Account(name, ACCOUNT_TYPE), password, data);
        return name;
    }

    /** The account of that name, with its server and credentials; null when the app holds none. */
    public static SingleSignOnAccount findAccount(Context context, String name) {
        AccountManager accounts = AccountManager.get(context);
        for (Account account : accounts.getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return new SingleSignOnAccount(name, accounts.getUserData(account, USER), accounts.getPassword(account),
                        accounts.getUserData(account, SERVER_URL), ACCOUNT_TYPE);
            }
        }
        return null;
    }
}
