/*
 * Runs an Android started service that turns intent extras into a scheduled folder download. A
 * start-action intent copies sync settings from its extras into fields, promotes the service to
 * the foreground with a notification, then passes those settings to CommonHandlers.scheduleSync
 * with DownloadWorker. A stop-action intent leaves the foreground and stops the service. Every
 * non-null intent first cancels the existing alarm and pending sync, so a start replaces earlier
 * scheduling and a stop leaves nothing scheduled. The static flags and the public running field
 * are shared by every instance in the process.
 */
package com.galmelin.btspersonalcloud;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

import res.IntegerIds;
import res.StringIds;

public class DownloadPersonalCloudFolderService extends Service
{
    /**
     * Each message goes to both the toast and the debug log in its branch.
     */
    private static String startedMessage = "DownloadPersonalCloudFolderService Started";
    private static String stoppedMessage = "DownloadPersonalCloudFolderService Stopped";

    /**
     * Set true only after scheduleSync returns, and cleared by the stop action and by onDestroy,
     * so other code can read the state without binding.
     */
    public static boolean running;

    /**
     * These static flags keep their values across start commands and instances, so the stop branch
     * and onDestroy log and toast with whatever the last start intent set, or these defaults
     * before any start.
     */
    private static boolean enableMobileData = true;
    private static boolean enablePreDelete;
    private static boolean enableLogging = true;
    private static boolean reportDebug;
    private static boolean reportProgress;
    private static boolean enablePreDeleteAlt;

    /**
     * Filled only by the start action; they stay null or zero until one arrives.
     */
    private String folderId;
    private String folderName;
    private String accountName;

    private String localFolderName;
    private String localPath;
    private String localUri;

    private String subscriptionToValidate;

    /**
     * Defaults to 60 when the intent carries no such extra.
     */
    private int syncMinutes;

    /**
     * Together these identify the alarm to cancel; they are read from every non-null intent,
     * including stop, with 1234 and the fallback action used when the extras are absent.
     */
    private int alarmRequestCode;
    private String alarmAction;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service is only started and stopped through intents.
        return null;
    }

    /**
     * Failures are logged and swallowed, so a start still goes on to scheduleSync even if
     * foreground promotion throws.
     */
    private void startForegroundNotification(Notification notification)
    {
        try
        {
            startForeground(CommonHandlers.getNotificationId(), notification);
        }
        catch (Exception ex)
        {
            CommonHandlers.logDebug(ex.getMessage(), enableLogging);
        }
    }

    @Override
    public void onCreate()
    {
        CommonHandlers.logDebug("In onCreate for DownloadPersonalCloudFolderService", enableLogging);
        CommonHandlers.showToast("Service Created DownloadPersonalCloudFolderService!", reportDebug, this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CommonHandlers.logDebug("In onDestroy for DownloadPersonalCloudFolderService", enableLogging);
        CommonHandlers.showToast("Service Destroyed DownloadPersonalCloudFolderService!", reportDebug, this);
        CommonHandlers.logStatus(this, null, 102, enableLogging, reportProgress);
        // Cleared here as well, so a destroy that the stop action did not trigger still resets the
        // flag.
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, such as on a sticky restart, skips everything and leaves the previous
        // scheduling untouched.
        if (intent != null)
        {
            String intentAction = intent.getAction();

            this.alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);

            this.alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");

            if (this.alarmAction == null)
            {
                this.alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
            }

            // The pending alarm is cancelled and pending work dropped before handling the requested
            // action
            SyncAlarm.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, this.alarmRequestCode, this.alarmAction);

            CommonHandlers.cancelPendingSync(this.getApplicationContext());

            // With no action, or an action matching neither branch, the alarm and pending sync are
            // already cancelled and nothing replaces them.
            if (intentAction != null)
            {
                if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground"))
                {
                    folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
                    folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
                    accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

                    localFolderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");

                    syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);

                    localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
                    localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");

                    subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");

                    // Each boolean extra falls back to its default when missing, so an intent
                    // without extras gives mobile data and logging on and the rest off.
                    enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
                    enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);

                    enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);

                    reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);

                    reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);

                    enablePreDeleteAlt = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);

                    CommonHandlers.showToast(startedMessage, reportDebug, this);
                    CommonHandlers.logDebug(startedMessage, enableLogging);

                    // The notification's small and large icon are the same image.
                    int smallIcon = IntegerIds.notificationIcon;
                    int largeIcon = IntegerIds.notificationIcon;

                    // The notification is shown before scheduling so the service is in the
                    // foreground while the sync is set up.
                    startForegroundNotification(CommonHandlers.createNotification(this.getApplicationContext(),
                                                                                  getString(StringIds.notificationTitle),
                                                                                  getString(StringIds.notificationText),
                                                                                  getString(StringIds.notificationChannel),
                                                                                  smallIcon,
                                                                                  largeIcon));

                    // Only the collected fields plus the fixed true flag and "personalcloud" tag
                    // are forwarded here.
                    CommonHandlers.scheduleSync(getApplicationContext(),
                                                              DownloadWorker.class,
                                                              alarmRequestCode, alarmAction,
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
                                                              accountName);

                    running = true;
                }
                else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground"))
                {
                    CommonHandlers.logDebug(stoppedMessage, enableLogging);
                    CommonHandlers.showToast(stoppedMessage, reportDebug, this);

                    // Passing true removes the notification; stopSelf then leads to onDestroy.
                    stopForeground(true);
                    stopSelf();

                    running = false;
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which delivers
        // a null intent to the no-op path above.
        return Service.START_STICKY;
    }
}
