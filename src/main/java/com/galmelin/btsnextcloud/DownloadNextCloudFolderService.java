/*
 * Android service that schedules and stops a Nextcloud folder download sync. Every non-null intent
 * first cancels the SyncAlarm alarm, identified by its request code and action, and any pending
 * sync work. A start action then reads folder, account, path and option extras, goes foreground
 * with a notification, and hands everything to CommonHandlers.scheduleSync with DownloadWorker. A
 * stop action leaves foreground and stops the service. The static flags are shared by every
 * instance in the process, so the values from one start intent remain until the next.
 */
package com.galmelin.btsnextcloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

import resources.ImageResources;
import resources.StringResources;

public class DownloadNextCloudFolderService extends Service {

    /**
     * Set true only after the start path has scheduled sync; set false on stop and again in
     * onDestroy.
     */
    public static boolean running = false;

    /**
     * These defaults hold until a start intent overwrites them. onCreate and onDestroy read
     * enableLogging and reportDebug too, so they use whatever values the last start intent left.
     */
    private static boolean enableMobileData = true;
    private static boolean enablePreDelete = false;
    private static boolean enableLogging = true;
    private static boolean reportDebug = false;
    private static boolean reportProgress = false;
    private static boolean preDeleteOption = false;

    private static String startMessage = "DownloadNextCloudFolderService Started";
    private static String stopMessage = "DownloadNextCloudFolderService Stopped";

    private Notification notification;

    private NotificationManager notificationManager;

    private String folderId;
    private String folderName;
    private String accountName;
    private String folderTitle;

    private String localPath;
    private String localUri;

    /**
     * Passed unchanged to scheduleSync; the service itself never inspects it.
     */
    private String subscriptionToValidate;

    private int syncMinutes;

    private String alarmAction;
    private int alarmRequestCode;

    @Override
    public void onCreate() {
        CommonHandlers.logDebug("In onCreate for DownloadNextCloudFolderService", enableLogging);
        CommonHandlers.showToast("Service Created DownloadNextCloudFolderService!", reportDebug, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CommonHandlers.logDebug("In onDestroy for DownloadNextCloudFolderService", enableLogging);
        CommonHandlers.showToast("Service Destroyed DownloadNextCloudFolderService!", reportDebug,this);
        running = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * On API 26 and later the "default" channel is created before the builder is tied to that
     * channel id. Older versions use the builder constructor that takes no channel.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder = new NotificationCompat.Builder(getApplicationContext(), "default");
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(getString(StringResources.notificationTitle));
        style.bigText(getString(StringResources.notificationBody));

        builder.setStyle(style);

        builder.setContentText(getString(StringResources.notificationHeadline));
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(ImageResources.notificationIcon);
        // The large icon is decoded from the same resource id as the small icon.
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), ImageResources.notificationIcon));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        return builder.build();
    }

    /**
     * Looks up the system service once and reuses it on later calls.
     */
    private NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }

    /**
     * Uses notification id 1001. A failure here is only logged and the notification is still
     * returned, so the start path goes on to schedule sync even if the service did not become
     * foreground.
     */
    private Notification startForegroundNotification() {
        Notification notification = buildNotification();
        try {
            startForeground(1001, notification);
        } catch (Exception e) {
            CommonHandlers.logDebug(e.getMessage(), enableLogging);
        }
        return notification;
    }

    /**
     * The id "default" must match the one buildNotification passes to the builder.
     * VISIBILITY_SECRET keeps the notification off the lock screen.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("default",
                    getString(StringResources.channelName),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.TRANSPARENT);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            getNotificationManager().createNotificationChannel(chan);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system can restart the service with a null intent. That case
        // leaves the alarm and pending work untouched.
        if(intent == null) {
            return Service.START_STICKY;
        }

        String action = intent.getAction();

        // The alarm is found by this request code and action pair. The defaults 1234 and the
        // fallback action only cancel an alarm that was set with those same values.
        alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
        if(alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }
        // This runs before the action is checked, so start, stop and unknown actions all clear the
        // previous alarm and pending work. Only start schedules them again.
        SyncAlarm.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class,
                alarmRequestCode, alarmAction);

        CommonHandlers.cancelPendingSync(getApplicationContext());

        // An intent with no action only cancels the alarm and the pending work.
        if(action == null) {
            return Service.START_STICKY;
        }
        // An action that matches neither branch falls through after the cancellations, without
        // starting or stopping anything.
        if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {

            folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
            folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
            accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");

            // Reads the same extra as folderName, so the two fields always hold the same value.
            folderTitle = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");

            // Defaults to 60 when the extra is missing.
            syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);

            localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
            localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");

            subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");
            enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
            enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
            enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
            reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
            reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);
            // Reads the same extra as enablePreDelete. Only enablePreDelete is passed on to
            // scheduleSync.
            preDeleteOption = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);

            CommonHandlers.showToast(DownloadNextCloudFolderService.startMessage, reportDebug,this);
            CommonHandlers.logDebug(DownloadNextCloudFolderService.startMessage, enableLogging);

            // The notification is posted before sync is scheduled, so the service is foreground
            // while the work is set up.
            notification = startForegroundNotification();

            // The literal true and "nextcloud" are fixed for this service, and the rest of the
            // arguments come from the extras read above.
            CommonHandlers.scheduleSync(getApplicationContext(), DownloadWorker.class, alarmRequestCode,
                    alarmAction, subscriptionToValidate, true, "nextcloud",
                    folderId, folderName, localPath, localUri, enableMobileData, enablePreDelete, syncMinutes, accountName);

            running = true;

        } else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {

            CommonHandlers.logDebug(DownloadNextCloudFolderService.stopMessage, enableLogging);
            CommonHandlers.showToast(DownloadNextCloudFolderService.stopMessage, reportDebug,this);
            // Passing true removes the notification. stopSelf leads to onDestroy, which clears
            // running again.
            stopForeground(true);
            stopSelf();
            running = false;
        }

        return Service.START_STICKY;
    }

}
