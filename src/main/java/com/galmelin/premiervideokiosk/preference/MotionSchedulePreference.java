/*
 * Names the motion schedule's two stored settings, so every reader and writer of them uses the
 * same spelling.
 */
package com.galmelin.premiervideokiosk.preference;

/**
 * Preference keys of the motion schedule: with KEY_ENABLE set, camera motion turns the display on,
 * and it turns off again KEY_TIMEOUT_MINUTES (an int as text) after the last motion.
 */
public class MotionSchedulePreference {
    public static final String KEY_ENABLE = "kMotionScheduleEnable";
    public static final String KEY_TIMEOUT_MINUTES = "kMotionScheduleTimeoutMinutes";
}
