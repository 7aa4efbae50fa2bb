/*
 * Names the server operations as enum constants; callers use name() as the URL's path segment.
 */
package com.galmelin.btspersonalcloud;

/** The personal-cloud server's requests for folders and files (see FileRequest). */
public class CloudApi {

    public enum FileAction {
        /** A folder and its entries, as JSON (see PersonalCloudClient). */
        list_folder,
        /** A file's content. */
        get_file
    }
}
