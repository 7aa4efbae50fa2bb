package res;

import com.galmelin.premiervideokiosk.R;

/** The WebDAV folder picker's layouts: the cloud pickers' plain set (see app.resid.ui.LayoutIds). */
public final class LayoutIds {
    public static final int chooseFolderList = R.layout.folder_picker_list;
    public static final int chooseFolderGrid = R.layout.folder_picker_grid;
    public static final int dirListItem = R.layout.icon_text_chooser;
    public static final int fileListItem = R.layout.icon_text_chooser;
    public static final int dirGridItem = R.layout.icon_text_chooser;
    public static final int fileGridItem = R.layout.icon_text_chooser;
}
