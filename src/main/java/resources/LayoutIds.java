/*
 * Gives both cloud sign-ins the one cloud_signin layout, so a change to it alters the WebDAV and
 * personal-cloud screens alike.
 */
package resources;

import com.galmelin.premiervideokiosk.R;

/** The sign-in screen of a cloud server: address, user name and password. */
public final class LayoutIds {
    public static final int signinWebdav = R.layout.cloud_signin;

    // The personal cloud's sign-in, the same screen.
    public static final int signinPersonalCloud = R.layout.cloud_signin;
}
