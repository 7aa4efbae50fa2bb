/*
 * Fixed resource ids for the folder picker: separate list and grid containers, while every item,
 * folder or file, in either mode shares one icon-and-text layout.
 */
package nextcloud;

import com.galmelin.premiervideokiosk.R;

/** The Nextcloud folder picker's layouts: the cloud pickers' plain set (see app.resid.ui.LayoutIds). */
public final class LayoutIds {
    public static final int listLayout = R.layout.folder_picker_list;
    public static final int gridLayout = R.layout.folder_picker_grid;
    public static final int folderListItem = R.layout.icon_text_chooser;
    public static final int fileListItem = R.layout.icon_text_chooser;
    public static final int folderGridItem = R.layout.icon_text_chooser;
    public static final int fileGridItem = R.layout.icon_text_chooser;
}
