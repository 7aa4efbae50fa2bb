/*
 * Maps both the WebDAV picker's and the personal-cloud picker's view names onto the ids of the one
 * shared picker layout, so each picker keeps its own names while the views are shared. The two
 * blocks list the same thirteen ids in the same order, and nextcloud.ViewIds gives a third set of
 * names for them.
 */
package res;

import com.galmelin.premiervideokiosk.R;

/** The views of the cloud folder pickers' layouts (see LayoutIds), under the WebDAV picker's names. */
public final class ViewIds {
    /**
     * The title text is the picker_message view, which the Nextcloud names call pathLabel.
     */
    public static final int titleText = R.id.picker_message;
    public static final int dirListView = R.id.picker_folder_list;
    public static final int fileListView = R.id.picker_file_list;
    public static final int dirGridView = R.id.picker_folder_grid;
    public static final int fileGridView = R.id.picker_file_grid;
    public static final int progressBar = R.id.picker_progress;
    public static final int doneButton = R.id.picker_select;
    public static final int cancelButton = R.id.picker_cancel;
    public static final int upButton = R.id.picker_up;
    public static final int wifiButton = R.id.picker_wifi;
    public static final int signInButton = R.id.picker_sign_in;
    public static final int signOutButton = R.id.picker_sign_out;
    /**
     * The refresh button is the same view that the personal-cloud names call retry_button.
     */
    public static final int refreshButton = R.id.picker_refresh;

    // The personal-cloud folder picker's names for the same views.
    public static final int folder_title = R.id.picker_message;
    public static final int dir_list = R.id.picker_folder_list;
    public static final int file_list = R.id.picker_file_list;
    public static final int dir_grid = R.id.picker_folder_grid;
    public static final int file_grid = R.id.picker_file_grid;
    public static final int progress_bar = R.id.picker_progress;
    public static final int select_button = R.id.picker_select;
    public static final int cancel_button = R.id.picker_cancel;
    public static final int up_button = R.id.picker_up;
    public static final int wifi_settings_button = R.id.picker_wifi;
    public static final int sign_in_button = R.id.picker_sign_in;
    public static final int sign_out_button = R.id.picker_sign_out;
    public static final int retry_button = R.id.picker_refresh;
}
