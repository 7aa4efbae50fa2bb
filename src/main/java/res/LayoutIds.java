/*
 * Gives the WebDAV picker and the personal-cloud picker their own layout names, all resolving to
 * one list layout, one grid layout and one item layout. Folder and file items, in both list and
 * grid, share icon_text_chooser, so a change to it affects all four item kinds in both pickers.
 */
package res;

import com.galmelin.premiervideokiosk.R;

/** The WebDAV folder picker's layouts: the cloud pickers' plain set (see app.resid.ui.LayoutIds). */
public final class LayoutIds {
    public static final int chooseFolderList = R.layout.folder_picker_list;
    public static final int chooseFolderGrid = R.layout.folder_picker_grid;
    /**
     * All four item names below resolve to this same layout.
     */
    public static final int dirListItem = R.layout.icon_text_chooser;
    public static final int fileListItem = R.layout.icon_text_chooser;
    public static final int dirGridItem = R.layout.icon_text_chooser;
    public static final int fileGridItem = R.layout.icon_text_chooser;

    // The personal-cloud folder picker's names for the same set.
    public static final int activity_choose_folder_list = R.layout.folder_picker_list;
    public static final int activity_choose_folder_grid = R.layout.folder_picker_grid;
    public static final int dir_list_item = R.layout.icon_text_chooser;
    public static final int file_list_item = R.layout.icon_text_chooser;
    public static final int dir_grid_item = R.layout.icon_text_chooser;
    public static final int file_grid_item = R.layout.icon_text_chooser;
}
