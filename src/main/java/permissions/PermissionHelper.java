/*
 * Splits a permission answer into granted and denied lists by pairing each name with the result at
 * the same index. It then calls the receiver back once for each list that is not empty, granted
 * first.
 */
package permissions;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the answer to a run-time permission request on to the screen that asked, split into the
 * permissions granted and those denied.
 */
public class PermissionHelper {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * permissions and grantResults are parallel arrays, and grantResults must be at least as long
     * as permissions. A receiver that does not implement PermissionCallbacks is told nothing.
     */
    public static void dispatchResult(int requestCode, String[] permissions, int[] grantResults, Object receiver) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (receiver instanceof PermissionCallbacks) {
            PermissionCallbacks callbacks = (PermissionCallbacks) receiver;
            // An empty answer calls neither method, and a mixed answer calls both.
            if (!granted.isEmpty()) callbacks.onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty()) callbacks.onPermissionsDenied(requestCode, denied);
        }
    }
}
