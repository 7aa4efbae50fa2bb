package com.galmelin.premiervideokiosk;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

import androidx.work.Configuration;

import base.BaseApplication;

public class VideoKioskApplication extends BaseApplication implements Configuration.Provider {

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

    /**
     * WorkManager (the cloud folder sync's work) starts on first use with this configuration, as
     * its own start-up provider is not merged into this build's manifest.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
