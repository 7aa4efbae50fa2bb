/*
 * Holds one widget's settings and keeps them in the default shared preferences. Each value is
 * stored under a prefix followed by the widget id, so "URL" with id 7 gives "URL7". One
 * constructor builds a fresh, disabled entry from WidgetConfigData; the other reads every stored
 * value back through the load helpers and resolveLabel. save writes the fields back in one editor,
 * but it does not write the info text or the enabled flag, and enabled starts false in both
 * constructors. compareTo lets a list of configs be sorted by sortOrder.
 */
package com.galmelin.premiervideokiosk;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.prefs.WidgetConfigData;

public class FragmentWidgetConfig implements Comparable<FragmentWidgetConfig>
{
    private int 			widgetId;					// The widget's own id.
    private int 			androidWidgetId;			// Android's app widget id, 0 when there is none.
    private int             sortOrder;					// Widgets can be shown in a certain order.
    private int             type;						// The type of widget to which the configuration refers.
    private float           timeout;                    // How long the widget remains.
    private boolean			enabled;					// Whether or not it's active.

    private String          url;
    private String          name;
    private String          info;
    private String          overlayUrlApp;
    private String          interactionKey;

    private String          fragmentPackage;

    private SharedPreferences preferences;

    /**
     * Each key is a prefix with the widget id appended, so the same prefix addresses the value of
     * every widget.
     */
    static String sortOrderKey = "SORTORDER";
    static String urlKey 				= "URL";
    static String timeoutKey            = "TIMEOUT";
    static String timeoutFloatKey       = "TIMEOUTF";
    static String nameKey = "kNAME";
    static String androidWidgetIdKey = "kANDROIDWIDGETID";
    static String vkWidgetIdKey = "kVKWIDGETID";
    static String overlayUrlAppKey = "kOVERLAYURLAPP";
    static String interactionKeyName = "kINTERACTIONKEY";

    private static String typeKey = "kTYPE";
    private static String fragmentPackageKey = "kFRAGMENTPACKAGE";

    /**
     * The four known types map to a package of their own, e.g. "rss" gives
     * "com.galmelin.fragmentwidget.rss"; any other type uses basewidget.
     */
    private String fragmentPackageFor(String a_type)
    {
        String      _packageName = "com.galmelin.fragmentwidget";
        String      _fwPackage = _packageName + "." + "basewidget";

        switch (a_type)
        {
            case "dateandtime":
            case "imagefolder":
            case "rss":
            case "url":
                _fwPackage = _packageName + "." + a_type;
                break;
        }

        return(_fwPackage);
    }

    private float loadTimeout(String a_widgetId)
    {
        // The result is -1 when neither key exists or the stored text does not parse as a float.
        float       _timeout = -1F;

        // TIMEOUTF holds the timeout as a float wherever it is written.
        if (preferences.contains(timeoutFloatKey + a_widgetId))
        {
            _timeout = preferences.getFloat(timeoutFloatKey + a_widgetId, -1F);
        }
        else
        {
            // Entries without TIMEOUTF read TIMEOUT as text. The "-1.0" default parses to the same
            // -1 as an absent value, and text such as "abc" is caught and also leaves -1.
            String      _timeoutString = preferences.getString(timeoutKey + a_widgetId, "-1.0");

            if (_timeoutString != null)
            {
                try
                {
                    _timeout = Float.parseFloat(_timeoutString);
                }
                catch (Exception ignored) {}
            }
        }

        return(_timeout);
    }

    private int loadType(String a_widgetId)
    {
        int     _type = preferences.getInt(typeKey + a_widgetId, -1);

        // A stored type wins. Without one, the type is 1 when no Android widget id is set and 0
        // otherwise. Because this reads androidWidgetId, the loading constructor must set that
        // field before it calls loadType.
        if (-1 == _type)
            _type = (getAndroidWidgetId() == 0) ? 1 : 0;

        return(_type);
    }

    /**
     * Builds a new, disabled entry from WidgetConfigData; null data leaves every field at its
     * default. save() writes it to the context's default preferences.
     */
    FragmentWidgetConfig(int a_widgetId, WidgetConfigData a_data, Context a_context)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(a_context);

        if (a_data != null)
        {
            setWidgetId("" + a_widgetId);
            setAndroidWidgetId(0);
            setSortOrder(a_data.getSortOrder());
            setTimeout(a_data.getTimeout());
            setUrl("");
            // The name and the package both come from the type string. "rss" gives the name "RSS"
            // and a package ending in ".rss", while an unlisted type gives "Unknown" and the
            // basewidget package.
            setName(typeLabel(a_data.getType()));
            setOverlayUrlApp(a_data.getOverlayUrlApp());
            setInteractionKey(a_data.getInteractionKey());
            // The stored type is fixed at 3 here, whatever the data's type string is; loadType
            // derives 0 or 1 only when no type is stored.
            setType(3);
            setFragmentPackage(fragmentPackageFor(a_data.getType()));
            setInfo(a_data.getInfo());
            setEnabled(false);
        }
    }

    /**
     * A non-numeric id falls back to WidgetIdStore.baseId.
     */
    public void setWidgetId(String a_widgetId)
    {
        int     _widgetId = 0;

        try
        {
            _widgetId = Integer.parseInt(a_widgetId);
        }
        catch (Exception e)
        {
            // Integer.parseInt also throws for null, so a null id ends here too. For example, "12"
            // gives 12 and "abc" gives the base id.
            _widgetId = WidgetIdStore.baseId;
        }

        widgetId = _widgetId;
    }

    /**
     * Looks up the name stored under "kNAME" + id first. If there is none and the Android id is
     * non-zero, it uses the Android provider's label, which needs VideoKioskActivity's static
     * manager to be set and the id to map to a provider. Otherwise it returns null.
     */
    String          resolveLabel(int a_widgetId, int a_androidWidgetId)
    {
        String      _label = preferences.getString(nameKey + a_widgetId, null);

        if (_label == null)
        {
            if (a_androidWidgetId != 0)
            {
                if (VideoKioskActivity.appWidgetManager != null)
                {
                    AppWidgetProviderInfo       _provider = VideoKioskActivity.appWidgetManager.getAppWidgetInfo
                            (a_androidWidgetId);

                    if (_provider != null)
                        _label = _provider.label;
                }
            }
        }

        return _label;
    }

    void save()
    {
        int     _widgetId = getWidgetId();
        SharedPreferences.Editor _editor = preferences.edit();

        // All values go through one editor. apply updates the in-memory preferences at once and
        // writes to storage in the background, so a read right after save sees the new values.
        _editor.putInt(androidWidgetIdKey + _widgetId, getAndroidWidgetId());
        _editor.putString(urlKey + _widgetId, getUrl());
        _editor.putFloat(timeoutKey + _widgetId, getTimeout());
        // loadTimeout reads TIMEOUTF.
        _editor.putFloat(timeoutFloatKey + _widgetId, getTimeout());
        _editor.putString(nameKey + _widgetId, getName());
        _editor.putString(overlayUrlAppKey + _widgetId, getOverlayUrlApp());
        _editor.putString(interactionKeyName + _widgetId, getInteractionKey());
        _editor.putInt(typeKey + _widgetId, getType());
        _editor.putInt(sortOrderKey + _widgetId, getSortOrder());
        _editor.putString(fragmentPackageKey + _widgetId, getFragmentPackage());
        _editor.apply();
    }

    FragmentWidgetConfig(String a_widgetId, Context a_context)
    {
        // The preferences must be set first, because every load helper reads them.
        preferences = PreferenceManager.getDefaultSharedPreferences(a_context);

        setWidgetId(a_widgetId);
        // The Android widget id is loaded before the name and the type, because resolveLabel and
        // loadType both depend on it.
        setAndroidWidgetId(loadAndroidWidgetId(a_widgetId));
        // Missing keys give defaults: sort order -1, Android id 0, timeout -1, and null for the
        // strings.
        setSortOrder(loadSortOrder(a_widgetId));
        setTimeout(loadTimeout(a_widgetId));
        setUrl(loadUrl(a_widgetId));
        setName(resolveLabel(getWidgetId(), getAndroidWidgetId()));
        setOverlayUrlApp(loadOverlayUrlApp(a_widgetId));
        setInteractionKey(loadInteractionKey(a_widgetId));
        setType(loadType(a_widgetId));
        setFragmentPackage(loadFragmentPackage(a_widgetId));
        setEnabled(false);
    }

    private String typeLabel(String a_type)
    {
        // These are labels for the same four types that fragmentPackageFor maps; any other type
        // stays "Unknown".
        String      _typeLabel = "Unknown";

        switch (a_type)
        {
            case "imagefolder":
                _typeLabel = "Image Folder";
                break;
            case "url":
                _typeLabel = "URL";
                break;
            case "rss":
                _typeLabel = "RSS";
                break;
            case "dateandtime":
                _typeLabel = "Date and Time";
                break;
        }

        return(_typeLabel);
    }

    private void setInteractionKey(String a_key) { interactionKey = a_key; }

    private void setOverlayUrlApp(String a_app) { overlayUrlApp = a_app; }

    @Override
    public int compareTo(FragmentWidgetConfig a_other)
    {
        // Sorts by ascending sortOrder: 2 against 5 gives -3, so the entry with 2 comes first. An
        // unset order of -1 sorts ahead of all non-negative ones.
        return(sortOrder - a_other.sortOrder);
    }

    int getAndroidWidgetId()
    {
        return(androidWidgetId);
    }

    boolean isEnabled()
    {
        return(enabled);
    }

    String getFragmentPackage()
    {
        return(fragmentPackage);
    }

    String getInteractionKey()
    {
        return(interactionKey);
    }

    public String getName()
    {
        return(name);
    }

    String getOverlayUrlApp()
    {
        return(overlayUrlApp);
    }

    int getSortOrder()
    {
        return(sortOrder);
    }

    public float getTimeout() { return(timeout); }

    public int getType() { return(type); }

    public String getUrl()
    {
        return(url);
    }

    int getWidgetId()
    {
        return(widgetId);
    }

    public String getInfo()
    {
        return(info);
    }

    private int loadAndroidWidgetId(String a_widgetId)
    {
        // Returns 0 when no Android widget is stored, which matches the field's meaning of none.
        return(preferences.getInt(androidWidgetIdKey + a_widgetId, 0));
    }

    private String loadFragmentPackage(String a_widgetId) { return(preferences.getString(fragmentPackageKey + a_widgetId, null)); }

    private String loadInteractionKey(String a_widgetId) { return(preferences.getString(interactionKeyName + a_widgetId, null)); }

    private String loadOverlayUrlApp(String a_widgetId) { return(preferences.getString(overlayUrlAppKey + a_widgetId, null)); }

    private int loadSortOrder(String a_widgetId)
    {
        return(preferences.getInt(sortOrderKey + a_widgetId, -1));
    }

    private String loadUrl(String a_widgetId)
    {
        return(preferences.getString(urlKey + a_widgetId, null));
    }

    void setEnabled(boolean a_enabled)
    {
        enabled = a_enabled;
    }

    void setFragmentPackage(String a_fragmentPackage)
    {
        fragmentPackage = a_fragmentPackage;
    }

    public void setName(String a_name)
    {
        name = a_name;
    }

    void setSortOrder(int a_sortOrder)
    {
        sortOrder = a_sortOrder;
    }

    public void setTimeout(float a_timeout) { timeout = a_timeout; }

    public void setType(int a_type) { type = a_type; }

    public void setUrl(String a_url)
    {
        url = a_url;
    }

    public void setInfo(String a_info) { info = a_info; }

    void setAndroidWidgetId(int a_androidWidgetId)
    {
        androidWidgetId = a_androidWidgetId;
    }
}
