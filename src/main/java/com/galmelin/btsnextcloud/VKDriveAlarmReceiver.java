/*
 * Turns a sync alarm's broadcast into a foreground Nextcloud download. onReceive reads the sync's
 * settings from the intent's extras and passes them, unchanged and in a fixed order, to
 * CommonHandlers.startForegroundSync, with DownloadNextCloudFolderService as the service to run.
 * No state is kept between broadcasts, and every setting travels in the intent, so the alarm's
 * sender must put each extra under exactly the key read here.
 */
package com.galmelin.btsnextcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

/** The Nextcloud sync's alarm: starts DownloadNextCloudFolderService for "nextcloud" accounts. */
public class VKDriveAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent incomingIntent) {

        // Each extra falls back to a fixed default when the sender leaves it out: request code
        // 1234, 60 sync minutes, mobile data and pre-delete on, download off.
        int alarmRequestCode = incomingIntent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);

        String alarmAction = incomingIntent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        // The SKU's key comes from SyncAlarm's constant, while the other keys are written out
        // here; string extras that are absent arrive as null.
        String subscriptionSku = incomingIntent.getStringExtra(SyncAlarm.subscriptionSkuKey);
        // This key lacks the prefix the other keys carry, so a sender must use it exactly as
        // written.
        boolean downloadEnabled = incomingIntent.getBooleanExtra("kEnableDownload", false);
        String accountType = incomingIntent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderID = incomingIntent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = incomingIntent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = incomingIntent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUri = incomingIntent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int syncMinutes = incomingIntent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean syncOnMobileData = incomingIntent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean syncPreDelete = incomingIntent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = incomingIntent.getStringExtra("com.galmelin.btsdrive.kAccountName");
        // Only account types containing "nextcloud" start a sync; any other type is received and
        // ignored.
        if (accountType.contains("nextcloud")) {
            // Arguments are passed by position, and several neighbours share a type (three
            // booleans, many strings), so reordering them here or in startForegroundSync would
            // still compile and would silently swap settings.
            CommonHandlers.startForegroundSync(context, DownloadNextCloudFolderService.class, alarmRequestCode, alarmAction,
                    downloadEnabled, accountType, folderID, folderName, localPath, localUri, syncMinutes,
                    syncOnMobileData, syncPreDelete, accountName, subscriptionSku);
        }
    }
}
