/*
 * Holds widget settings read from an XML file as a string-keyed map and copies them into
 * SharedPreferences. parseXMLSettingsFile opens the file and hands the stream to
 * XMLSettingsPullParserHandler. The handler fills a new instance through the package-level
 * setters, addFeed and the padding methods, and the public getters read the same map by the same
 * keys. pushXMLSettingsToPreferences writes each map entry under its key, so these keys are also
 * the preference keys. The map is created lazily, so an empty instance answers null from every
 * getter except getPadding.
 */
package com.galmelin.fragmentwidget.basewidget.xmlsettings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class XMLSettings {

    /**
     * Maps each key to a String, the feed ArrayList or the padding Rect; it stays null until the
     * first put, which is why get checks it.
     */
    private Map<String, Object> mMap;

    /**
     * The same list object that is stored under kListOfFeeds, so appending here also updates the
     * map.
     */
    private ArrayList<String> mFeeds;
    /**
     * Rect created on the first getPadding call; the kPadding entry can later point to a different
     * Rect passed to setPadding.
     */
    private Rect mPadding;

    private Object get(String string) {
            if (mMap == null)
                return null;

            return mMap.get(string);
    }

    /**
     * Returns null when the file cannot be opened or the parse throws; a null can also mean no
     * settings root tag was reached, and a partly read file gives a partly filled object.
     */
    public static XMLSettings parseXMLSettingsFile(File file) {
        XMLSettings xmlSettings = null;
        InputStream inputStream = null;
        try {
            // A missing or unreadable file raises FileNotFoundException, an IOException, which
            // leaves inputStream null and skips parsing.
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
        }

        if (inputStream != null) {
            try {
                xmlSettings = new XMLSettingsPullParserHandler().parse(inputStream);
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return (xmlSettings);
    }

    /**
     * True only for "true" in any letter case, such as "TRUE"; null, "yes" or "1" give false.
     */
    public static boolean getBooleanFromString(String string) {
        return (string != null && string.equalsIgnoreCase("true"));
    }

    /**
     * The map is created on first use, and a repeated key replaces the earlier value.
     */
    private void put(String string, Object object) {
        if (mMap == null)
            mMap = new HashMap<>();

        mMap.put(string, object);
    }

    /**
     * Each getter casts the stored object to its type and returns null when the key was never set.
     */
    public String getBooleanShowDate() {
        return (String)get("kBooleanShowDate");
    }

    public String getBooleanShowTime() {
        return (String)get("kBooleanShowTime");
    }

    public String getColorBackground() {
        return (String)get("kColorBackground");
    }

    public String getColorText() {
        return (String)get("kColorText");
    }

    public ArrayList<String> getFeeds() {
        return (ArrayList<String>)get("kListOfFeeds");
    }

    public String getFontSizeDate() {
        return (String)get("kFontSizeDate");
    }

    public String getFontSizeDescription() {
        return (String)get("kFontSizeDescription");
    }

    public String getFontSizeTime() {
        return (String)get("kFontSizeTime");
    }

    public String getFontSizeTitle() {
        return (String)get("kFontSizeTitle");
    }

    public String getItemsPerFeed() {
        return (String)get("kItemsPerFeed");
    }

    public String getJustificationDescription() {
        return (String)get("kJustificationDescription");
    }

    public String getJustificationTitle() {
        return (String)get("kJustificationTitle");
    }

    public String getKindOfWidget() {
        return (String)get("kKindOfWidget");
    }

    public String getMinutesPerFeed() {
        return (String)get("kMinutesPerFeed");
    }

    public String getPathImage1() {
        return (String)get("kPathImage1");
    }

    public String getPathImage2() {
        return (String)get("kPathImage2");
    }

    public String getPathImages() {
        return (String)get("kPathImages");
    }

    public String getSecondsImage() {
        return (String)get("kSecondsImageTime");
    }

    public String getSecondsPerItem() {
        return (String)get("kSecondsPerItem");
    }

    public String getTextHidden() {
        return (String)get("kTextHidden");
    }

    public String getURL() {
        return (String)get("kURL");
    }

    public String getHoursPerDownload() {
        return (String)get("kHoursPerDownload");
    }

    /**
     * Setters are package-private except setURL and setPadding, so only code in this package fills
     * most values.
     */
    void setBooleanShowDate(String value) {
        put("kBooleanShowDate", value);
    }

    void setBooleanShowTime(String value) {
        put("kBooleanShowTime", value);
    }

    void setColorBackground(String value) {
        put("kColorBackground", value);
    }

    void setColorText(String value) {
        put("kColorText", value);
    }

    void setFontSizeDate(String value) {
        put("kFontSizeDate", value);
    }

    void setFontSizeDescription(String value) {
        put("kFontSizeDescription", value);
    }

    void setFontSizeTime(String value) {
        put("kFontSizeTime", value);
    }

    void setFontSizeTitle(String value) {
        put("kFontSizeTitle", value);
    }

    void setHoursPerDownload(String value) {
        put("kHoursPerDownload", value);
    }

    void setItemsPerFeed(String value) {
        put("kItemsPerFeed", value);
    }

    void setJustificationDescription(String value) {
        put("kJustificationDescription", value);
    }

    void setJustificationTitle(String value) {
        put("kJustificationTitle", value);
    }

    void setKindOfWidget(String value) {
        put("kKindOfWidget", value);
    }

    void setMinutesPerFeed(String value) {
        put("kMinutesPerFeed", value);
    }

    void setPathImage1(String value) {
        put("kPathImage1", value);
    }

    void setPathImage2(String value) {
        put("kPathImage2", value);
    }

    void setPathImages(String value) {
        put("kPathImages", value);
    }

    void setSecondsImage(String value) {
        put("kSecondsImageTime", value);
    }

    void setSecondsPerItem(String value) {
        put("kSecondsPerItem", value);
    }

    void setTextHidden(String value) {
        put("kTextHidden", value);
    }

    public void setURL(String value) {
        put("kURL", value);
    }

    /**
     * The list is created and put into the map once; later calls append to that same list without
     * another put, and duplicate feeds are kept.
     */
    void addFeed(String string) {
        if (mFeeds == null) {
            mFeeds = new ArrayList<>();
            put("kListOfFeeds", mFeeds);
        }

        mFeeds.add(string);
    }

    /**
     * The first call puts a new Rect with all sides 0 under kPadding, replacing any Rect set
     * earlier; after that it returns whatever is under kPadding, including a Rect given to
     * setPadding later.
     */
    public Rect getPadding () {
        if (mPadding == null) {
            mPadding = new Rect();
            put ("kPadding", mPadding);
        }

        return (Rect)get ("kPadding");
    }

    public void setPadding (Rect padding) {
        put ("kPadding", padding);
    }

    /**
     * Feeds go in as a string set, so duplicates collapse and order is lost, e.g. [a, b, a]
     * becomes {a, b}; padding goes in as flattenToString text that Rect.unflattenFromString can
     * read back; other value types are skipped.
     */
    @SuppressLint("ApplySharedPref")
    public void pushXMLSettingsToPreferences(SharedPreferences settings) {
            SharedPreferences.Editor editor = settings.edit();
            Object object;
            HashSet<String> set;
            // With no map nothing is written and the editor is never committed.
            if (mMap == null)
                return;

            for (String key : mMap.keySet()) {
                    object = mMap.get(key);

                    if (object instanceof String)
                            editor.putString(key, (String)object);
                    else if (object instanceof ArrayList) {
                            set = new HashSet<>((ArrayList<String>) object);
                            editor.putStringSet(key, set);
                    } else if (object instanceof Rect) {
                            editor.putString(key, ((Rect)object).flattenToString());
                    }
            }

            // commit writes synchronously, so the values are stored when this returns; the
            // SuppressLint annotation silences the lint hint that prefers apply.
            editor.commit();
    }

    @Override
    public String toString() {
            // Gives "null" when nothing was ever stored.
            return (String.valueOf(mMap));
    }
}
