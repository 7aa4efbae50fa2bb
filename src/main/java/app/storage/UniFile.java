/*
 * Wraps either a java.io.File or a document-provider DelegateFile behind one file API, and whether
 * file is set decides which backing each operation uses. An optional displayName overrides the
 * reported name and path, and listFiles, createChild and mapTree set it so that children carry
 * paths relative to where a walk started. Only the Context constructors keep a context, which
 * delegate-backed output streams need.
 */
package app.storage;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.HashMap;

import app.document.DelegateFile;

public class UniFile {

    private String displayName;
    private File file;
    private String absolutePath;
    private DelegateFile delegate;
    private Uri uri;
    private WeakReference<Context> contextRef;

    public UniFile(File f) {
        // The path-based constructors fix absolutePath once, so it does not follow a later rename
        // of the file.
        absolutePath = f.getAbsolutePath();
        file = f;
    }

    public UniFile(String fn) {
        absolutePath = fn;
        file = new File(fn);
    }

    public UniFile(DelegateFile del) {
        uri = del.getUri();
        delegate = del;
    }

    /**
     * A failure to resolve the Uri is swallowed, which leaves delegate unset while uri is still
     * recorded.
     */
    public UniFile(Context context, Uri u) {
        contextRef = new WeakReference<Context>(context);
        uri = u;
        try {
            delegate = DelegateFile.fromUri(context, u);
        } catch (Exception e) {
        }
    }
    /**
     * Only the last name segment of child is created under parent, while displayName keeps child
     * as given; for example, child "a/b.txt" creates b.txt but reports the path "a/b.txt".
     */
    public UniFile(Context context, UniFile parent, String child) {
        contextRef = new WeakReference<Context>(context);
        displayName = child;
        File childFile = new File(child);
        String childFileName = childFile.getName();
        if (parent.isFileBacked()) {
            file = new File(parent.getFile(), childFileName);
            absolutePath = file.getAbsolutePath();
        } else {
            try {
                // The MIME type is derived from the child's file URL, and uri is filled in only
                // when the provider actually creates the document.
                String mimeType = StatusFormatter.getMimeType(childFile.toURL().toString());
                delegate = parent.getDelegate().createFile(mimeType, childFileName);
                if (delegate != null) {
                    uri = delegate.getUri();
                }
                displayName = child;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when decoding fails, so toString can yield null for a delegate-backed file.
     */
    private String decodeUrl(String url) {
        String s = null;
        try {
            s = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Walks depth first and keys each descendant by parentPath plus its name, giving it that key
     * as displayName; this replaces the trailing-separator name that listFiles set. Directories
     * recurse with a separator appended.
     */
    private void mapChildren(String parentPath, HashMap<String, UniFile> map) {
        UniFile[] kids = listFiles();
        for (UniFile kid : kids) {
            boolean isDir = kid.isDirectory();
            DelegateFile del = kid.getDelegate();
            File fil = kid.getFile();
            if (del != null) {
                kid.setDisplayName(parentPath + del.getName());
                map.put(parentPath + del.getName(), kid);
                if (isDir) { kid.mapChildren(parentPath + del.getName() + File.separator, map); }
            } else {
                kid.setDisplayName(parentPath + fil.getName());
                map.put(parentPath + fil.getName(), kid);
                if (isDir) { kid.mapChildren(parentPath + fil.getName() + File.separator, map); }
            }
        }
    }

    /**
     * Returns this file under parentPath plus every descendant; for example, mapTree("root/") on a
     * folder holding sub/x.txt yields the keys "root/", "root/sub" and "root/sub/x.txt".
     */
    public HashMap<String, UniFile> mapTree(String parentPath) {
        HashMap<String, UniFile> map = new HashMap<>();

        displayName = parentPath;
        map.put(parentPath, this);

        mapChildren(parentPath, map);

        return map;
    }

    private DelegateFile getDelegate() {
        return delegate;
    }

    private void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    private boolean isFileBacked() {
        return file != null;
    }

    public boolean canWrite() {
        return (isFileBacked() ? file.canWrite() : delegate.canWrite());
    }

    /**
     * The child directory is created when absent, on disk or in the document tree. Null only
     * when a document tree refuses it.
     */
    public UniFile createChild(String relativePath, String name) {
        UniFile child;
        if (isFileBacked()) {
            child = new UniFile(new File(getFile(), name));
            child.mkdir();
            child.setDisplayName(relativePath + name);
        } else {
            child = null;
            // An existing entry with this name is reused before any directory is created.
            DelegateFile del = getDelegate().findFile(name);
            if (del == null) del = getDelegate().createDirectory(name);
            if (del != null) {
                child = new UniFile(del);
                child.setDisplayName(relativePath + name);
            }
        }
        return child;
    }

    public boolean delete() {
        return (isFileBacked() ? file.delete() : delegate.delete());
    }

    public boolean exists() {
        boolean exists = (isFileBacked() ? file.exists() : delegate.exists());
        if (!exists) {
            // A missing target is only logged at info level, and callers still receive false.
            Log.i("Moose", "on the loose");
        }
        return exists;
    }

    public File getFile() {
        return file;
    }

    public String getPathString() {
        // Delegate-backed files report the URL-decoded URI string from toString.
        return (isFileBacked() ? file.getAbsolutePath() : toString());
    }

    public OutputStream openOutputStream() throws FileNotFoundException {
        OutputStream os;
        if (isFileBacked()) {
            os = new FileOutputStream(file);
        } else {
            // This needs the weakly held context to still be alive, so only instances built by a
            // Context constructor can open a document stream.
            os = contextRef.get().getContentResolver().openOutputStream(delegate.getUri());
        }
        return os;
    }

    /**
     * Precedence is displayName, then the absolute path, then the URI's last segment; File.getName
     * drops the trailing separator that listFiles adds, so "/a/b.txt/" gives "b.txt".
     */
    public String getName() {
        String name;
        if (displayName != null) {
            name = new File(displayName).getName();
        } else if (isFileBacked()) {
            name = new File(absolutePath).getName();
        } else {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * Uses the same precedence as getName but returns the whole string, so a listed child keeps
     * its trailing separator here.
     */
    public String getPath() {
        String path;
        if (displayName != null) {
            path = displayName;
        } else if (isFileBacked()) {
            path = absolutePath;
        } else {
            path = uri.getPath();
        }
        return path;
    }

    public boolean isDirectory() {
        return (isFileBacked() ? file.isDirectory() : delegate.isDirectory());
    }

    public long lastModified() {
        return (isFileBacked() ? file.lastModified() : delegate.lastModified());
    }

    public long length() {
        return (isFileBacked() ? file.length() : delegate.length());
    }

    /**
     * Each child's displayName is getPath(), ending in a separator, plus the name plus a separator,
     * even for plain files. For example, a parent path "/a/" or "/a" gives "/a/b.txt/". A directory
     * that cannot be listed gives no children.
     */
    public UniFile[] listFiles() {
        UniFile[] arrUniFil;
        String parentPath = getPath().endsWith(File.separator) ? getPath() : getPath() + File.separator;
        if (isFileBacked()) {
            File[] arrFil = file.listFiles();
            if (arrFil == null) arrFil = new File[0];
            arrUniFil = new UniFile[arrFil.length];
            int i = 0;
            for (File fil : arrFil) {
                UniFile unif = new UniFile(fil);
                unif.setDisplayName(parentPath + fil.getName() + File.separator);
                arrUniFil[i++] = unif;
            }
        } else {
            DelegateFile[] arrDel = delegate.listFiles();
            arrUniFil = new UniFile[arrDel.length];
            int i = 0;
            for (DelegateFile del : arrDel) {
                UniFile unif = new UniFile(del);
                unif.setDisplayName(parentPath + del.getName() + File.separator);
                arrUniFil[i++] = unif;
            }
        }
        return arrUniFil;
    }

    public boolean mkdir() {
        // Document-backed files never create a directory here, and createChild handles that case
        // instead.
        return (isFileBacked() ? file.mkdir() : false);
    }

    /**
     * False when the rename failed. The delegate branch only renames in place, to the target's
     * name.
     */
    public boolean renameTo(UniFile to) {
        if (isFileBacked()) {
            return file.renameTo(to.getFile());
        } else {
            return delegate.renameTo(to.getName());
        }
    }

    @Override
    public String toString() {
        return (isFileBacked() ? absolutePath : decodeUrl(uri.toString()));
    }

}
