/*
 * Maps the WebDAV and personal-cloud sign-in names onto the views of the one cloud_signin layout.
 * Both names in each pair resolve to the same id.
 */
package resources;

import com.galmelin.premiervideokiosk.R;

/** The views of the cloud sign-in layout (see LayoutIds), under the WebDAV sign-in's names. */
public final class ViewIds {
    public static final int webdavUrl = R.id.signin_url;
    public static final int webdavUsername = R.id.signin_username;
    public static final int webdavPassword = R.id.signin_password;
    /**
     * A token view sits beside the address, user name and password inputs, and tokenText below is
     * that same view.
     */
    public static final int webdavToken = R.id.signin_token;
    public static final int cancelButton = R.id.signin_cancel;
    public static final int loginButton = R.id.signin_login;

    // The personal-cloud sign-in's names (cancelButton and loginButton are shared).
    public static final int urlInput = R.id.signin_url;
    public static final int usernameInput = R.id.signin_username;
    public static final int passwordInput = R.id.signin_password;
    public static final int tokenText = R.id.signin_token;
}
