/*
 * Holds the string keys under which the battery schedule's monitoring switches and its minimum and
 * maximum levels are stored.
 */
package com.galmelin.premiervideokiosk.preference;

/**
 * Preference keys of the battery schedule, as SettingsImporter stores them.
 */
public class BatterySchedulePreference {
    public static final String KEY_ENABLE_MONITOR_CHARGE = "kBatteryMonitorCharge";
    public static final String KEY_ENABLE_MONITOR_LEVEL = "kBatteryMonitorLevel";
    public static final String KEY_MIN_LEVEL = "kBatteryMinLevel";
    public static final String KEY_MAX_LEVEL = "kBatteryMaxLevel";
}
