/*
 * Turns a path into the name to show for it, giving an empty string for null, a fixed label for
 * the bare separator and the last path segment otherwise, and holds the progress broadcast action
 * that logActivity sends.
 */
package app.storage;

import java.io.File;

public class FileNameHelper {
    public static String PROGRESS_ACTION = "com.galmelin.btsdrive.PROGRESS";

    public static String getFileName(String path) {
        if (path == null) {
            return "";
        } else if (path.equals(File.separator)) {
            return "My NextCloud";
        } else {
            return new File(path).getName();
        }
    }
}
