/*
 * Names the one request type the WebDAV sync makes.
 */
package com.galmelin.btswebdav;

/** The requests the WebDAV sync builds with WebdavUrlBuilder. */
public class WebdavRequest {

    public enum FileAction {
        /** A file's content. */
        get_file
    }
}
