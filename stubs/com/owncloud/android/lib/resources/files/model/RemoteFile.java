package com.owncloud.android.lib.resources.files.model;

/**
 * Stand-in for the ownCloud/Nextcloud Android library's RemoteFile model (not served): one entry
 * of a WebDAV folder listing, as webdavimpl.WebdavClientImpl reads it from a PROPFIND answer (and
 * btspersonalcloud.PersonalCloudClient from the personal cloud's JSON).
 * The remote path is relative to the server's base URL and starts with "/"; a folder's path ends
 * with "/" and its mime type is "DIR".
 */
public class RemoteFile {

    private final String remotePath;
    private String mimeType;
    private String etag;
    private String remoteId;
    private long modifiedTimestamp;
    private long length;

    public RemoteFile(String path) {
        // No check here; the real constructor throws IllegalArgumentException for a null or empty
        // path or one not starting with "/".
        remotePath = path;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    /** Milliseconds since the epoch. */
    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }
}
