/*
 * Replaces Robolectric's answer to one Environment query with a fixed false, so app code that
 * checks for all-files access always takes the path for an app without it.
 */
package com.galmelin.premiervideokiosk;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric lists no external storage volume, so Environment.isExternalStorageManager() fails
 * there; this answers as a device without all-files access does. Named in robolectric.properties.
 */
@Implements(Environment.class)
public class ExternalStorageShadow extends ShadowEnvironment {

    @Implementation
    protected static boolean isExternalStorageManager() {
        return false;
    }
}
