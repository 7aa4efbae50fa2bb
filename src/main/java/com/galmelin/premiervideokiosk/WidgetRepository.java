/*
 * Builds the in-memory widget list for one screen area: first the widgets whose ids are in a
 * stored string set, sorted and renumbered, then widgets described by XML strings inside a stored
 * JSON array. reload clears the list and repeats both steps, so after constructing or reloading,
 * the stored-id widgets come before the XML ones. getWidgets hands out the list object itself, so
 * holders such as an adapter see later reloads and adds.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import app.prefs.WidgetConfigData;
import app.prefs.WidgetXmlParser;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * WidgetRepository holds the widget data elements loaded from preferences
 */
public class WidgetRepository {
    private Context context;
    private SharedPreferences prefs;
    private ArrayList<FragmentWidgetConfig> widgets;

    WidgetRepository(String widgetIdKey, String widgetXmlKey, Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        widgets = new ArrayList<>();
        reload(widgetIdKey, widgetXmlKey);
    }

    private void loadWidgetIds(String widgetIdKey) {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> idSet = prefs.getStringSet(widgetIdKey, Collections.emptySet());
        if (idSet != null) {
            for (String id : idSet) {
                FragmentWidgetConfig w = new FragmentWidgetConfig(id, context);
                widgets.add(w);
            }
        }

        // Ordering comes from FragmentWidgetConfig's compareTo; the loop then rewrites sort orders
        // as 0, 10, 20 and so on, so stored values 5, 7 and 100 become 0, 10 and 20.
        Collections.sort(widgets);

        int sortIndex = 0;
        for (FragmentWidgetConfig w: widgets) {
            w.setSortOrder(sortIndex * 10);
            editor.putInt(FragmentWidgetConfig.sortOrderKey + w.getWidgetId(), w.getSortOrder());
            sortIndex += 1;
        }
        // apply writes in the background; the in-memory sort orders are already updated.
        editor.apply();
    }

    private void loadXmlWidgets(String widgetXmlKey) {
        String widgetXmlParams = prefs.getString(widgetXmlKey, null);

        if (widgetXmlParams != null) {
            try {
                JSONArray root = new JSONArray(widgetXmlParams);
                // The loop index, not a count of parsed widgets, is passed on, so an item whose
                // parse returns null leaves a gap in the negative ids. A JSONException ends the
                // loop but keeps the widgets added before it.
                for (int i = 0; i < root.length(); i++) {
                    String item = root.getString(i);
                    WidgetXmlParser parser = new WidgetXmlParser();
                    WidgetConfigData widget = parser.parse(item);
                    if (widget != null) {
                        int itemId = WidgetIdStore.getInstance(context).assignXmlId(widgetXmlKey, i);
                        FragmentWidgetConfig w = new FragmentWidgetConfig(itemId, widget, context);
                        this.widgets.add(w);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.i("VideoKiosk", widgetXmlParams);
        }
    }

    void reload(String widgetIdKey, String widgetXmlKey) {
        widgets.clear();
        loadWidgetIds(widgetIdKey);
        loadXmlWidgets(widgetXmlKey);
    }

    /**
     * Linear scan that returns the first widget with the given id, or null when none matches.
     */
    public FragmentWidgetConfig findById(int id) {
        FragmentWidgetConfig w = null;
        Iterator<FragmentWidgetConfig> widgetIterator = this.widgets.iterator();

        while (widgetIterator.hasNext()) {
            w = widgetIterator.next();
            if (w.getWidgetId() == id) return w;
        }
        return null;
    }

    public void add(FragmentWidgetConfig widget) {
        widgets.add(widget);
    }

    public FragmentWidgetConfig getWidget(int idx) {
        return widgets.get(idx);
    }

    ArrayList<FragmentWidgetConfig> getWidgets() {
        return widgets;
    }

    public int getCount() {
        return widgets.size();
    }
}
