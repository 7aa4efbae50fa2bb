/*
 * Accepts readable, non-hidden schedule files by their extension. Only when built as recursive, it
 * also accepts directories that contain one somewhere below them. accept sends directories to
 * containsSchedule, which checks the files listed directly in a directory before descending
 * depth-first into the subdirectories gathered by the same listing.
 */
package app.kiosk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class ScheduleFileFilter implements FileFilter
{

    public enum ScheduleFormat
    {
        SCHEDULE("schedule");

        private String extension;

        ScheduleFormat(String extension)
        {
            this.extension = extension;
        }
    }

    private final boolean recursive;

    public ScheduleFileFilter(boolean recursive)
    {
        this.recursive = recursive;
    }

    private boolean containsSchedule(File dir)
    {
        if (!recursive)
            return (false);

        final ArrayList<File> subdirs = new ArrayList<File>();
        File[] files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                if (file.isFile())
                {
                    if (file.getName().equals(".nomedia"))
                        return (false);
                    return (isSchedule(file));
                }

                if (file.isDirectory())
                    subdirs.add(file);

                return (false);
            }
        });

        // Any one schedule file in this directory ends the search before its subdirectories are
        // visited.
        if (files != null && files.length > 0)
            return (true);

        for (File subdir : subdirs)
            if (containsSchedule(subdir))
                return (true);

        return (false);
    }

    public String extensionOf(String name)
    {
        int index = name.lastIndexOf('.');
        // For "week.schedule" the last dot is at index 4, giving "schedule"; a name with no dot,
        // or with only a leading dot, gives null.
        return (index > 0 ? name.substring(index + 1) : null);
    }

    public String fileExtension(File f)
    {
        return (extensionOf(f.getName()));
    }

    private boolean isSchedule(File f)
    {
        String extension = fileExtension(f);
        if (extension == null)
            return (false);

        try
        {
            // Only SCHEDULE can match, and the upper-cased extension is compared, so
            // "Week.SCHEDULE" is accepted; a mismatch throws IllegalArgumentException and the
            // method falls through to false.
            if (ScheduleFormat.valueOf(extension.toUpperCase()) != null)
                return (true);
        } catch (IllegalArgumentException ex)
        {
        }

        return (false);
    }

    public boolean accept(File file)
    {
        // Hidden or unreadable entries are rejected before the type check, whether they are files
        // or directories.
        if (file.isHidden() || !file.canRead())
            return (false);

        if (file.isDirectory())
            return (containsSchedule(file));

        else
            return (isSchedule(file));
    }
}
