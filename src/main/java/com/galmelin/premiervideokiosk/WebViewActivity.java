/*
 * Opens a web page inside the kiosk from intent extras and can close itself after a timeout.
 * onCreate reads the extras, sets up the view and queues finish on the main-thread handler.
 * onDestroy clears that handler so a queued close never runs after teardown. The three click
 * methods drive the navigation bar.
 */
package com.galmelin.premiervideokiosk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the webextra_url extra. A webextra_timeout above 0 closes the screen
 * after that many seconds; webextra_shownavigation shows the back, forward and close buttons.
 */
public class WebViewActivity extends Activity {

    /**
     * Holds the delayed finish, so onDestroy can drop it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    VKWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Intent intent = getIntent();
        String url = intent.getStringExtra(getString(R.string.webextra_url));
        int timeout = intent.getIntExtra(getString(R.string.webextra_timeout), 0);
        boolean showNavigation = intent.getBooleanExtra(getString(R.string.webextra_shownavigation), false);

        findViewById(R.id.webnavigation).setVisibility(showNavigation ? View.VISIBLE : View.GONE);
        webView = findViewById(R.id.webview);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript follows the view's own javaScriptEnabled field, not an extra.
        webView.getSettings().setJavaScriptEnabled(webView.javaScriptEnabled);
        if (timeout > 0) {
            // Seconds become milliseconds as a long, e.g. 30 gives 30000, so a large timeout
            // cannot overflow int.
            handler.postDelayed(this::finish, timeout * 1000L);
        }
        // With no url the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, including the delayed finish.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * At the first page in history, back closes the screen.
     */
    public void backClick(View v) {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    public void forwardClick(View v) {
        if (webView.canGoForward()) webView.goForward();
    }

    public void closeClick(View v) {
        finish();
    }
}
