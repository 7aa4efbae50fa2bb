/*
 * Array adapter for the feed URL list whose single flag turns every row on or off at once. When
 * the flag is off, isEnabled and areAllItemsEnabled report false, so rows ignore taps, and getView
 * marks each row it draws as disabled.
 */
package com.galmelin.fragmentwidget.rss;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class FeedURLArrayAdapter extends ArrayAdapter<String> {
    boolean mIsEnabled=true;
    public FeedURLArrayAdapter(Context ctx, int txtViewResourceId,
                               ArrayList<String> objects) {
        super(ctx, txtViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setEnabled(mIsEnabled);
        return v;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return mIsEnabled;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return mIsEnabled;
    }

    /**
     * Takes effect on rows as they are next drawn.
     */
    public void setEnabled(boolean isEnabled){
        mIsEnabled=isEnabled;
    }
}
