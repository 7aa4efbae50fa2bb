package app.kiosk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class DataFileFilter implements FileFilter {

    private final boolean recursive;

    public DataFileFilter(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Used only for directories. True when this folder or any folder beneath it has a .location or
     * .geojson file. With recursive false every directory is rejected.
     */
    private boolean hasDataFile(File f) {
        // Not recursing? Then no, we don't have any data files
        if (!recursive) return false;

        // Look through all possible files and folders
        ArrayList<File> folders = new ArrayList<File>();
        // The callback tests files and also gathers subfolders, so deeper folders are searched
        // only after this level yields no match.
        File[] files = f.listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Is this a valid file?
                if (f.isFile()) {
                    // Skip the .nomedia marker file itself
                    if (f.getName().equals(".nomedia")) return false;
                    // Look for a valid data file instead
                    return isDataFile(f);
                } else if (f.isDirectory()) {
                    // Found a folder? Add it to our list
                    folders.add(f);
                    // But for now, don't add the folder to our search results
                    return false;
                }
                return false;
            }
        });

        // If any files were found, then we can use this folder
        if (files != null && files.length > 0) return true;

        // No data files found, so look recursively through folders
        for (File folder : folders) {
            if (hasDataFile(folder)) return true;
        }

        // If nothing found, then we have to return false
        return false;
    }

    private boolean isDataFile(File f) {
        String extension = getFileExtension(f);
        if (extension == null) return false;
        try {
            // "route.GeoJSON" upper-cases to GEOJSON and matches. An empty or unknown extension
            // makes valueOf throw.
            if (DataFormat.valueOf(extension.toUpperCase()) != null) return true;
        } catch (IllegalArgumentException ex) {
            // Extension does not match a valid value in DataFormat
        }
        return false;
    }

    @Override
    public boolean accept(File f) {
        // We need to be able to read it
        if (f.isHidden() || !f.canRead()) return false;
        // If we're a directory then recursively scan it
        if (f.isDirectory()) return hasDataFile(f);
        // Otherwise use our valid file extension list
        return isDataFile(f);
    }

    public String extractExtension(String filename) {
        // The extension follows the last period
        int dotIdx = filename.lastIndexOf('.');
        // A period at the very start is not an extension
        if (dotIdx > 0) return filename.substring(dotIdx + 1);
        return null;
    }

    public String getFileExtension(File f) {
        return extractExtension(f.getName());
    }

    /**
     * This lists the data formats that can be read.
     */
    public enum DataFormat {
        LOCATION("location"), GEOJSON("geojson") ;

        private String extension;

        DataFormat(String ext) {
            extension = ext;
        }
    }
}
