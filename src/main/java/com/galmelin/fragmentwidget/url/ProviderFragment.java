/*
 * Shows the configured URL in a WebView inside a widget fragment. onViewCreated finds the WebView
 * and lets the base class check and push XML settings. It then calls OnPreferencesUpdatedFromXML,
 * which reads "kURL" from the preferences file named by the fragment tag, falling back to
 * ConfigureActivity.DEFAULT_URL, configures the WebView and loads the page.
 */
package com.galmelin.fragmentwidget.url;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galmelin.fragmentwidget.R;

public class ProviderFragment
extends com.galmelin.fragmentwidget.basewidget.ProviderFragment {

    String mURL;
    WebView mWebView;

    @Override
    public void OnPreferencesUpdatedFromXML() {
        super.OnPreferencesUpdatedFromXML();

        SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences(getTag(), Context.MODE_PRIVATE);
        mURL = preferences.getString("kURL", ConfigureActivity.DEFAULT_URL);

        // With a WebViewClient set, tapped links load inside this view rather than in an external
        // browser.
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null); // 2 is hardware

        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Scroll bars are hidden so the page fills the widget area without bars.
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.loadUrl(mURL);
    }

    @Override
    public void onViewCreated(View theView, Bundle savedInstanceState) {
        super.onViewCreated(theView, savedInstanceState);

        // Must be assigned before OnPreferencesUpdatedFromXML runs below, because that method uses
        // it without a null check.
        mWebView = theView.findViewById(R.id.widgetView);

        checkAndPushXML();
        OnPreferencesUpdatedFromXML();
        setupXMLSettingsHandler();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup topView,
            Bundle savedInstanceState
    ) {
        // get all of our views in the layout
        return inflater.inflate(
                R.layout.url_provider_fragment,
                topView,
                false
        );
    }
}
