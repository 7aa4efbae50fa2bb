/*
 * Maps the cloud folder picker's view slots to view ids in this app's picker layouts. Code that
 * looks up the picker's message, folder and file lists and grids, progress bar and buttons needs
 * only these constants.
 */
package app.resid.ui;

import com.galmelin.premiervideokiosk.R;

/** The views of the cloud folder picker's layouts (see LayoutIds). */
public final class ResourceIds {
    public static final int gdFolder_Message = R.id.picker_message;
    public static final int gdFolder_ListView = R.id.picker_folder_list;
    public static final int gdFolder_FileListView = R.id.picker_file_list;
    public static final int gdFolder_GridView = R.id.picker_folder_grid;
    public static final int gdFolder_FileGridView = R.id.picker_file_grid;
    public static final int gdFolder_ProgressBar = R.id.picker_progress;
    public static final int gdFolder_SelectButton = R.id.picker_select;
    public static final int gdFolder_CancelButton = R.id.picker_cancel;
    public static final int gdFolder_UpFolderButton = R.id.picker_up;
    public static final int gdFolder_FixConnectionButton = R.id.picker_wifi;
    public static final int gdFolder_SignInButton = R.id.picker_sign_in;
    public static final int gdFolder_SignOutButton = R.id.picker_sign_out;
    public static final int gdFolder_RefreshButton = R.id.picker_refresh;
    /**
     * The text and image views of the row, which RemoteFileAdapter fills with each entry's name
     * and a folder or file icon.
     */
    public static final int fileName = R.id.label;
    public static final int fileIcon = R.id.logo;
}
