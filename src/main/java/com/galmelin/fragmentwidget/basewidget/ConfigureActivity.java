/*
 * Runs the fixed start-up of every widget configure screen and leaves the rest to subclasses
 * through empty hooks. onCreate reads the widget's extras, lets the subclass set its layout and
 * find its views, and records the XML settings path in the widget's preferences. It then either
 * loads that file and calls the two XML hooks, or calls clearXMLSettings. The OK and cancel
 * buttons end in handleOK and handleCancel, and chooseFolder starts a folder picker whose result
 * comes back under request code 100 or 101.
 */
package com.galmelin.fragmentwidget.basewidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.fragmentwidget.basewidget.preferences.Keys;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;

import java.io.File;

/**
 * Base of the widgets' configure screens. It is started with the extras kWidgetID, kWidgetName and
 * kWidgetPackage, keeps the widget's settings in the preferences file named by the widget id (the
 * tag its ProviderFragment gets), and applies the screen's XML settings file when one is readable:
 * its values go into the preferences and lock their controls.
 */
public class ConfigureActivity extends AppCompatActivity {

    /**
     * The default folder and settings file sit under the root of external storage and are fixed
     * when the class loads.
     */
    public static final String DEFAULT_WIDGET_FOLDER =
            new File(Environment.getExternalStorageDirectory(), "videokiosk/widget").getAbsolutePath();
    public static final String DEFAULT_XML_PATH = new File(DEFAULT_WIDGET_FOLDER, "settings.xml").getAbsolutePath();

    protected int mWidgetID;
    protected String mWidgetName;
    protected String mWidgetPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing kWidgetID gives 0, so the settings would go to the preferences file named "0".
        mWidgetID = intent.getIntExtra("kWidgetID", 0);
        mWidgetName = intent.getStringExtra("kWidgetName");
        mWidgetPackage = intent.getStringExtra("kWidgetPackage");

        // Views must exist before updateViewBasedOnXML runs below, so both hooks come first.
        setWidgetContentView();
        performExtraViewSetup();

        // The provider polls the XML file named under kXMLFile: the one this screen reads.
        String path = getXMLSettingsPath();
        getSharedPreferences().edit().putString(Keys.kXMLFile, path).apply();
        File file = new File(path);
        // A missing or unreadable file is not parsed; a parse result of null is treated the same
        // way and clears the XML settings.
        XMLSettings xml = file.isFile() && file.canRead() ? XMLSettings.parseXMLSettingsFile(file) : null;
        if (xml != null) {
            putPreferencesFromXMLSettings(xml);
            updateViewBasedOnXML(xml);
        } else {
            clearXMLSettings();
        }
    }

    /** The widget's own settings, in the file its ProviderFragment reads by its tag. */
    public SharedPreferences getSharedPreferences() {
        // The file is named by the widget id as decimal text; for example, id 42 uses the file
        // "42".
        return getSharedPreferences(String.valueOf(mWidgetID), MODE_PRIVATE);
    }

    /**
     * Subclasses may override this to read another file; the base returns the default path.
     */
    public String getXMLSettingsPath() {
        return getDefaultXMLSettingsPath();
    }

    public String getDefaultXMLSettingsPath() {
        return DEFAULT_XML_PATH;
    }

    public void setWidgetContentView() {
    }

    /** Finds the screen's views; runs before the XML settings are applied to them. */
    public void performExtraViewSetup() {
    }

    public void putPreferencesFromXMLSettings(XMLSettings settings) {
    }

    public void updateViewBasedOnXML(XMLSettings settings) {
    }

    public void clearXMLSettings() {
    }

    /** Subclasses save their fields and set the result; the base's kXMLFile is already saved. */
    public void handleOK(View view) {
    }

    public void handleCancel() {
        // ManageWidgetsActivity ignores a cancelled built-in configuration, so no widget is added.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void configureCancel(View view) {
        handleCancel();
    }

    /**
     * Picks a folder: the system's document tree picker (request 100) where the device has one,
     * else the app's own chooser (request 101), which returns it under "selected_dir".
     */
    public void chooseFolder(View view) {
        Intent tree = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (tree.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(tree, 100);
        } else {
            startActivityForResult(new Intent(this, FileChooserActivity.class)
                    .putExtra("kChooserMessage", "Choose a folder").putExtra("kChooseFolder", true), 101);
        }
    }
}
