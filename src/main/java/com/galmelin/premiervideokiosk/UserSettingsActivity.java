/*
 * Builds the settings screen from the preference resource and fills its two list entries with
 * parallel value and label lists. The schedule list holds the default-calendar choice, then the
 * device's calendars, then the schedule folder's files. The fence list holds the location folder's
 * data files. The cloud entry shows a provider chooser, and the chosen row's index selects the
 * picker to start; that index, carried in the request code, later selects the matching alarm
 * receiver in onActivityResult. CLOUD_PICKERS and CLOUD_ALARM_RECEIVERS must stay index-aligned
 * with each other and with R.array.cloud_providers.
 */
package com.galmelin.premiervideokiosk;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import app.kiosk.DataFileFilter;
import app.kiosk.ScheduleFileFilter;
import app.kiosk.ScheduleManager;
import app.storage.SyncAlarm;

import com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity;
import com.galmelin.btsgoogledrive.VKDriveAlarmReceiver;
import com.galmelin.btswebdav.ChooseWebdavFolderActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The settings screen, opened from the kiosk by a double tap. Its preferences come from
 * res/xml/preferences.xml; the schedule and fence entries offer what the folders and calendars
 * hold, and the cloud entry opens the chosen provider's folder picker.
 */
public class UserSettingsActivity extends PreferenceActivity {

    /** Whether the app is the device owner; RebootPreference shows it. */
    static boolean deviceOwner;

    /** The folder pickers of the cloud entry, in R.array.cloud_providers order. */
    static final Class<?>[] CLOUD_PICKERS = { ChooseGoogleDriveFolderActivity.class,
            ChooseWebdavFolderActivity.class,
            com.galmelin.btsnextcloud.ChooseNextCloudFolderActivity.class,
            com.galmelin.btspersonalcloud.ChoosePersonalCloudFolderActivity.class };
    /** The receivers of each provider's sync alarm, in the same order. */
    static final Class<?>[] CLOUD_ALARM_RECEIVERS = { VKDriveAlarmReceiver.class,
            com.galmelin.btswebdav.VKDriveAlarmReceiver.class,
            com.galmelin.btsnextcloud.VKDriveAlarmReceiver.class,
            com.galmelin.btspersonalcloud.VKDriveAlarmReceiver.class };
    /**
     * Base request code: provider i is started with 100 + i, and onActivityResult subtracts the
     * base to get i back. For example, 102 selects index 2 in both class arrays.
     */
    static final int REQUEST_CLOUD_FOLDER = 100;
    /**
     * Extras read from the picker's result and stored under the same keys. The alarm call below
     * reads them back by position, so reordering this array changes which value reaches which
     * argument.
     */
    static final String[] CLOUD_RESULT_KEYS = { "com.galmelin.btsdrive.kFolderID", "com.galmelin.btsdrive.kFolderName",
            "com.galmelin.btsdrive.kAccountName", "com.galmelin.btsdrive.kAccountType" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyManager policy = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // A missing policy service counts as not device owner. The flag is set before the
        // preferences are inflated, so preferences created from the XML can already read it.
        deviceOwner = policy != null && policy.isDeviceOwnerApp(getPackageName());
        addPreferencesFromResource(R.xml.preferences);

        FolderLocator folders = FolderLocator.getInstance(this);
        ArrayList<String> sources = new ArrayList<>();
        ArrayList<String> sourceNames = new ArrayList<>();
        // The first value pairs the default calendar with the no-schedule label, so choosing it
        // selects no schedule.
        sources.add(getString(R.string.DefaultCalendar));
        sourceNames.add(getString(R.string.no_schedule));
        try {
            // Appends the device's calendar names to sources.
            ScheduleManager.listCalendars(this, sources);
        } catch (SecurityException e) {
            // Without the calendar permission only the schedule files are offered.
        }
        // Calendar names serve as their own labels. sourceNames holds one entry here, so the
        // sublist from index 1 copies every calendar just appended. For example, sources [default,
        // A, B] gives names [no schedule, A, B].
        sourceNames.addAll(sources.subList(sourceNames.size(), sources.size()));
        // Schedule files follow the calendars, with the absolute path as the value and the file
        // name as the label.
        addFiles(folders.getScheduleFolder(), new ScheduleFileFilter(false), sources, sourceNames);
        offer(getString(R.string.kScheduleCalendar), sources, sourceNames);

        // Unlike the schedule list, the fence list has no leading "none" entry.
        ArrayList<String> fences = new ArrayList<>();
        ArrayList<String> fenceNames = new ArrayList<>();
        addFiles(folders.getLocationFolder(), new DataFileFilter(false), fences, fenceNames);
        offer(getString(R.string.kLocationFences), fences, fenceNames);

        findPreference("cloud_folder").setOnPreferenceClickListener(preference -> {
            new AlertDialog.Builder(this).setItems(R.array.cloud_providers, (dialog, which) ->
                    startActivityForResult(new Intent(this, CLOUD_PICKERS[which]), REQUEST_CLOUD_FOLDER + which)).show();
            return true;
        });
    }

    /**
     * Appends each accepted file in listFiles order. A null folder, or one that listFiles cannot
     * read (it returns null), adds nothing.
     */
    private static void addFiles(String folder, java.io.FileFilter filter, ArrayList<String> values, ArrayList<String> names) {
        File[] files = folder == null ? null : new File(folder).listFiles(filter);
        if (files == null) return;
        for (File file : files) {
            values.add(file.getAbsolutePath());
            names.add(file.getName());
        }
    }

    /**
     * Entries and values pair up by index, so both lists must have the same length and order.
     */
    private void offer(String key, ArrayList<String> values, ArrayList<String> names) {
        ListPreference list = (ListPreference) findPreference(key);
        list.setEntries(names.toArray(new String[0]));
        list.setEntryValues(values.toArray(new String[0]));
    }

    /**
     * Stores the folder a cloud provider's picker returns. With downloads on, that provider's sync
     * starts now (its alarm, due at once), every kGDriveDownloadHours hours (1 when unset) into
     * the kGDrivePathPreference folder (the worker's own when unset).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes below the base belong to other requests. A cancelled picker or a result
        // with no data changes nothing.
        if (requestCode < REQUEST_CLOUD_FOLDER || resultCode != RESULT_OK || data == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // A missing extra is written as null, which SharedPreferences treats as removing that key.
        for (String key : CLOUD_RESULT_KEYS) editor.putString(key, data.getStringExtra(key));
        // commit writes synchronously, so the folder is stored before the alarm below is
        // scheduled.
        editor.commit();
        if (!prefs.getBoolean(getString(R.string.kEnableDownload), false)) return;
        int minutes = 60;
        try {
            // Hours are converted to minutes. For example, "1.5" gives round(90.0) = 90, and
            // "0.01" gives round(0.6) = 1.
            minutes = Math.round(Float.parseFloat(prefs.getString(getString(R.string.kGDriveDownloadHours), "1")) * 60);
        } catch (NumberFormatException e) {
            // An unreadable interval keeps the hourly sync.
        }
        // requestCode minus the base picks the receiver that matches the picker started for that
        // provider.
        SyncAlarm.scheduleAlarm(this, CLOUD_ALARM_RECEIVERS[requestCode - REQUEST_CLOUD_FOLDER], 1234,
                "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION", 0, true, getString(R.string.cloud_subscription_sku),
                data.getStringExtra(CLOUD_RESULT_KEYS[3]), data.getStringExtra(CLOUD_RESULT_KEYS[0]),
                data.getStringExtra(CLOUD_RESULT_KEYS[1]), prefs.getString(getString(R.string.kGDrivePathPreference), null),
                null, minutes, true, false, data.getStringExtra(CLOUD_RESULT_KEYS[2]));
    }
}
