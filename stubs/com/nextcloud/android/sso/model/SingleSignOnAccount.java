package com.nextcloud.android.sso.model;

/**
 * Stand-in for the single-sign-on library's account (the library is not served): an account of
 * the Nextcloud files app, its name (user@host), the user, the token the files app signs in with,
 * the server's address and the account type "nextcloud".
 */
public class SingleSignOnAccount {

    public final String name;
    public final String userId;
    public final String token;
    public final String url;
    public final String type;

    public SingleSignOnAccount(String name, String userId, String token, String url, String type) {
        this.name = name;
        this.userId = userId;
        this.token = token;
        this.url = url;
        this.type = type;
    }
}
