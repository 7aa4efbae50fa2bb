/*
 * Keeps static screen-on and user-present flags in step with screen-off, screen-on and
 * user-present broadcasts. It also forwards each of these broadcasts to the static activity when
 * one is set: screen off stops playback, screen on calls onPlaybackIdle, and user present
 * schedules a deferred start.
 */
package com.galmelin.premiervideokiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver
{
    /**
     * Static, so other code can read the state without a receiver instance. Both flags start true.
     */
    public static boolean screenOnFlag = true;
    public static boolean userPresentFlag = true;

    /**
     * When this is null, the receiver only updates the flags.
     */
    public static VideoKioskActivity activity = null;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                    screenOnFlag = false;
                    userPresentFlag = false;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    // An unlocked user implies the screen is on, so both flags end up true.
                    if (!userPresentFlag) {
                        userPresentFlag = true;
                    }
                    if (!screenOnFlag) {
                        screenOnFlag = true;
                    }
                    break;
                case Intent.ACTION_SCREEN_ON:
                    screenOnFlag = true;
                    userPresentFlag = true;
                    break;
            }
        }

        if (activity != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    activity.stopPlaybackTask();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    activity.onPlaybackIdle();
                    break;
                case Intent.ACTION_USER_PRESENT:
                    activity.scheduleDeferredStart();
                    break;
            }
        }
    }

}
