package app.kiosk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class ImageFilter implements FileFilter {

    private final boolean recursive;

    public ImageFilter(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Used only for directories. Returns true when this folder, or any folder below it, holds at
     * least one image file. Without recursion every directory is rejected.
     */
    private boolean hasImage(File f) {
        // Not recursing? Then no, we don't have any images
        if (!recursive) return false;

        // Look through all possible files and folders
        ArrayList<File> folders = new ArrayList<File>();
        // The callback tests files and also collects subfolders, so deeper folders are searched
        // only after this whole level has no image.
        File[] files = f.listFiles(new FileFilter() {
            public boolean accept(File f) {
                // Is this a valid file?
                if (f.isFile()) {
                    // Skip the .nomedia marker file itself
                    if (f.getName().equals(".nomedia")) return false;
                    // Look for an image file instead
                    return isImageFile(f);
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

        // No images found, so look recursively through folders
        for (File folder : folders) {
            if (hasImage(folder)) return true;
        }

        // If nothing found, then we have to return false
        return false;
    }

    private boolean isImageFile(File f) {
        String extension = getFileExtension(f);
        if (extension == null) return false;
        try {
            // Upper-casing makes matching case-insensitive: "photo.JPG" gives "JPG" and matches
            // JPG. An unknown or empty extension makes valueOf throw.
            if (ImageFormat.valueOf(extension.toUpperCase()) != null) return true;
        } catch (IllegalArgumentException ex) {
            // Extension does not match a valid value in ImageFormat
        }
        return false;
    }

    @Override
    public boolean accept(File f) {
        // We need to be able to read it
        if (f.isHidden() || !f.canRead()) return false;
        // If we're a directory then recursively scan it
        if (f.isDirectory()) return hasImage(f);
        // Otherwise use our valid file extension list
        return isImageFile(f);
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
     * This lists the image formats that can be read.
     */
    public enum ImageFormat {
        PNG("png"), JPG("jpg"), JPEG("jpeg");

        private String extension;

        ImageFormat(String ext) {
            extension = ext;
        }
    }
}
