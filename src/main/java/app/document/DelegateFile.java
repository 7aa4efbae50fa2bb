/*
 * Wraps an androidx DocumentFile so callers handle tree entries through one small type. fromUri
 * opens the root of the granted tree, and createFile, createDirectory, findFile and listFiles
 * return new wrappers around the entries they reach. Every other method forwards straight to the
 * wrapped document and returns its answer unchanged.
 */
package app.document;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * An entry of a document tree that the user granted (Storage Access Framework), for UniFile's
 * Uri branch: androidx DocumentFile, opened from the tree's Uri.
 */
public class DelegateFile {

    private final DocumentFile document;

    private DelegateFile(DocumentFile document) {
        this.document = document;
    }

    /**
     * Turns a null lookup or creation result into a null wrapper, so callers test the returned
     * DelegateFile for null rather than getting a wrapper around nothing.
     */
    private static DelegateFile wrap(DocumentFile document) {
        return document == null ? null : new DelegateFile(document);
    }

    public static DelegateFile fromUri(Context context, Uri treeUri) {
        return wrap(DocumentFile.fromTreeUri(context, treeUri));
    }

    public Uri getUri() {
        return document.getUri();
    }

    public DelegateFile createFile(String mimeType, String name) {
        return wrap(document.createFile(mimeType, name));
    }

    public DelegateFile createDirectory(String name) {
        return wrap(document.createDirectory(name));
    }

    public DelegateFile findFile(String name) {
        return wrap(document.findFile(name));
    }

    public String getName() {
        return document.getName();
    }

    public boolean canWrite() {
        return document.canWrite();
    }

    public boolean delete() {
        return document.delete();
    }

    public boolean exists() {
        return document.exists();
    }

    public boolean isDirectory() {
        return document.isDirectory();
    }

    public long lastModified() {
        return document.lastModified();
    }

    public long length() {
        return document.length();
    }

    /**
     * Builds a wrapper array of the same length and order as the document's children; unlike the
     * lookups, it calls the constructor directly and does not go through wrap.
     */
    public DelegateFile[] listFiles() {
        DocumentFile[] documents = document.listFiles();
        DelegateFile[] files = new DelegateFile[documents.length];
        for (int i = 0; i < documents.length; i++) files[i] = new DelegateFile(documents[i]);
        return files;
    }

    public boolean renameTo(String name) {
        return document.renameTo(name);
    }
}
