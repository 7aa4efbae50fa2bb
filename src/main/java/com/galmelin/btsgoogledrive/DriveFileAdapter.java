/*
 * Turns a list of Google Drive file records into rows for a list or grid, each showing the file's
 * name and a folder or file icon picked from its MIME type. The adapter reads its own list
 * reference, not ArrayAdapter's internal storage, so getCount and getItem both read that list, and
 * setItems swaps it without notifying the view. One flag enables or disables every row together.
 */
package com.galmelin.btsgoogledrive;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.api.services.drive.model.File;

import app.resid.ui.ResIdsDrawable;
import app.resid.ui.ResourceIds;

import java.util.List;

public class DriveFileAdapter extends ArrayAdapter<File> {

    private List<File> items;

    private int layoutResId;
    private boolean itemsEnabled;

    DriveFileAdapter(Context context, int layoutResourceId, List<File> items) {
        // No items reach the base class, so count and lookup come only from the overridden
        // getCount and getItem over items.
        super(context, layoutResourceId);
        this.items = items;
        layoutResId = layoutResourceId;
        itemsEnabled = true;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        ItemViewHolder holder;

        View rowV = convertView;
        if (rowV == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                rowV = inflater.inflate(layoutResId, parent, false);
            }
            holder = new ItemViewHolder();
            if (rowV != null) {
                holder.nameView = rowV.findViewById(ResourceIds.fileName);
                holder.iconView = rowV.findViewById(ResourceIds.fileIcon);


                rowV.setTag(holder);
            }
        } else {
            // A recycled row carries the holder that was attached through setTag when it was first
            // inflated.
            holder = (ItemViewHolder) rowV.getTag();
        }

        File item = getItem(position);
        String type = item.getMimeType();

        holder.nameView.setText(item.getName());
        // Only the Drive folder MIME type gets the folder icon; every other type gets the file
        // icon.
        if (type.contentEquals("application/vnd.google-apps.folder")) {
            // API 21 and later use the theme-aware getDrawable overload; older versions only offer
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.iconView.setImageDrawable(getContext().getResources().getDrawable(ResIdsDrawable.folderIcon, getContext().getTheme()));
            } else {
                holder.iconView.setImageDrawable(getContext().getResources().getDrawable(ResIdsDrawable.folderIcon));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.iconView.setImageDrawable(getContext().getResources().getDrawable(ResIdsDrawable.fileIcon, getContext().getTheme()));
            } else {
                holder.iconView.setImageDrawable(getContext().getResources().getDrawable(ResIdsDrawable.fileIcon));
            }
        }
        if (rowV != null) {
            // 0x00ffffff has alpha zero, so the row background is fully transparent and replaces
            // any colour a recycled row carried.
            rowV.setBackgroundColor(0x00ffffff);
        }
        return rowV;
    }

    @Override
    public File getItem(int position) {
        return items.get(position);
    }

    public void setItemsEnabled(boolean enabled) {
        itemsEnabled = enabled;
    }

    /**
     * Only the reference is replaced; the caller must call notifyDataSetChanged for the view to
     * redraw.
     */
    public void setItems(List<File> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // The position is ignored, so all rows are enabled or disabled at once.
        return itemsEnabled;
    }

    /**
     * Caches the two child views so recycled rows skip findViewById.
     */
    private class ItemViewHolder {
        TextView nameView;
        ImageView iconView;
    }
}
