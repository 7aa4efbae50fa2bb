/*
 * Maps the cloud folder picker's layout slots to this app's layout resources. Every item slot, for
 * folders and files, in list and grid alike, points at the same icon_text_chooser row.
 */
package app.resid.ui;

import com.galmelin.premiervideokiosk.R;

/**
 * The cloud folder picker's layouts: one plain set, as a list or as a grid. Folders and files
 * have the icon-and-name row of the app's other lists.
 */
public final class LayoutIds {
    public static final int gdFolder_List = R.layout.folder_picker_list;
    public static final int gdFolder_ListItem = R.layout.icon_text_chooser;
    public static final int gdFolder_FileListItem = R.layout.icon_text_chooser;
    public static final int gdFolder_Grid = R.layout.folder_picker_grid;
    public static final int gdFolder_GridItem = R.layout.icon_text_chooser;
    public static final int gdFolder_FileGridItem = R.layout.icon_text_chooser;
}
