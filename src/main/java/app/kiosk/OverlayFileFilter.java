package app.kiosk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class OverlayFileFilter implements FileFilter {

    private final boolean recursive;

    public OverlayFileFilter(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Used only for directories. True when this folder or any folder beneath it holds an
     * .overlay.png file. Without recursion every directory is rejected.
     */
    private boolean hasOverlayFile(File f) {
        // Not recursing? Then no, we don't have any overlays
        if (!recursive) return false;

        // Look through all possible files and folders
        ArrayList<File> folders = new ArrayList<File>();
        // Subfolders are gathered during the listing and searched only after this level has no
        // overlay.
        File[] files = f.listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Is this a valid file?
                if (f.isFile()) {
                    // Skip the .nomedia marker file itself
                    if (f.getName().equals(".nomedia")) return false;
                    // Look for an overlay file instead
                    return isOverlayFile(f);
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

        // No overlays found, so look recursively through folders
        for (File folder : folders) {
            if (hasOverlayFile(folder)) return true;
        }

        // If nothing found, then we have to return false
        return false;
    }

    private boolean isOverlayFile(File f) {
        String extension = getFileExtension(f);
        if (extension == null) return false;
        try {
            // Every other name is already rejected as null above, so this lookup only sees
            // "overlaypng".
            if (OverlayFormat.valueOf(extension.toUpperCase()) != null) return true;
        } catch (IllegalArgumentException ex) {
            // Extension does not match a valid value in OverlayFormat
        }
        return false;
    }

    @Override
    public boolean accept(File f) {
        // We need to be able to read it
        if (f.isHidden() || !f.canRead()) return false;
        // If we're a directory then recursively scan it
        if (f.isDirectory()) return hasOverlayFile(f);
        // Otherwise use our valid file extension list
        return isOverlayFile(f);
    }

    public String getFileExtension(File f) {
        return extractExtension(f.getName());
    }

    /**
     * Only the exact lower-case suffix ".overlay.png" counts, and it maps to "overlaypng", which
     * upper-cases to OVERLAYPNG. "a.OVERLAY.PNG" and plain ".png" names give null.
     */
    public String extractExtension(String filename) {
		// This one has a double extension, and we care about it!
        if (filename.endsWith(".overlay.png")) return "overlaypng";
        return null;
    }

    public enum OverlayFormat {
        OVERLAYPNG("overlay.png") ;

        private String extension;

        OverlayFormat(String ext) {
            extension = ext;
        }
    }
}
