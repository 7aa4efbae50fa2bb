/*
 * A binder callback that only logs the result of an HDMI-CEC command. It names the activity it was
 * given, or the kiosk when none was set.
 */
package com.galmelin.premiervideokiosk.util;

import android.app.Activity;
import android.hardware.hdmi.IHdmiControlCallback;
import android.util.Log;

/**
 * Receives the result of a one-touch-play sent through the hidden HDMI control service.
 */
public class MyHdmiControlCallback extends IHdmiControlCallback.Stub {

    /**
     * Left null until setActivity is called.
     */
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(int result) {
        Log.i("VideoKiosk", "HDMI-CEC command for " + (activity == null ? "the kiosk" : activity.getLocalClassName())
                + " completed with result " + result);
    }
}
