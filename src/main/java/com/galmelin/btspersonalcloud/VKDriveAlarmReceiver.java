/*
 * Turns an alarm broadcast into a foreground personal-cloud folder sync. It reads the alarm and
 * folder settings from intent extras and passes them unchanged to
 * CommonHandlers.startForegroundSync with DownloadPersonalCloudFolderService. Missing extras fall
 * back to request code 1234, 60 sync minutes, mobile data and pre-delete on, and the download flag
 * off.
 */
package com.galmelin.btspersonalcloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

public class VKDriveAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        int requestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        String alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        String alarmID = intent.getStringExtra(SyncAlarm.subscriptionSkuKey);

        // The value stored under "kEnableDownload" is what becomes the bootStart argument.
        boolean bootStart = intent.getBooleanExtra("kEnableDownload", false);
        String accountType = intent.getStringExtra("com.galmelin.btsdrive.kAccountType");
        String folderID = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
        String folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
        String localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
        String localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
        int syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
        boolean enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
        boolean enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", true);
        String accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

        // This is a substring match, so any account type containing "personalcloud" qualifies;
        // every other type is ignored and no work is started.
        if (accountType.contains("personalcloud")) {
            CommonHandlers.startForegroundSync(context, DownloadPersonalCloudFolderService.class,
                    requestCode, alarmAction, bootStart, accountType,
                    folderID, folderName, localPath, localUri, syncMinutes,
                    enableMobileData, enablePreDelete, accountName, alarmID);
        }
    }
}
