/*
 * Supplies the account-reading permission and the request code that matches the permission answer
 * to this request.
 */
package permissions;

import android.Manifest;

/**
 * The run-time permissions the licence screen asks for before it reads the device's accounts.
 */
public class AccountPermissions {

    public static int requestCode = 906;

    public static String[] getPermissions() {
        return new String[] { Manifest.permission.GET_ACCOUNTS };
    }
}
