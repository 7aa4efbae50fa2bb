/*
 * Hands out widget ids: positive ids come from a counter kept in preferences, and negative ids go
 * to XML-defined widgets per screen area. getInstance also moves widget sets stored in an older
 * per-id layout onto newly allocated ids, while the counter still equals baseId. One static editor
 * is shared by migration and allocation, so each allocateId commit also writes whatever migration
 * has staged.
 */
package com.galmelin.premiervideokiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class WidgetIdStore {
    /**
     * Preference key holding the last id handed out.
     */
    private static String nextIdKey = "PRIVATEVKWIDGETID";
    static int baseId;
    private static WidgetIdStore instance;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    /**
     * Last negative id given to each area, kept static so area C continues below B and area D
     * below C.
     */
    static class XmlIdOffsets {
        static int widgetBOffset = 0;
        static int widgetCOffset = 0;
        static int widgetDOffset = 0;
    }

    private static void migrateLegacyWidgets(String widgetKey, Context context) {
        Set<String> widgetSet = prefs.getStringSet(widgetKey, Collections.emptySet());

        if ((widgetSet != null) && !widgetSet.isEmpty()) {
            HashSet<String> newIdSet;

            // Only the first id is checked: if it already has the new-layout key, the whole set is
            // taken as migrated.
            String firstId = widgetSet.iterator().next();
            if (prefs.contains(FragmentWidgetConfig.vkWidgetIdKey + firstId)) return;

            // If legacy data found and migration is needed

            newIdSet = new HashSet<>();

            for (String legacyId: widgetSet) {
                FragmentWidgetConfig legacyWidget = new FragmentWidgetConfig(legacyId, context);

                editor.remove(FragmentWidgetConfig.urlKey + legacyId);
                editor.remove(FragmentWidgetConfig.timeoutKey + legacyId);
                editor.remove(FragmentWidgetConfig.sortOrderKey + legacyId);

                // allocateId commits the shared editor, so the removals just staged are written
                // together with the new counter.
                int widgetIdInt = instance.allocateId();
                String widgetId = "" + widgetIdInt;

                newIdSet.add(widgetId);
                int androidId = legacyWidget.getWidgetId();
                String widgetUrl = legacyWidget.getUrl();
                String widgetName = legacyWidget.getName();
                float timeout = legacyWidget.getTimeout();
                int sortOrder = legacyWidget.getSortOrder();

                // The old id is kept under androidWidgetIdKey, linking the new entry to the hosted
                // widget it came from.
                editor.putInt(FragmentWidgetConfig.androidWidgetIdKey + widgetId, androidId);

                if (widgetUrl != null) editor.putString(FragmentWidgetConfig.urlKey + widgetId, widgetUrl);
                if (widgetName != null) editor.putString(FragmentWidgetConfig.nameKey + widgetId, widgetName);

                editor.putFloat(FragmentWidgetConfig.timeoutFloatKey + widgetId, timeout);
                editor.putInt(FragmentWidgetConfig.sortOrderKey + widgetId, sortOrder);
            }
            // The area's set is replaced by the new ids; this put is written by the commit in
            // getInstance.
            editor.putStringSet(widgetKey, newIdSet);
        }
    }

    @SuppressLint("ApplySharedPref")
    public static WidgetIdStore getInstance(Context context) {
        if (WidgetIdStore.instance == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            editor = prefs.edit();
            instance = new WidgetIdStore();
        }

        Integer nextId =  prefs.getInt(nextIdKey, baseId);

        // True until the first id is allocated, so migration is retried on each call while no ids
        // exist and stops once a migrated widget moves the counter.
        if (baseId == nextId) {
            migrateLegacyWidgets("kAreaBWidgets", context);
            migrateLegacyWidgets("kAreaCWidgets", context);
            migrateLegacyWidgets("kAreaDWidgets", context);

            editor.commit();
        }

        return instance;
    }

    int allocateId() {
        // Example: with the counter at 5, this stores and returns 6.
        int nextId = prefs.getInt(nextIdKey, baseId);
        nextId += 1;
        editor.putInt(nextIdKey, nextId);
        editor.commit();

        return nextId;
    }

    // XML widgets get negative ids, each area continuing below the previous one
    int assignXmlId(String settingsKey, int index) {
        // Example: B items at indexes 0 to 2 get -1, -2 and -3; C index 0 then gets -4 and index 1
        // gets -5. C's ids depend on B having been assigned earlier in the same process; an
        // unknown key returns -1.
        int id = -1;
        switch(settingsKey) {
            case "kWidgetBXMLSettings":
                XmlIdOffsets.widgetBOffset = 0 - (index + 1);
                id = XmlIdOffsets.widgetBOffset;
                break;

            case "kWidgetCXMLSettings":
                XmlIdOffsets.widgetCOffset = XmlIdOffsets.widgetBOffset - (index + 1);
                id = XmlIdOffsets.widgetCOffset;
                break;

            case "kWidgetDXMLSettings":
                XmlIdOffsets.widgetDOffset = XmlIdOffsets.widgetCOffset - (index + 1);
                id = XmlIdOffsets.widgetDOffset;
                break;

            default:
                break;
        }
        return id;
    }
}
