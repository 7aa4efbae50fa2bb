/*
 * Wakes on a sync alarm broadcast and unpacks the folder, account and schedule settings the alarm
 * carried. For a WebDAV account type it hands them to CommonHandlers.startForegroundSync along
 * with DownloadWebdavFolderService.
 */
package com.galmelin.btswebdav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

public class VKDriveAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Missing extras fall back to defaults: request code 1234, 60 sync minutes, mobile data
        // and pre-delete both on, and download mode off.
        int alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        String alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        String alarmSubscription = intent.getStringExtra(SyncAlarm.subscriptionSkuKey);

        boolean foregroundServiceMode = intent.getBooleanExtra("kEnableDownload", false);
        String accountType = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean doPreviousCleanUp = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        // Matches by substring, so any type containing "webdav" qualifies. Every other type is
        // ignored and the broadcast does nothing.
        if (accountType.contains("webdav")) {
            CommonHandlers.startForegroundSync(context, DownloadWebdavFolderService.class, alarmRequestCode, alarmAction,
                    foregroundServiceMode, accountType, folderId, folderName,
                    localPath, localUri, syncMinutes, enableMobileData, doPreviousCleanUp, accountName, alarmSubscription);
            return;
        }
    }
}
