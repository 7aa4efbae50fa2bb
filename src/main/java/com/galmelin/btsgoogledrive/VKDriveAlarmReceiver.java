/*
 * Reads the sync settings carried as extras on an alarm broadcast and, for Google accounts, starts
 * the Drive folder download as a foreground sync through CommonHandlers.startForegroundSync.
 * Missing extras fall back to defaults: request code 1234, 60 sync minutes, mobile data and
 * pre-delete on, download off.
 */
package com.galmelin.btsgoogledrive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

public class VKDriveAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent incomingIntent) {

        int alarmRequestCode = incomingIntent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);

        String alarmAction = incomingIntent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        String subscriptionSku = incomingIntent.getStringExtra(SyncAlarm.subscriptionSkuKey);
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
        // Only account types containing "google" start a sync; for any other type the broadcast
        // does nothing.
        if (accountType.contains("google")) {

            // The values go on in the order they were read, with the subscription SKU last, and
            // DownloadGoogleDriveFolderService is the service that performs the sync.
            CommonHandlers.startForegroundSync(context, DownloadGoogleDriveFolderService.class, alarmRequestCode, alarmAction,
                    downloadEnabled, accountType, folderID, folderName, localPath, localUri, syncMinutes,
                    syncOnMobileData, syncPreDelete, accountName, subscriptionSku);

        }
    }
}
