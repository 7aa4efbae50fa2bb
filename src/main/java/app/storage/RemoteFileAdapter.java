/*
 * Backs a list or grid in a cloud folder picker with its own list of RemoteFile entries. It
 * overrides getItem and getCount, so the ArrayAdapter's internal list is left empty. getView
 * reuses or inflates the given row layout and fills its name and icon views. One enabled flag
 * governs every row at once.
 */
package app.storage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.owncloud.android.lib.resources.files.model.RemoteFile;

import app.resid.ui.ResIdsDrawable;
import app.resid.ui.ResourceIds;

import java.io.File;
import java.util.List;

/**
 * The rows of a cloud folder picker over RemoteFile entries (WebDAV and the servers alike): each
 * entry's name with a folder or file icon, as DriveFileAdapter shows Drive's. setItems only swaps
 * the list, so callers then call notifyDataSetChanged.
 */
public class RemoteFileAdapter extends ArrayAdapter<RemoteFile> {

    private final int layoutResId;
    private List<RemoteFile> items;
    private boolean enabled = true;

    public RemoteFileAdapter(Context context, int layoutResourceId, List<RemoteFile> items) {
        super(context, layoutResourceId);
        this.layoutResId = layoutResourceId;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Reuses a recycled row when the list offers one. The row layout must contain the
        // ResourceIds.fileName and fileIcon views.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
        // The shown name is the last segment of the remote path, so "/Videos/a.mp4" shows as
        // "a.mp4" and "/Videos/Clips/" as "Clips". A mime type of exactly "DIR" picks the folder
        // icon.
        RemoteFile item = getItem(position);
        ((TextView) row.findViewById(ResourceIds.fileName)).setText(new File(item.getRemotePath()).getName());
        ((ImageView) row.findViewById(ResourceIds.fileIcon)).setImageResource(
                "DIR".contentEquals(item.getMimeType()) ? ResIdsDrawable.folderIcon : ResIdsDrawable.fileIcon);
        return row;
    }

    @Override
    public RemoteFile getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void setItems(List<RemoteFile> items) {
        this.items = items;
    }

    /** Every row at once: a disabled picker takes no clicks while it loads. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabled;
    }
}
