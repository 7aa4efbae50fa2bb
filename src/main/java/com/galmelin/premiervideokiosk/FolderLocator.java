/*
 * Resolves the folders the kiosk reads media, playlists, schedules, settings and overlays from,
 * plus a readable HDMI sysfs directory. Each lookup tries a stored preference path first, then a
 * fixed chain of candidate directories on external storage and the system partition. Most
 * per-purpose folders look for a named sibling of the movie folder and then fall back to
 * getMovieFolder itself. All state is static, so getInstance must run before any lookup because it
 * binds the shared preferences; it also retries reading the device ANDROID_ID until one is
 * obtained. putSetting and setMovieFolder write overrides that later lookups read first.
 */
package com.galmelin.premiervideokiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;

public class FolderLocator {
    /**
     * Bound by the first getInstance call and read by every lookup; it stays null until then.
     */
    private static SharedPreferences prefs;
    private static FolderLocator instance = null;
    private static final String mediaSubfolder = "videokiosk" + File.separator + "media";
    /**
     * Device ANDROID_ID, used by getMovieFolder as a per-device folder name that it tries before
     * the shared folder names.
     */
    private static String androidId = null;

    /**
        This function is used to check pre-defined assumption about /sys folder, e.g.<p>
        "/sys/class/display/HDMI" or "/sys/devices/virtual/display/HDMI"
     */
    private boolean isReadableDirectory(String path) {
        // Any exception from the file checks leaves this false, so the caller simply moves on to
        // its next candidate path.
        boolean result = false;
        try {
            File d = new File(path);

            if (d.isDirectory() & d.canRead()) {
                result = true;
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
        Checks if parent contains child folder with given the name
     */
    private String findDirectory(File parent, String name) {
        // Yields the absolute path only when the child exists, is a directory and is readable;
        // otherwise, or on any exception, null, which callers read as "try the next candidate".
        String result = null;
        try {
            File d = new File(parent, name);
            if (d.exists() && d.isDirectory() && d.canRead()) {
                result = d.getAbsolutePath();
            }
        } catch (Exception e) {
            // Ignore Exceptions
        }
        return result;
    }

    /**
        Checks if there is a directory at given full path
     */
    private String checkDirectory(String path) {
        // Same test as findDirectory, but on a single full path; used for the fixed location on
        // the system partition.
        String result = null;
        try {
            File d = new File(path);

            if (d.exists() && d.isDirectory() && d.canRead()) {
                result = d.getAbsolutePath();
            }
        } catch (Exception e) {
            // Ignore exceptions
        }

        return result;
    }

    /**
        Finds the movie folder's parent dir
    */
    private File getMovieParentDir()  {
        String movieFolder;
        try {
            // When no movie folder is found, new File(null) throws a NullPointerException, which
            // is swallowed here so the result is null.
            movieFolder = this.getMovieFolder();
            return new File(movieFolder).getParentFile();
        } catch (Exception e){
            // Ignore exceptions
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    public static FolderLocator getInstance(Context context) {
        if (FolderLocator.instance == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            FolderLocator.instance = new FolderLocator();
        }

        if (androidId == null) {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        return FolderLocator.instance;
    }

    private String findSubfolder(String name) {
        try {
            // With no movie folder the parent is null, and File(null, name) then resolves the name
            // as a relative path.
            File parent = this.getMovieParentDir();
            File d = new File(parent, name);
            if (d.exists() && d.isDirectory() && d.canRead()) {
                return d.getAbsolutePath();
            }
        } catch (Exception e){
            // Ignore exceptions
        }
        return null;
    }

    @SuppressLint("SdCardPath")
    String findMediaFile(String name) {
        if (!name.startsWith("/")) {
            name = "/" + name;
        }

        File file = new File(this.getBackgroundFolder(), name);

        if (file.canRead() && file.isFile()) {
            return file.toURI().toString();
        }

        try {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), name);

            if (file.canRead() && file.isFile()) {
                return file.toURI().toString();
            }
        } catch (Exception e) {
            // Ignore ...
        }

        file = new File(Environment.getExternalStorageDirectory(), name);

        if (file.canRead() && file.isFile()) {
            return file.toURI().toString();
        }

        file = new File(Environment.getRootDirectory(), "/sdcard/" + name );

        if (file.canRead() && file.isFile()) {
            return file.toURI().toString();
        }

        file = new File(Environment.getRootDirectory(), name );

        if (file.canRead() && file.isFile()) {
            return file.toURI().toString();
        }

        return null;
    }

    String getBackgroundFolder() {
        // Background goes one step further than the other folders: it falls back to the overlay
        // folder, which itself ends at the movie folder.
        String path = prefs.getString("kBackgroundFolderPath", null);
        if (path == null)
            path = this.findSubfolder("background");
        if (path == null)
            path = this.getOverlayFolder();

        return path;
    }

    public String getGDriveFolder() {
        // Unlike the other folders, this one looks for a videokiosk directory in fixed places
        // rather than next to the movie folder, and uses the movie folder only last.
        String path = prefs.getString("kGDriveLocalolderPath", null);

        if (path == null) {
            path = this.findDirectory(
                    Environment.getExternalStorageDirectory(),
                            "videokiosk");
        }

        if (path == null) {
            path = this.findDirectory(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                            "videokiosk");
        }

        if (path == null) path = this.getMovieFolder();
        return path;
    }

    String getLocationFolder() {
        String path = prefs.getString("kLocationFolderPath", null);

        if (path == null) {
            path = this.findSubfolder("location");
        }
        if (path == null) path = this.getMovieFolder();

        return path;
    }

    /**
     * Checks paths to find the movie folder
     * @return String abs path to the movie folder
     */
    public String getMovieFolder() {
        // A stored path is returned as is, without checking that it still exists. Otherwise the
        // ANDROID_ID-named folder is tried first, under external storage and then under Movies.
        String path = prefs.getString("movie_folder_path", null);
        if (path == null) {
            if (androidId != null && androidId.length() > 0) {
                path = this.findDirectory(Environment.getExternalStorageDirectory(), androidId);
                if (path == null) {
                    path = this.findDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), androidId);
                }
            }
        }

        if (path == null) {
            path = this.findDirectory(Environment.getExternalStorageDirectory(), mediaSubfolder);
        }

        if (path == null) {
            path = this.findDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Video Kiosk");
        }

        if (path == null) {
            path = this.checkDirectory("/system/etc/movies/videokiosk");
        }

        if (path == null) {
            path = this.findDirectory(Environment.getExternalStorageDirectory(), "Video Kiosk");
        }

        if (path == null) {
            path = this.findDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                    mediaSubfolder);
        }

        if (path == null) {
            // Last resort: a folder name stored under another preference key, looked up at the
            // external storage root; the result stays null if that is missing too.
            String btsFolderName = prefs.getString("com.galmelin.btsdrive.kFolderName", null);

            if (btsFolderName != null) {
                path = this.findDirectory(Environment.getExternalStorageDirectory(), btsFolderName);
            }
        }
        return path;
    }

    public String getOverlayFolder() {
        String path = prefs.getString("kOverlayFolderPath", null);
        if (path == null) {
            path = this.findSubfolder("overlay");
        }

        if (path == null) path = this.getMovieFolder();

        return path;
    }

    public String getPlaylistFolder() {
        String path = prefs.getString("kPlaylistFolderPath", null);

        if (path == null) {
            path = this.findSubfolder("playlist");
        }

        if (path == null) path = this.getMovieFolder();

        return path;
    }

    String getScheduleFolder() {
        String path = prefs.getString("kScheduleFolderPath", null);

        if (path == null) {
            path = this.findSubfolder("schedule");
        }

        if (path == null) path = this.getMovieFolder();

        return path;
    }

    /**
     * Checks /sys paths to find readable `HDMI` folder
     *
     * @return String abs path to `HDMI` folder under /sys
     */
    public String getHdmiSysfsPath() {
        // A stored path is used only while it is still a readable directory; otherwise discovery
        // runs again. The discovered path is not saved, so probing repeats on each call.
        String path = prefs.getString("kPathToSysFSHDMI", null);
        if (path != null) {
            if (isReadableDirectory(path)) {
                return path;
            }
            path = null; // Force re-discovery
        }

        if (isReadableDirectory("/sys/class/display/HDMI")) {
            path = "/sys/class/display/HDMI";
        } else if (isReadableDirectory("/sys/devices/virtual/display/HDMI")) {
            path = "/sys/devices/virtual/display/HDMI";
        } else if (isReadableDirectory("/sys/class/display/display0.HDMI")) {
            path = "/sys/class/display/display0.HDMI";
        } else if (isReadableDirectory("/sys")) {
            path = "/sys";
        }

        return path;
    }

    String getSettingsFolder() {
        String path = prefs.getString("kXMLSettingsFolderPath", null);

        if (path == null) {
            path = this.findSubfolder("settings");
        }

        if (path == null) {
            path = this.getMovieFolder();
        }

        return path;
    }

    /**
     * The stored path is read first by getMovieFolder and so outranks every discovered candidate,
     * and through it every folder fallback.
     */
    void setMovieFolder(String path) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("movie_folder_path", path);
        editor.apply();
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public void putSetting(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

}
