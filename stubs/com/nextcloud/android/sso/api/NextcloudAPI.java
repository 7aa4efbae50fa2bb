package com.nextcloud.android.sso.api;

import android.content.Context;

import com.google.gson.Gson;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

/**
 * Stand-in for the single-sign-on library's API (the library is not served). The library hands an
 * account's requests to the Nextcloud files app; this stand-in sends them itself, with the
 * account's user and password, to the account's server through the app's WebDAV client
 * (webdavimpl.WebdavClientImpl): a PROPFIND for folders, a GET for files. It connects at once, and
 * only with an account; stop() ends the connection.
 */
public class NextcloudAPI {

    public interface ApiConnectedListener {
        void onConnected();

        void onError(Exception ex);
    }

    private final SingleSignOnAccount account;
    private WebdavClient client;

    /**
     * The context and gson go unused here; the real library binds the files app's service with the
     * context, reads answers with gson, and calls back once bound.
     */
    public NextcloudAPI(Context context, SingleSignOnAccount account, Gson gson, ApiConnectedListener callback) {
        this.account = account;
        if (account == null || account.url == null) {
            callback.onError(new NoCurrentAccountSelectedException());
            return;
        }
        client = new WebdavClientImpl();
        client.setCredentials(account.userId, account.token);
        callback.onConnected();
    }

    public void stop() {
        client = null;
    }

    /** PROPFIND: the entry at remotePath (depth 0), with depth 1 the entries in it too. */
    public List<RemoteFile> propfind(String remotePath, int depth) throws IOException {
        return connected().list(account.url, remotePath, depth);
    }

    /** GET: the content of the file at remotePath; the caller closes it. */
    public InputStream get(String remotePath) throws IOException {
        return connected().get(WebdavClientImpl.urlOf(account.url, remotePath));
    }

    private WebdavClient connected() throws IOException {
        if (client == null) throw new IOException("Not connected to the Nextcloud files app");
        return client;
    }
}
