/*
 * Picks the volume from the part of the document id before the first colon and appends the rest as
 * a relative path.
 */
package util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Turns a Uri from the document pickers into a file path: a file: Uri gives its path, a document
 * of the external storage provider ("primary:DCIM/x" or "1234-ABCD:x") the path on that volume.
 * Anything else, and null, gives null.
 */
public class DocumentPathResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"com.android.externalstorage.documents".equals(uri.getAuthority())) return null;
        String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
        // "primary", in any case, maps to the external storage directory; any other volume id,
        // such as 1234-ABCD, maps to /storage/1234-ABCD.
        File volume = "primary".equalsIgnoreCase(parts[0])
                ? Environment.getExternalStorageDirectory() : new File("/storage", parts[0]);
        // An id with nothing after the colon, or with no colon, such as "primary:", gives the
        // volume's own path.
        return parts.length > 1 && !parts[1].isEmpty() ? new File(volume, parts[1]).getPath() : volume.getPath();
    }
}
