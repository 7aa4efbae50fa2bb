/*
 * Configures an RSS widget. The screen inflates its own layout and hosts a two-tab pager of
 * settings fragments. It also carries settings between an XML file, shared preferences and those
 * fragments. Loaded XML settings go first to the base class, then the page-one values and the feed
 * list are written into preferences, and each existing page fragment receives the settings. The OK
 * button stores the feeds for this widget ID and returns the widget's ID, name and package to the
 * caller. The pager must be set up in performExtraViewSetup before the methods that forward to the
 * fragments have any effect.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class ConfigureActivity extends com.galmelin.fragmentwidget.basewidget.ConfigureActivity {

    /**
     * Absolute path of the default XML settings file in the rss subfolder of the shared widget
     * folder, returned by getDefaultXMLSettingsPath.
     */
    public static final String      DEFAULT_XML_PATH = new File(DEFAULT_WIDGET_FOLDER, "/rss/settings.xml").getAbsolutePath();
    public static final int         INVALID_WIDGET_ID = 0;      // Value for an invalid widget ID

    /**
     * Stays null until performExtraViewSetup finds a ViewPager, and every method that forwards to
     * the page fragments checks it first.
     */
    ConfigureFPA                    mConfigureFPA = null;       // Configure Activity Fragment Pager Adapter

    private int                     mXMLKindOfWidget = -1;

    // Page 2 of settings

    public void chooseFile(View view) {
        // Choose an HMTL file
        Intent openFileIntent = new Intent(this, FileChooserActivity.class);
        // Extras tell the chooser what message to show and which extensions to accept; here the
        // only extension is html.
        openFileIntent.putExtra("kChooserMessage", "Choose an HTML file");
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add("html");
        openFileIntent.putExtra("kExtensions", extensions);
        // Request code 102 identifies this pick when its result comes back.
        startActivityForResult(openFileIntent, 102);
    }

    @Override
    public void clearXMLSettings() {
        // Clear the XML settings on each settings page
        if (mConfigureFPA != null) {
            // Either page may still be null, because the adapter creates a fragment only when the
            // pager first asks for that position.
            ConfigureFragment1  fragment1 = mConfigureFPA.getPage1Fragment();
            ConfigureFragment2  fragment2 = mConfigureFPA.getPage2Fragment();
            if (fragment1 != null) { fragment1.clearXMLSettings(); }
            if (fragment2 != null) { fragment2.clearXMLSettings(); }
        }
    }

    @SuppressLint("ApplySharedPref")
    public void configureOK(View v) {
        // The OK button was clicked in the configuration activity
        Intent resultValue = new Intent();
        // Put the feeds in preferences
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // RSSWidget is given the widget ID as a string, together with these preferences, to store
        // the feeds.
        RSSWidget.putFeedsToPreferences(getApplicationContext(), String.valueOf(mWidgetID), prefs);
        editor.commit();
        // The caller reads the widget's ID, name and package back from these extras.
        resultValue.putExtra("kWidgetID", mWidgetID);
        resultValue.putExtra("kWidgetName", mWidgetName);
        resultValue.putExtra("kWidgetPackage", mWidgetPackage);
        // Set our final result
        setResult(RESULT_OK, resultValue);
        // Finishing the activity hands the RESULT_OK intent back to whoever started it.
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void performExtraViewSetup() {
        // Opportunity to make extra calls in the view setup
        super.performExtraViewSetup();
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        ViewPager viewPager = findViewById(R.id.viewpager);
        // Without a ViewPager in the layout no adapter is made, so mConfigureFPA stays null and
        // clearing or updating the pages does nothing.
        if (viewPager == null) { return; }
        mConfigureFPA = new ConfigureFPA(getSupportFragmentManager(), this);
        viewPager.setAdapter(mConfigureFPA);
        if (tabLayout != null) {
            // The tabs take their labels from the adapter's page titles, and the pager starts on
            // the first page.
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(0);
        }
    }

    /* Put the page 1 settings from the XML into preferences */

    public void putFragment1(XMLSettings settings) {

        // Set whenever a value is put, so preferences are committed only if the XML supplied at
        // least one page-one setting.
        Boolean                 changed = false;
        SharedPreferences       prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        String  kindOfWidget = settings.getKindOfWidget();
        String  minutesPerFeed = settings.getMinutesPerFeed();
        String  itemsPerFeed = settings.getItemsPerFeed();
        String  secondsPerItem = settings.getSecondsPerItem();
        String  fontSizeTitle = settings.getFontSizeTitle();
        String  fontSizeDescription = settings.getFontSizeDescription();
        String  colorText = settings.getColorText();
        String  colorBackground = settings.getColorBackground();
        String  textHidden = settings.getTextHidden();
        String  justificationTitle = settings.getJustificationTitle();
        String  justificationDescription = settings.getJustificationDescription();
        String  pathImage1 = settings.getPathImage1();
        String  pathImage2 = settings.getPathImage2();

        // A setting missing from the XML comes back null and leaves the stored preference
        // untouched.
        if (kindOfWidget != null) {
            // Capitalizing and then lowercasing again leaves the whole value lowercase, so
            // "TICKER" is stored as "ticker".
            String          text = kindOfWidget.substring(0, 1).toUpperCase() + kindOfWidget.substring(1).toLowerCase();

            editor.putString("kKindOfWidget", text.toLowerCase());
            changed = true;
        }
        if (minutesPerFeed != null) { editor.putString("kMinutesPerFeed", minutesPerFeed);   changed = true; }
        if (itemsPerFeed != null) { editor.putString("kItemsPerFeed", itemsPerFeed);   changed = true; }
        if (secondsPerItem != null) { editor.putString("kSecondsPerItem", secondsPerItem);   changed = true; }
        if (fontSizeTitle != null) { editor.putString("kFontSizeTitle", fontSizeTitle);   changed = true; }
        if (fontSizeDescription != null) { editor.putString("kFontSizeDescription", fontSizeDescription);   changed = true; }
        if (colorText != null) { editor.putString("kColorText", colorText);   changed = true; }
        if (colorBackground != null) { editor.putString("kColorBackground", colorBackground);   changed = true; }
        if (textHidden != null) { editor.putString("kTextHidden", textHidden);   changed = true; }
        if (justificationTitle != null) {
            // Justification is stored lowercase in the same way, so "Center" becomes "center".
            String          text = justificationTitle.substring(0, 1).toUpperCase() + justificationTitle.substring(1).toLowerCase();
            editor.putString("kJustificationTitle", text.toLowerCase());   changed = true;
        }
        if (justificationDescription != null) {
            String          text = justificationDescription.substring(0, 1).toUpperCase() + justificationDescription.substring(1).toLowerCase();
            editor.putString("kJustificationDescription", text.toLowerCase());   changed = true;
        }
        if (pathImage1 != null) { editor.putString("kPathImage1", pathImage1);   changed = true; }
        if (pathImage2 != null) { editor.putString("kPathImage2", pathImage2);   changed = true; }

        if (changed == true) { editor.commit(); }

        return;
    }

    /* Put the list of feeds */

    @SuppressLint("ApplySharedPref")
    public void putFragment2(XMLSettings settings) {

        SharedPreferences       prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        ArrayList<String>       feeds = settings.getFeeds();

        // A missing or empty feed list leaves the stored list as it was instead of clearing it.
        if ((feeds == null) || (feeds.size() <= 0)) { return; }
        // Copying the feeds into a set drops duplicate entries and their order, because a
        // preference string set keeps no order.
        HashSet<String>         set = new HashSet<String>(feeds);
        editor.putStringSet("kListOfFeeds", set);
        editor.commit();
        return;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void putPreferencesFromXMLSettings(XMLSettings settings) {
        // Put the settings that were read in from the XML.
        super.putPreferencesFromXMLSettings(settings);
        // Runs after the base settings: page-one values first, then the feed list, each committing
        // its own edits.
        putFragment1(settings);
        putFragment2(settings);
        return;
    }

    @Override
    public void updateViewBasedOnXML(XMLSettings settings) {
        // Update the view with the settings that were loaded up from the XML file
        super.updateViewBasedOnXML(settings);
        if (mConfigureFPA != null) {
            ConfigureFragment1  fragment1 = mConfigureFPA.getPage1Fragment();
            ConfigureFragment2  fragment2 = mConfigureFPA.getPage2Fragment();
            // Each page fragment that has already been created is given the loaded settings so it
            // can adjust its controls.
            if (fragment1 != null) { fragment1.disableBasedOnXMLSettings(settings); }
            if (fragment2 != null) { fragment2.disableBasedOnXMLSettings(settings); }
        }
    }

    @Override
    public String getDefaultXMLSettingsPath() {
        // Return the default file name for the XML path.
        return DEFAULT_XML_PATH;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /* Inflate the layout to be used for setting up the configuration Activity for the widget */

    @Override
    public void setWidgetContentView () {
        // Set up the content view
        setContentView(R.layout.rss_configure_layout);
    }

}
