/*
 * Defines the calls the WebDAV sync makes: set the credentials, then test, list or download by
 * URL, each throwing IOException on failure. WebdavClientImpl carries them out over HTTP.
 */
package webdav;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A WebDAV server's client: the folder listings and file downloads of the WebDAV sync, sent with
 * the user's name and password (HTTP Basic).
 */
public interface WebdavClient {

    /**
     * The credentials apply to every later call made on this client.
     */
    void setCredentials(String username, String password);

    /**
     * Asks for the folder at url. Throws when the URL is unusable, the server can't be reached or
     * it refuses (a wrong password answers 401).
     */
    void testConnection(String url) throws IOException;

    /** The content of the file at url; the caller reads and closes it. */
    InputStream get(String url) throws IOException;

    /**
     * The entry at remotePath below baseUrl (depth 0), then with depth 1 the entries in it. Their
     * paths are relative to baseUrl, as in RemoteFile.
     */
    List<RemoteFile> list(String baseUrl, String remotePath, int depth) throws IOException;
}
