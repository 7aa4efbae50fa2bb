/*
 * Maps the Nextcloud picker's view names onto the ids of the one shared picker layout, so that
 * picker keeps its own names while every cloud picker uses the same views. Each constant is only
 * an alias, and two names with the same id refer to the same view.
 */
package nextcloud;

import com.galmelin.premiervideokiosk.R;

/** The views of the cloud folder pickers' layouts (see LayoutIds), under the Nextcloud picker's names. */
public final class ViewIds {
    /**
     * The path label is the picker_message view, which res.ViewIds calls titleText and
     * folder_title.
     */
    public static final int pathLabel = R.id.picker_message;
    public static final int folderList = R.id.picker_folder_list;
    public static final int fileList = R.id.picker_file_list;
    public static final int folderGrid = R.id.picker_folder_grid;
    public static final int fileGrid = R.id.picker_file_grid;
    public static final int progressBar = R.id.picker_progress;
    public static final int confirmButton = R.id.picker_select;
    public static final int cancelButton = R.id.picker_cancel;
    public static final int upButton = R.id.picker_up;
    public static final int wifiButton = R.id.picker_wifi;
    public static final int signInButton = R.id.picker_sign_in;
    public static final int signOutButton = R.id.picker_sign_out;
    public static final int refreshButton = R.id.picker_refresh;
}
