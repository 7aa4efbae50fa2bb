package com.galmelin.premiervideokiosk;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import base.BaseApplication;

public class VideoKioskApplication extends BaseApplication {

    @Override public void onCreate() {
        super.onCreate();
        // From API P, WebView data cannot be shared across processes, so each process gets its own
        // suffix. Failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WebView.setDataDirectorySuffix(Application.getProcessName());
            } catch (Exception ignored) {}
        }
    }
}
