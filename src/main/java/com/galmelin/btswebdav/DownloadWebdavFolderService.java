/*
 * Runs as a foreground service driven by two intent actions. On start it reads the sync settings
 * from the intent extras, shows a persistent notification and passes those settings to
 * CommonHandlers.scheduleSync with DownloadWorker. On stop it leaves the foreground and stops
 * itself. Every non-null intent first cancels the existing alarm and pending sync, so each start
 * replaces the earlier schedule. Settings are kept in instance fields and in static flags that
 * outlive a single service instance.
 */
package com.galmelin.btswebdav;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

import res.IntegerIds;
import res.StringIds;

public class DownloadWebdavFolderService extends Service {

    /**
     * Set true after scheduling and false on stop or destroy; it lives only in this process and is
     * not persisted.
     */
    public static boolean running; // check if service running

    private static String  startedMessage = "DownloadWebdavFolderService Started";
    private static String  stoppedMessage = "DownloadWebdavFolderService Stopped";
    /**
     * Being static, these flags keep the values from the last start, so onCreate and onDestroy log
     * and toast with those values, or with these defaults before any start.
     */
    private static boolean enableMobileData = true;
    private static boolean enablePreDelete;
    private static boolean enableLogging = true;
    private static boolean reportDebug;
    private static boolean reportProgress;
    private static boolean preDeleteRequested;

    private       String  folderId;
    private       String  localPath;
    private       String  localUri;
    private       String  subscriptionToValidate;
    private       String  alarmAction;
    private       String  folderName;
    private       String  accountName;
    private       String  folderTitle;

    private       int     syncMinutes;
    private       int     alarmRequestCode;

    //region Start Up
    private void startForegroundNotification(Notification notification) {
        try {
            // A failure to enter the foreground is only logged, and scheduling still goes ahead.
            startForeground(CommonHandlers.getNotificationId(), notification);
        }
        catch (Exception e) {
            CommonHandlers.logDebug(e.getMessage(),enableLogging);
        }
    }

    @Override
    public void onCreate() {
        CommonHandlers.logDebug("In onCreate for DownloadWebdavFolderService",enableLogging);
        CommonHandlers.showToast("Service Created DownloadWebdavFolderService!",reportDebug, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonHandlers.logDebug("In onDestroy for DownloadWebdavFolderService",enableLogging);
        CommonHandlers.showToast("Service Destroyed DownloadWebdavFolderService!",reportDebug, this);
        CommonHandlers.logStatus(this, null, 102, enableLogging, reportProgress);
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, and in that case the
        // alarm and schedule are left as they are.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        // Defaults apply when the caller omits these extras; the same code and action are passed
        // both to cancelAlarm and to scheduleSync.
        alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode",1234);
        alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        if (alarmAction == null) alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";

        // The alarm is cancelled and pending work dropped for every non-null intent, including stop
        // and unknown actions, because this happens before the action check.
        SyncAlarm.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class,alarmRequestCode,alarmAction);
        CommonHandlers.cancelPendingSync(getApplicationContext());

        if (action == null) return START_STICKY;

        final String ACTION_START = "com.galmelin.foregroundservice.action.startforeground";
        final String ACTION_STOP = "com.galmelin.foregroundservice.action.stopforeground";

        if (intent.getAction().equals(ACTION_START)) {

            folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
            folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
            // Reads the same extra as folderName, so the title always equals the folder name.
            folderTitle = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            // Falls back to 60 minutes when the extra is missing.
            syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes",60);
            localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
            localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
            subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");
            enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
            enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
            enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
            reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug",false);
            reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress",false);
            // Reads the same extra as enablePreDelete, so the two flags always hold the same
            // value.
            preDeleteRequested = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);

            // log we are starting
            CommonHandlers.showToast(startedMessage,reportDebug, this);
            CommonHandlers.logDebug(startedMessage,enableLogging);

            // create notification stuff
            final Notification notification = CommonHandlers.createNotification(
                    getApplicationContext(),
                    getString(StringIds.notificationTitle),
                    getString(StringIds.notificationText),
                    getString(StringIds.notificationChannel),
                    IntegerIds.notificationIcon,
                    IntegerIds.notificationIcon
            );
            startForegroundNotification(notification);

            // start scheduler
            CommonHandlers.scheduleSync(
                    getApplicationContext(),
                    DownloadWorker.class,
                    alarmRequestCode,
                    alarmAction,
                    subscriptionToValidate,
                    true,
                    "personalcloud",
                    folderId,
                    folderName,
                    localPath,
                    localUri,
                    enableMobileData,
                    enablePreDelete,
                    syncMinutes,
                    accountName
            );
            running = true;

        } else if (intent.getAction().equals(ACTION_STOP)) {
            CommonHandlers.logDebug(stoppedMessage,enableLogging);
            CommonHandlers.showToast(stoppedMessage,reportDebug, this);
            // stopForeground(true) also removes the notification. The alarm and pending sync were
            // already cancelled above, so a stop leaves nothing scheduled.
            stopForeground(true);
            stopSelf();
            running = false;
        }
        // START_STICKY is returned for every action, including stop and unknown actions.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service does not support binding, so it returns null and is used only through start
        // intents.
        return null;
    }
    //endregion
}
