/*
 * Holds one server request's parts and turns them into its address. LoginTask and
 * PersonalCloudClient each build one per call and open the result with HttpURLConnection.
 */
package com.galmelin.btspersonalcloud;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One request to the personal-cloud server: the operation (LoginTask.Operation or
 * CloudApi.FileAction, by name) below the server's URL, with the remote path and the token in its
 * query, so a file's address opens as it is. The user name and password are not put in the URL;
 * LoginTask sends them in the login's body.
 */
public class FileRequest {

    final String operation;
    final String url;
    final String username;
    final String password;
    final String path;
    final String token;

    public FileRequest(String operation, String url, String username, String password, String path, String token) {
        this.operation = operation;
        this.url = url;
        this.username = username;
        this.password = password;
        this.path = path;
        this.token = token;
    }

    /** E.g. "http://127.0.0.1:8080/get_file?path=%2Fmedia%2Fa.mp4&token=...". */
    public String build() {
        String base = url == null ? "" : url.trim();
        if (!base.endsWith("/")) base += "/";
        return base + operation + "?path=" + encode(path) + "&token=" + encode(token);
    }

    static String encode(String value) {
        // UTF-8 is a charset every Java platform must support, so the catch only turns the checked
        // exception into an unchecked one. Null encodes as an empty value, and a space becomes
        // "+", so the path "/a b" becomes "%2Fa+b".
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
