/*
 * Builds a WebDAV file's address for the sync. The constructor keeps the server URL and the remote
 * path, and build hands both to WebdavClientImpl.urlOf, which joins them.
 */
package com.galmelin.btswebdav;

import webdavimpl.WebdavClientImpl;

/**
 * The address of a WebDAV request: the remote path below the server's URL. The user name and
 * passwords are not put in it; the client sends them (WebdavClient.setCredentials).
 */
public class WebdavUrlBuilder {

    private final String url;
    private final String path;

    public WebdavUrlBuilder(String action, String url, String username, String password, String path, String encryptedPassword) {
        this.url = url;
        this.path = path;
    }

    public String build() {
        return WebdavClientImpl.urlOf(url, path);
    }
}
