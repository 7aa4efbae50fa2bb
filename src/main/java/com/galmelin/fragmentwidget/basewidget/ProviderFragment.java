/*
 * Hosts a widget view in a fragment whose SharedPreferences file is named by the fragment's tag,
 * so each tagged instance keeps its own settings. Every value is stored as a string, and the
 * static readers fall back to a default when it is missing or fails to parse. onCreate saves an
 * XML settings path from the arguments; after setupXMLSettingsHandler runs, a self-reposting
 * Runnable calls checkAndPushXML every minute and reapplies padding through
 * OnPreferencesUpdatedFromXML when the file changed, until onDestroyView stops it.
 */
package com.galmelin.fragmentwidget.basewidget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.galmelin.fragmentwidget.basewidget.preferences.Keys;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;
import com.galmelin.fragmentwidget.rss.RSSWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class ProviderFragment extends Fragment {

    public static final String TAG = "VKBUILTIN";

    /**
     * Set in onViewCreated; OnPreferencesUpdatedFromXML pads it, so that must not run before the
     * view exists.
     */
    public View mView;

    /**
     * A missing key yields the string form of def; matching ignores case, e.g. "FALSE" gives
     * false.
     */
    public static boolean getBooleanPreference(SharedPreferences preferences, String key, boolean def)
    {
        String sValue = preferences.getString(key, "" + def);
        String lValue = sValue.toLowerCase();
        switch(lValue)
        {
            case "true" : return true;
            case "false" : return false;
        }
        // Anything other than "false" counts as true
        return true;
    }

    /**
     * Accepts what Color.parseColor takes, such as "#RRGGBB" or a colour name; any parse failure
     * returns def.
     */
    public static int getColorPreference(SharedPreferences preferences, String key, int def)
    {
        String sValue = preferences.getString(key, "" + def);
        try {
            return Color.parseColor(sValue);
        }
        catch(Exception e)
        {
            return def;
        }
    }

    public static float getFloatPreference(SharedPreferences preferences, String key, float def)
    {
        String sValue = preferences.getString(key, "" + def);
        try {
            return Float.parseFloat(sValue);
        }
        catch(Exception e)
        {
            return def;
        }
    }

    /**
     * As with floats, a non-numeric string such as "12px" returns def instead of throwing.
     */
    public static int getIntPreference(SharedPreferences preferences, String key, int def)
    {
        String sValue = preferences.getString(key, "" + def);
        try {
            return Integer.parseInt(sValue);
        }
        catch(Exception e)
        {
            return def;
        }
    }

    /**
     * The four names, in any case, map to RSSWidget.justification ordinals; any other string,
     * including the digits of def used for a missing key, gives the left ordinal.
     */
    public static int getJustificationPreference(SharedPreferences preferences, String key, int def)
    {
        final int DEF = RSSWidget.justification.left.ordinal();
        String sValue = preferences.getString(key, "" + def);
        String lValue = sValue.toLowerCase();
        switch(lValue)
        {
            case "left" : return DEF;
            case "right" : return RSSWidget.justification.right.ordinal();
            case "center" : return RSSWidget.justification.center.ordinal();
            case "full" : return RSSWidget.justification.full.ordinal();
        }
        return DEF;
    }

    public static String getKey(String key, int index)
    {
        return key + "_" + index;
    }

    /**
     * The two indices are joined with no separator, so getKey("k", 1, 2) gives "k_12".
     */
    public static String getKey(String key, int index, int index2)
    {
        return key + "_" + index + index2;
    }

    public static String getKey(String key, String subkey, int index)
    {
        return key + "_" + subkey + index;
    }

    /**
     * "wide", "tall" or "marquee", in any case, map to RSSWidget.kind ordinals; anything else
     * gives the wide ordinal.
     */
    public static int getKindPreference(SharedPreferences preferences, String key, int def)
    {
        final int DEF = RSSWidget.kind.wide.ordinal();
        String sValue = preferences.getString(key, "" + def);
        String lValue = sValue.toLowerCase();
        switch(lValue)
        {
            case "wide" : return DEF;
            case "tall" : return RSSWidget.kind.tall.ordinal();
            case "marquee" : return RSSWidget.kind.marquee.ordinal();
        }
        return DEF;
    }

    /**
     * The stored form is that of Rect.flattenToString, "left top right bottom", e.g. "0 0 0 0".
     * def must not be null because it builds the fallback string; a value in another form gives def.
     */
    public static Rect getRectPreference(SharedPreferences preferences, String key, Rect def)
    {
        String sValue = preferences.getString(key, def.flattenToString());
        try {
            Rect rect = Rect.unflattenFromString(sValue);
            return rect != null ? rect : def;
        }
        catch(Exception e)
        {
            return def;
        }
    }

    /**
     * A missing padding key gives an empty Rect and so zero padding on every side; needs an
     * attached activity.
     */
    public void OnPreferencesUpdatedFromXML() {

        Context context = getActivity().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
        Rect padding = ProviderFragment.getRectPreference(preferences, Keys.kPadding, new Rect());
        mView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /**
     * Seconds; times 1000 it is the 60000 ms delay given to postDelayed.
     */
    private static final int CHECK_XMLSETTINGS_TIME = 60;
    Handler        mXMLSettingsHandler;
    Runnable       mXMLSettingsRunnable;

    /** @noinspection deprecation*/
    @SuppressLint("ApplySharedPref")
    public boolean checkAndPushXML()
    {
        // Returns true only when a readable file at the stored path, or at
        // getDefaultXMLSettingsPath(), is newer than the stored stamp and parses.
        String tag = getTag();
        Context context = getActivity().getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String sXMLPath = preferences.getString(Keys.kXMLFile, getDefaultXMLSettingsPath());
        File xmlFile = new File(sXMLPath);
        if(!(xmlFile.exists() && xmlFile.isFile() && xmlFile.canRead()))
            return false;

        // The stamp defaults to -1, so the first check of an existing file always goes on.
        long dateStored = preferences.getLong(Keys.kXMLFileLastModified, -1);
        long dateFile = xmlFile.lastModified();
        if(dateFile<=dateStored) {
            return false;
        }
        // Committed before parsing, so a file that then fails to parse is not read again until its
        // modification time changes.
        editor.putLong(Keys.kXMLFileLastModified, dateFile);
        editor.commit();

        XMLSettings xml = XMLSettings.parseXMLSettingsFile(xmlFile);
        // A malformed file parses to null: nothing to push.
        if(xml == null)
            return false;
        // Settings are pushed first, then RSSWidget writes the feeds for the same tag.
        xml.pushXMLSettingsToPreferences(preferences);
        RSSWidget.putFeedsToPreferences(getActivity().getApplicationContext(), tag, preferences);
        return true;
    }

    /**
     * The list follows the set's iteration order, which need not be insertion order; a missing key
     * returns def itself.
     */
    public ArrayList<String> getArrayListPreference(SharedPreferences preferences, String key, ArrayList<String> def)
    {
        Set<String> list = preferences.getStringSet(key, null);
        if(list!=null)
            return new ArrayList<>(list);
        return def;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        String tag = getTag();
        Bundle args = getArguments();
        if(args!=null) {
            // The literal equals Keys.kXMLFile, so the path lands where checkAndPushXML reads it;
            // apply writes asynchronously.
            String xmlPath = args.getString("kXMLFile", null);
            if(xmlPath!=null) {
                Context context = getActivity().getApplicationContext();
                SharedPreferences preferences = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(Keys.kXMLFile, xmlPath);
                editor.apply();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mView = view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Remove all settings Handlers
        if(mXMLSettingsHandler!=null)
            mXMLSettingsHandler.removeCallbacksAndMessages(null);
    }

    public void setupXMLSettingsHandler() {
        // Clearing the old handler means repeated calls leave only one polling loop.
        if(mXMLSettingsHandler!=null)
            mXMLSettingsHandler.removeCallbacksAndMessages(null);
        // Binds to the calling thread's Looper, where the Runnable also runs, so this must be
        // called on a thread that has one.
        mXMLSettingsHandler = new Handler();
        mXMLSettingsRunnable = () -> {
            boolean changed = checkAndPushXML();
            if(changed) OnPreferencesUpdatedFromXML();
            // Reposting keeps the check going every 60 seconds; the first run comes one full
            // interval after setup, not at once.
            mXMLSettingsHandler.postDelayed(mXMLSettingsRunnable, CHECK_XMLSETTINGS_TIME * 1000);
        };
        mXMLSettingsHandler.postDelayed(mXMLSettingsRunnable, CHECK_XMLSETTINGS_TIME * 1000);
    }

    public String getDefaultXMLSettingsPath() { return ConfigureActivity.DEFAULT_XML_PATH; }
}
