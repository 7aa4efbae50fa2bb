package com.nextcloud.android.sso.exceptions;

import android.content.Context;

/**
 * Stand-in for the Nextcloud single-sign-on library's base exception (the library is not served):
 * a failure to reach the Nextcloud files app or its accounts, with a title and a message for the
 * user (ui.UiExceptionManager shows them).
 */
public class SSOException extends Exception {

    private final String title;

    public SSOException(String title, String message) {
        super(message);
        this.title = title;
    }

    /**
     * The context is ignored; the real library reads the title from its string resources.
     */
    public String getTitle(Context context) {
        return title;
    }

    public String getMessage(Context context) {
        return getMessage();
    }
}
