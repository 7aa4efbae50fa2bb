/*
 * Builds one log line per status code in the form "timestamp: name status". Codes for whole-run
 * events swap the name for a category label, and codes without a case read "Unknown". It also
 * looks up a MIME type from a URL's file extension.
 */
package app.storage;

import android.webkit.MimeTypeMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class StatusFormatter {
    public static String formatStatus(int status_code, String fileName) {
        // The date and time use the device's default locale and time zone, so the text varies by
        // device; Locale.US below affects only the %s formatting.
        String timestamp = DateFormat.getDateTimeInstance().format(new Date());
        // Prefix is the file name unless the status replaces it with a category label
        String prefix = String.format(Locale.US, "%s: %s", timestamp, fileName);
        String statusText;
        // For example, code 2 with "a/b.txt" gives "<timestamp>: a/b.txt Downloaded", while code
        // 101 gives "<timestamp>: Download Status: Finished", with no name.
        switch (status_code) {
            case (0):
                statusText = "Up to date";
                break;
            case (1):
                statusText = "Created";
                break;
            case (2):
                statusText = "Downloaded";
                break;
            case (3):
                statusText = "Downloading";
                break;
            case (100):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "Started";
                break;
            case (-1):
                statusText = "Removed";
                break;
            case (999):
                statusText = "Error";
                break;
            case (101):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "Finished";
                break;
            case (102):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "Cancelled";
                break;
            case (103):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Subscription Status:");
                statusText = "Not Found";
                break;
            case (104):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "No Network";
                break;
            case (105):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Log Status:");
                statusText = "Cleared";
                break;
            case (106):
                statusText = "Got Cloud Info";
                break;
            case (107):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "Stopped";
                break;
            case (108):
                prefix = String.format(Locale.US, "%s: %s", timestamp, "Download Status:");
                statusText = "New Worker";
                break;
            case (109):
                statusText = "Scanned";
                break;
            default:
                statusText = "Unknown";
                break;
        }
        return prefix + " " + statusText;
    }

    /**
     * Returns null when the MIME map knows no type for the extension taken from the URL.
     */
    public static String getMimeType(String fileUrl) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
