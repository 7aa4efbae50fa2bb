/*
 * Configures a widget that shows a web page: the user types a URL or picks a local HTML file,
 * previews it in an embedded WebView, and confirms to save it under "kURL" in the widget's shared
 * preferences. A preview takes two loads. loadURL first loads about:blank, and when that page
 * finishes, the WebViewClient calls refreshURL, which normalizes the typed text and loads the real
 * address. The Test button stays disabled from the start of a preview until the real page finishes
 * or an error is reported. XML settings can supply the URL instead, and then the field and the
 * file button are locked.
 */
package com.galmelin.fragmentwidget.url;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ConfigureActivity
extends com.galmelin.fragmentwidget.basewidget.ConfigureActivity {

    /**
     * Fallback address ProviderFragment uses when no "kURL" preference has been stored.
     */
    public static final String DEFAULT_URL = "http://google.com/";

    /**
     * Built from the inherited DEFAULT_WIDGET_FOLDER with url/settings.xml appended;
     * getDefaultXMLSettingsPath returns it.
     */
    public static final String DEFAULT_XML_PATH = new File(DEFAULT_WIDGET_FOLDER,
            "/url/settings.xml").getAbsolutePath();

    // URL Widget settings
    EditText mURLET;
    Button mTestBN;
    Button mChooseLocalFileBN;
    /**
     * Preview view; its WebViewClient, set up in performExtraViewSetup, drives the Test button
     * state.
     */
    WebView mTestWV;

    //****************************************************************
    // Private methods
    //****************************************************************

    private void showURL() {

        // Reached only through refreshURL, after the about:blank page started by loadURL has
        // finished loading.
        String urlString = mURLET.getText().toString();

        if (!urlString.toLowerCase().matches("^\\w+://.*")) {
            urlString = "http://"+urlString;
        }

        // Writes the normalized text back, so the field shows exactly what is tested and what
        // handleOK later saves.
        mURLET.setText(urlString);

        if (!URLUtil.isValidUrl(urlString) || urlString.length() <= 7) {
            mTestBN.setEnabled(true);
            return;
        }

        mTestWV.loadUrl(urlString);
    }

    //****************************************************************
    // Public methods
    //****************************************************************

    @SuppressWarnings("unused")
    public void chooseFile(View theView) {

        Intent intent = new Intent(
                this,
                com.galmelin.btsdirectorychooser.FileChooserActivity.class
        );

        // Tells the chooser what message to show; the extensions list below limits it to .html
        // files.
        intent.putExtra(
                "kChooserMessage",
                "Choose an HTML file"
        );

        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("html");

        intent.putExtra(
                "kExtensions",
                extensions
        );

        // Request code 102 is matched in onActivityResult to pick up the chosen file.
        startActivityForResult(intent, 102);
    }

    /**
     * Undoes the locking done by updateViewBasedOnXML so the URL can be edited again.
     */
    public void clearXMLSettings() {
        mURLET.setEnabled(true);
        mChooseLocalFileBN.setEnabled(true);
    }

    /**
     * Saves and closes in one step; handleOK sets the result before finish() so the caller
     * receives it.
     */
    public void configureOK(View view)
    {
        handleOK(view);
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void handleOK(View view)
    {
        // The base class stores its own settings first; this method then adds the URL and the
        // result extras.
        super.handleOK(view);
        Intent resultValue = new Intent();
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString("kURL", mURLET.getText().toString());
        // apply writes in the background, unlike the synchronous commit used for XML-supplied
        // settings.
        editor.apply();

        resultValue.putExtra("kWidgetID", mWidgetID);
        resultValue.putExtra("kWidgetName", mWidgetName);
        resultValue.putExtra("kWidgetPackage", mWidgetPackage);

        // The result carries the widget's ID, name and package so the caller can tell which widget
        // was configured.
        setResult(RESULT_OK, resultValue);
    }

    public void loadURL(View theView)
    {
        // A disabled button ignores presses, so no second test can start until this one finishes
        // or fails.
        mTestBN.setEnabled(false);
        // Loading about:blank first clears the previous page; its onPageFinished callback then
        // triggers showURL for the real address.
        mTestWV.loadUrl("about:blank");
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent theData
    ) {
        super.onActivityResult(requestCode, resultCode, theData);

        // If the user selected a file
        if (requestCode == 102 &&
                resultCode == com.galmelin.btsdirectorychooser.FileChooserActivity.RESULT_SELECTED) {

            String theSelectedURLString = theData.getStringExtra(
                    "selected_uri"
            );

            if (theSelectedURLString != null) {
                try {
                    // The value is URL-decoded as UTF-8, so "%20" becomes a space; if decoding
                    // throws, the field keeps its previous text.
                    theSelectedURLString = URLDecoder.decode(theSelectedURLString, "UTF-8");
                    mURLET.setText(theSelectedURLString);
                } catch (Exception e) {}
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void performExtraViewSetup() {
        super.performExtraViewSetup();

        mURLET = findViewById(R.id.urlTV);
        mTestBN = findViewById(R.id.testButton);
        mChooseLocalFileBN = findViewById(R.id.chooseLocalFileButton);

        mTestWV = findViewById(R.id.urlWV);
        mTestWV.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // A load error ends the preview, so the button is re-enabled for another try.
                mTestBN.setEnabled(true);
            }

            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                // Only a call made at 100% progress is acted on.
                if (mTestWV.getProgress() == 100) {
                    // A finished real page ends the test; a finished about:blank is the first step
                    // started by loadURL and triggers the real load.
                    if (!url.equalsIgnoreCase("about:blank"))
                    {
                        mTestBN.setEnabled(true);
                    } else {
                        refreshURL(ConfigureActivity.this);
                    }
                }
            }
        }
        );

        mTestWV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });

        // These settings match the ones ProviderFragment applies to the widget's own WebView.
        mTestWV.getSettings().setJavaScriptEnabled(true);
        mTestWV.getSettings().setUseWideViewPort(false);
        mTestWV.getSettings().setLoadWithOverviewMode(true);
        mTestWV.getSettings().setSupportZoom(false);
        mTestWV.setBackgroundColor(Color.TRANSPARENT);
        mTestWV.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 2 is hardware

        mTestWV.getSettings().setMediaPlaybackRequiresUserGesture(false);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void putPreferencesFromXMLSettings(XMLSettings theSettings) {
        super.putPreferencesFromXMLSettings(theSettings);

        // Tracks whether any key was written, so commit runs only when the XML supplied a URL.
        Boolean shouldCommitPreferences = false;

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        String url = theSettings.getURL();

        if (url != null) {
            shouldCommitPreferences = true;
            editor.putString("kURL", url);
        }

        if (shouldCommitPreferences){
            // commit writes synchronously, so the URL is stored before this method returns.
            editor.commit();
        }
    }

    @Override
    public void updateViewBasedOnXML(XMLSettings theSettings) {
        super.updateViewBasedOnXML(theSettings);

        String url = theSettings.getURL();

        // An XML-supplied URL is shown, and the field and file button are disabled so it cannot be
        // changed here until clearXMLSettings runs.
        if (url != null) {
            mURLET.setText(url);
            mURLET.setEnabled(false);
            mChooseLocalFileBN.setEnabled(false);
        }
    }

    /**
     * Static bridge the anonymous WebViewClient uses, passing ConfigureActivity.this, to run
     * showURL.
     */
    static void refreshURL(ConfigureActivity theActivity) {
        theActivity.showURL();
    }

    public String getDefaultXMLSettingsPath()
    {
        return DEFAULT_XML_PATH;
    }

    public void setWidgetContentView()
    {
        // Supplies the layout holding the views that performExtraViewSetup looks up by ID.
        setContentView(R.layout.url_configure_layout);
    }
}
