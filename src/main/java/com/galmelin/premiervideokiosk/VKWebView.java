/*
 * A WebView that carries public page state fields for other code to read and set, and that saves
 * and finds offline page archives. An archive's file name is the PasswordHasher.hash of the URL
 * plus ".mht" inside a given directory. Because of this, saveArchive and getArchiveUrl with the
 * same URL and directory meet at the same file.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import util.PasswordHasher;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Locale;

public class VKWebView extends WebView {

    public String lastUrl;
    public boolean loading;
    public String pageTitle;
    public boolean scrollLocked = false;
    public int scrollY;
    public boolean zoomEnabled = false;
    /**
     * Starts at -1, as progress does below. This class never changes either field itself.
     */
    public int errorCode = -1;
    public boolean historyLocked = false;
    public boolean pageFinished = false;
    public String baseUrl;
    public boolean cacheEnabled = false;
    public boolean javaScriptEnabled = true;
    public float textZoom;
    public int progress = -1;

    public VKWebView(Context context,
                     AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns a file URL only when the archive exists and is readable. Otherwise it returns null,
     * including when the URL conversion fails.
     */
    public static String getArchiveUrl(File archiveDirectory, String url) {
        String archiveUrl = null;
        File file = archiveFile(archiveDirectory, url);
        if (file.exists() && file.canRead()) {
            try {
                archiveUrl = file.toURL().toString();
            } catch (MalformedURLException e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
        }
        return archiveUrl;
    }

    private static File archiveFile(File archiveDirectory, String url) {
        return new File(archiveDirectory, archiveFileName(url));
    }

    private static String archiveFileName(String url) {
        @SuppressWarnings("SpellCheckingInspection") final String archiveExtension = ".mht";
        return String.format(Locale.US, "%s%s", PasswordHasher.hash(url), archiveExtension);
    }

    private static String archiveFilePath(File archiveDirectory, String url) {
        return archiveFile(archiveDirectory, url).getAbsolutePath();
    }

    public void saveArchive(File archiveDirectory, String url) {
        // The check ignores case and matches any URL starting with "http", so https pages are
        // archived too. Other schemes are skipped without saving.
        if (url.toLowerCase().startsWith("http")) {
            String filePath = archiveFilePath(archiveDirectory, url);
            saveWebArchive(filePath);
        }
    }

    /**
     * Only calls the base class, so size changes behave exactly as in WebView.
     */
    @SuppressWarnings({"RedundantSuppression", "EmptyMethod"})
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
    }
}
