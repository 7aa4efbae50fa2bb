/*
 * Strips one trailing slash, then keeps what follows the last remaining slash, so a path without a
 * slash comes back unchanged. accountType does not change the result.
 */
package util;

/** Remote paths of the cloud syncs. */
public class PathUtil {

    /**
     * The item's own name, which the sync joins to its local parent path: "/Clips/a.mp4" and
     * "/Clips/Sub/" give "a.mp4" and "Sub", the root "/" gives "". The account type ("webdav",
     * "personalcloud") names the sync asking.
     */
    public static String prefixedPath(String accountType, String remotePath) {
        String path = remotePath.endsWith("/") ? remotePath.substring(0, remotePath.length() - 1) : remotePath;
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
