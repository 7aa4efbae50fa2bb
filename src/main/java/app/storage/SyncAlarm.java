/*
 * Schedules and cancels one-shot wake-up alarms that deliver a broadcast to a given receiver
 * class. scheduleAlarm packs the sync settings into intent extras, replaces any pending alarm for
 * the same target, action and request code, and then sets a new one. cancelAlarm must be given
 * that same class, action and request code, because extras play no part in PendingIntent matching.
 */
package app.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class SyncAlarm {
    /**
     * Set true by scheduleAlarm but not cleared by cancelAlarm, and being static it covers every
     * request code in the process.
     */
    private static boolean scheduled = false;

    //keys
    public static String subscriptionSkuKey = "kSubscriptionSKU";

    /**
     * delayMillis is added to the current wall-clock time. For example, 60000 fires about a minute
     * from now.
     */
    public static void scheduleAlarm(Context dstContext, Class<?> dstClass, int requestCode, String intentAction, long delayMillis,
                                     boolean enableAutomaticIfChanged, String subscriptionSKU,
                                     String accountType, String folderID, String folderName, String localPath, String localUri,
                                     int syncMinutes, boolean enableMobileData, boolean enablePreDelete, String accountName) {
        AlarmManager am = (AlarmManager) dstContext.getSystemService(Context.ALARM_SERVICE);
        Intent iSetAlarm = new Intent(dstContext, dstClass);
        iSetAlarm.setAction(intentAction);
        // The receiver has to read these exact extra keys; null strings are left out rather than
        // stored, so a missing key reads back as null.
        iSetAlarm.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", requestCode);
        iSetAlarm.putExtra("com.galmelin.btsdrive.kAlarmAction", intentAction);
        if (accountType != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kAccountType", accountType); }
        if (accountName != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kAccountName", accountName); }
        if (folderID != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kFolderID", folderID); }
        if (folderName != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kFolderName", folderName); }
        if (localPath != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kLocalPath", localPath); }
        if (localUri != null) { iSetAlarm.putExtra("com.galmelin.btsdrive.kLocalUri", localUri); }
        iSetAlarm.putExtra("com.galmelin.btsdrive.kSyncMinutes", syncMinutes);
        if (subscriptionSKU != null) { iSetAlarm.putExtra(subscriptionSkuKey, subscriptionSKU); }
        iSetAlarm.putExtra("kEnableDownload", enableAutomaticIfChanged);
        iSetAlarm.putExtra("com.galmelin.btsdrive.kEnableMobileData", enableMobileData);
        iSetAlarm.putExtra("com.galmelin.btsdrive.kEnablePreDelete", enablePreDelete);

        PendingIntent piSetAlarm;
        // FLAG_IMMUTABLE exists only from API 23, and FLAG_UPDATE_CURRENT makes an already pending
        // intent take the new extras instead of keeping the stale ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piSetAlarm = PendingIntent.getBroadcast(dstContext, requestCode, iSetAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            piSetAlarm = PendingIntent.getBroadcast(dstContext, requestCode, iSetAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Cancelling first drops any earlier alarm with the same request code, action and target,
        // so repeated calls reschedule it instead of stacking alarms.
        am.cancel(piSetAlarm);

        long currentTimeMillis = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP counts in wall-clock time and wakes the device; setAndAllowWhileIdle also
            // lets the alarm fire during Doze, which releases before API 23 lack.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, currentTimeMillis + delayMillis, piSetAlarm);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, currentTimeMillis + delayMillis, piSetAlarm);
        }
        scheduled = true;
    }

    /**
     * The rebuilt intent carries no extras, which is enough because matching uses the component,
     * the action and the request code.
     */
    public static void cancelAlarm(Context dstContext, Class dstClass, int requestCode, String intentAction) {
        AlarmManager am = (AlarmManager) dstContext.getSystemService(Context.ALARM_SERVICE);
        Intent iSetAlarm = new Intent(dstContext, dstClass);
        iSetAlarm.setAction(intentAction);
        PendingIntent piSetAlarm;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piSetAlarm = PendingIntent.getBroadcast(dstContext, requestCode, iSetAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            piSetAlarm = PendingIntent.getBroadcast(dstContext, requestCode, iSetAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        am.cancel(piSetAlarm);
    }
}
