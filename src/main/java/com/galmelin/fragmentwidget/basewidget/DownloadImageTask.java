/*
 * Fetches one image off the UI thread into a file. It writes first to a ".part" file beside the
 * target and renames it only after the whole stream has been copied, so the target never holds a
 * partly written image.
 */
package com.galmelin.fragmentwidget.basewidget;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the URL given to execute into the file given to the constructor. A URL that cannot be
 * fetched (such as the error items' bare "error.png") leaves no file.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Boolean> {

    private final File mFile;

    public DownloadImageTask(Context context, File file) {
        mFile = file;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File part = new File(mFile.getPath() + ".part");
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, removes the partial file and reports false.
            part.delete();
            return false;
        }
        // The result is true only when the rename succeeds.
        return part.renameTo(mFile);
    }
}
