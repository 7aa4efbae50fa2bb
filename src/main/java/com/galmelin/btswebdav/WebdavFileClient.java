/*
 * Lists a WebDAV server's folders through WebdavClient. Each call builds a fresh client with
 * clientOf from the stored or given SigninWebdavActivity config, asks it to list the path, and
 * then picks from or filters the RemoteFile entries it returns.
 */
package com.galmelin.btswebdav;

import android.content.Context;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

/** The WebDAV server of the stored sign-in (SigninWebdavActivity): its folders and their entries. */
public class WebdavFileClient {

    /** The folder at remotePath ("/" for the top), as the server describes it; null if it doesn't. */
    public static RemoteFile getRemoteFolder(SigninWebdavActivity.WebdavConfig config, String remotePath) throws IOException {
        // list is called with 0 here and with 1 in listFolder; only the first entry of this answer
        // is kept.
        List<RemoteFile> entries = clientOf(config).list(config.url, remotePath, 0);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The folders and files in the folder at remotePath, with the stored sign-in. A failed request
     * throws IllegalStateException (its callers catch every exception).
     */
    public static List<RemoteFile> listFolder(Context context, String remotePath) {
        SigninWebdavActivity.WebdavConfig config = SigninWebdavActivity.loadWebdavConfig(context);
        // A trailing slash is added so the folder's own entry can be recognised; for example,
        // "/media" is compared as "/media/".
        String folder = remotePath.endsWith("/") ? remotePath : remotePath + "/";
        List<RemoteFile> entries = new ArrayList<>();
        try {
            for (RemoteFile entry : clientOf(config).list(config.url, remotePath, 1)) {
                // The answer describes the folder itself too.
                if (!entry.getRemotePath().equals(folder)) entries.add(entry);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return entries;
    }

    private static WebdavClient clientOf(SigninWebdavActivity.WebdavConfig config) {
        WebdavClient client = new WebdavClientImpl();
        // The stored token is decrypted on every call, the client receives the plain value, and a
        // new client is made for each call.
        client.setCredentials(config.username, SigninWebdavActivity.decrypt(config.token));
        return client;
    }
}
