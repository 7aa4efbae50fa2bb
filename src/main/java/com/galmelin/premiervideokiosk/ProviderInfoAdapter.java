/*
 * Lists app widget providers for a chooser, one freshly inflated row per provider showing its
 * label and icon.
 */
package com.galmelin.premiervideokiosk;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProviderInfoAdapter extends ArrayAdapter<AppWidgetProviderInfo> {
    private final List<AppWidgetProviderInfo> providers;
    private PackageManager packageManager;

    ProviderInfoAdapter(Context context, List<AppWidgetProviderInfo> data) {
        super(context, R.layout.icon_text_chooser, data);
        this.providers = data;

        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        rowView = inflater.inflate(R.layout.icon_text_chooser, parent, false);

        TextView textView = rowView.findViewById(R.id.label);
        ImageView imageView = rowView.findViewById(R.id.logo);

        AppWidgetProviderInfo info = providers.get(position);

        textView.setText(info.label);
        // The icon is loaded by resource id from the provider's own package; when PackageManager
        // cannot find it the result is null and the app's launcher icon is shown instead.
        Drawable drawable = packageManager.getDrawable(info.provider.getPackageName(),  info.icon, null);

        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageResource(R.drawable.ic_launcher);
        }

        return rowView;
    }
}
