/*
 * Adapts a list of installed apps for AppListActivity's list view; each row shows the app's label
 * and icon, loaded through the activity's PackageManager.
 */
package com.galmelin.premiervideokiosk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the app list: each installed app's label and icon.
 */
public class ApplicationListAdapter extends ArrayAdapter<ApplicationInfo> {

    private final PackageManager packageManager;

    public ApplicationListAdapter(AppListActivity activity, ArrayList<ApplicationInfo> apps) {
        super(activity, R.layout.icon_text_chooser, apps);
        packageManager = activity.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused with only its label and icon replaced; a new row is inflated
        // from the same layout given to the superclass. The label and icon are loaded again on
        // every call, on the UI thread.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.icon_text_chooser, parent, false);
        ApplicationInfo app = getItem(position);
        ((TextView) row.findViewById(R.id.label)).setText(app.loadLabel(packageManager));
        ((ImageView) row.findViewById(R.id.logo)).setImageDrawable(app.loadIcon(packageManager));
        return row;
    }
}
