/*
 * Accepts readable, non-hidden files whose extension names a playlist format. When built as
 * recursive, it also accepts directories that hold such a file at any depth. accept sends files to
 * isPlaylist and directories to containsPlaylist, which checks one directory's files first and
 * then recurses into the subdirectories it collected, stopping at the first match.
 */
package app.kiosk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class PlaylistFileFilter implements FileFilter
{

    public enum PlaylistFormat
    {
        M3U ("m3u"),
        M3U8 ("m3u8");

        private String extension;

        PlaylistFormat (String extension)
        {
            this.extension = extension;
        }
    }

    private final boolean recursive;

    public PlaylistFileFilter (boolean recursive)
    {
        this.recursive = recursive;
    }

    /**
     * A non-recursive filter rejects every directory.
     */
    private boolean containsPlaylist (File dir)
    {
        if (!recursive)
            return (false);

        final ArrayList<File> subdirs = new ArrayList<File>();
        // The filter returns only playlist files but records every subdirectory as a side effect,
        // so one listing serves both checks.
        File [] files = dir.listFiles (new FileFilter() {
            public boolean accept(File file) {
                if (file.isFile()) {
                    if (file.getName().equals(".nomedia"))
                        return (false);
                    return (isPlaylist (file));
                }

                if (file.isDirectory())
                    subdirs.add(file);

                return (false);
            }
        });

        // A null listing, as for an unreadable directory, counts as no files and leaves subdirs
        // empty.
        if (files != null && files.length > 0)
            return (true);

        for (File subdir : subdirs)
            if (containsPlaylist (subdir))
                return (true);

        return (false);
    }

    public String extensionOf (String name)
    {
        int index = name.lastIndexOf ('.');
        // A dot at index 0 yields null, so ".m3u" has no extension; "a.b.m3u" gives "m3u" and
        // "song." gives an empty string.
        return (index > 0 ? name.substring (index+1) :  null);
    }

    public String fileExtension (File f)
    {
        return (extensionOf (f.getName()));
    }

    private boolean isPlaylist (File f)
    {
        String extension = fileExtension (f);
        if (extension == null)
            return (false);

        try {
            // The extension is upper-cased and matched against the constant names, so "M3u8"
            // matches M3U8; an unknown or empty extension makes valueOf throw and the method
            // returns false.
            if (PlaylistFormat.valueOf(extension.toUpperCase()) != null)
                return (true);
        }
        catch (IllegalArgumentException ex) {}

        return (false);
    }

    public boolean accept(File file)
    {
        if (file.isHidden() || !file.canRead())
            return (false);

        if (file.isDirectory())
            return (containsPlaylist (file));

        else
            return (isPlaylist (file));
    }
}
