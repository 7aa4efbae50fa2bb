/*
 * Static helpers that read a Nextcloud server's entries by PROPFIND through the single-sign-on
 * API. Depth 0 returns one entry's own details, and depth 1 returns a folder together with its
 * children.
 */
package nextcloud;

import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Nextcloud account's folders, asked for through the single-sign-on API (PROPFIND). Paths start
 * with "/" (the top); a folder's ends with "/" and its mime type is "DIR".
 */
public final class RemoteFileService {

    private RemoteFileService() {
    }

    /**
     * The entry at path, of the account the API was made for; null when the server describes
     * none. A failed request throws.
     */
    public static RemoteFile fetchInfo(NextcloudAPI api, SingleSignOnAccount account, String path) throws IOException {
        // Depth 0 asks only about the entry itself, so the first result is that entry.
        List<RemoteFile> entries = api.propfind(path, 0);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * The folders and files in the folder at path. A failed request throws IllegalStateException
     * (its callers catch every exception), so a failure never reads as an empty folder.
     */
    public static List<RemoteFile> listFiles(NextcloudAPI api, String path) {
        // The folder's own entry ends in a slash, so "/Photos" becomes "/Photos/" for the
        // comparison below; "/" is left as it is.
        String folder = path.endsWith("/") ? path : path + "/";
        List<RemoteFile> entries = new ArrayList<>();
        try {
            for (RemoteFile entry : api.propfind(path, 1)) {
                // The answer describes the folder itself too.
                if (!entry.getRemotePath().equals(folder)) entries.add(entry);
            }
        } catch (IOException e) {
            // Wrapped unchecked so that listFiles needs no throws clause, while the failure still
            // reaches the caller.
            throw new IllegalStateException(e);
        }
        return entries;
    }
}
