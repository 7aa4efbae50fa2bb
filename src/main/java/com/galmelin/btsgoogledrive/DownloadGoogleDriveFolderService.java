/*
 * Runs a foreground service that turns start and stop intents into a scheduled Google Drive folder
 * sync. On a start action it copies the sync settings from the intent extras into fields, posts a
 * persistent notification, and passes those settings to CommonHandlers.scheduleSync with
 * DownloadWorker. Every non-null intent first cancels the existing alarm and any pending sync, so
 * each start replaces the earlier schedule. A stop action takes the service out of the foreground
 * and stops it. The static isRunning flag tracks whether a sync was scheduled by this service.
 */
package com.galmelin.btsgoogledrive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;

import app.resid.ui.ResIdsRaw;
import app.resid.ui.ResIdsString;

public class DownloadGoogleDriveFolderService extends Service {
    /**
     * Set true only after a start action has scheduled the sync, and cleared by the stop action
     * and by onDestroy.
     */
    public static boolean isRunning = false;
    private static String startedMessage = "DownloadGoogleDriveFolderService Started";
    private static String stoppedMessage = "DownloadGoogleDriveFolderService Stopped";
    private NotificationManager notificationManager;
    private Notification notification;

    private String folderId;
    private String folderName;
    private String accountName;
    private int syncMinutes;
    private String localPath;
    private String localUri;
    private String subscriptionToValidate;
    /**
     * These flags keep their defaults until a start intent overwrites them, so onCreate always
     * sees logging on and debug toasts off.
     */
    private boolean enablePreDelete = false;
    private boolean enableMobileData = true;
    private boolean enableLogging = true;
    private boolean reportDebug = false;
    private boolean reportProgress = false;
    private String alarmAction;
    private int alarmRequestCode;

    /**
     * On Android O and later, the "default" channel is created before the builder uses it, because
     * a notification posted to a missing channel is not shown. Older versions use the channel-less
     * builder.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            builder = new NotificationCompat.Builder(this.getApplicationContext(), "default");
        } else {
            builder = new NotificationCompat.Builder(this.getApplicationContext());
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.
                BigTextStyle();
        style.setBigContentTitle(getString(ResIdsString.notificationStyleTitle));
        style.bigText(getString(ResIdsString.notificationStyleText));
        builder.setStyle(style);
        builder.setContentText(getString(ResIdsString.notificationText));
        builder.setWhen( System.currentTimeMillis());
        builder.setSmallIcon(ResIdsRaw.notificationIcon);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), ResIdsRaw.notificationIcon);
        builder.setLargeIcon(icon);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        return builder.build();
    }

    /**
     * Looks up the system service on first use and caches it in the field for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Uses notification id 1001. A failure to enter the foreground is only logged, and the built
     * notification is still returned to the caller.
     */
    private Notification startForegroundNotification() {
        Notification notification = buildNotification();
        try {
            startForeground(1001, notification);
        } catch (Exception ex) {
            if (enableLogging) {
                Log.i("BTSDGDFService", ex.getMessage());
            }
        }
        return notification;
    }

    @Override
    public void onCreate() {
        if (enableLogging) {
            Log.i("BTSDGDFService", "In onCreate for DownloadGoogleDriveFolderService");
        }
        if (reportDebug) {
            Toast.makeText(this, "Service Created DownloadGoogleDriveFolderService!", Toast.LENGTH_SHORT).show();
        }
    }

    public void createNotificationChannel() {
        // NotificationChannel does not exist before API 26, so the method returns without doing
        // anything there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel;
        channel = new NotificationChannel("default",
                getString(ResIdsString.notificationChannelName), NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.TRANSPARENT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        getNotificationManager().createNotificationChannel(channel);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (enableLogging) {
            Log.i("BTSDGDFService", "In onDestroy for DownloadGoogleDriveFolderService");
        }
        if (reportDebug) {
            Toast.makeText(this, "Service Destroyed DownloadGoogleDriveFolderService!", Toast.LENGTH_SHORT).show();
        }
        // Clears the flag however the service ends, not only through the stop action.
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancelling only matches an earlier schedule if the code and action equal the ones
            // used when it was set. An intent with neither extra uses 1234 and the fallback
            // action.
            alarmRequestCode = intent.getIntExtra("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
            alarmAction = intent.getStringExtra("com.galmelin.btsdrive.kAlarmAction");
            if (alarmAction == null) alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
            // Runs for every non-null intent before the action is checked, so even a stop request
            // cancels the alarm and the pending work.
            SyncAlarm.cancelAlarm(getApplicationContext(), VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction);
            CommonHandlers.cancelPendingSync(getApplicationContext());
            // With a null action, only the cancellation above takes effect, and the service keeps
            // its current foreground state.
            if (action != null) {
                if (intent.getAction().equals("com.galmelin.foregroundservice.action.startforeground")) {
                    accountName = intent.getStringExtra("com.galmelin.btsdrive.kAccountName");
                    folderName = intent.getStringExtra("com.galmelin.btsdrive.kFolderName");
                    folderId = intent.getStringExtra("com.galmelin.btsdrive.kFolderID");
                    // Defaults to a 60-minute interval when the extra is absent.
                    syncMinutes = intent.getIntExtra("com.galmelin.btsdrive.kSyncMinutes", 60);
                    localPath = intent.getStringExtra("com.galmelin.btsdrive.kLocalPath");
                    localUri = intent.getStringExtra("com.galmelin.btsdrive.kLocalUri");
                    subscriptionToValidate = intent.getStringExtra("com.galmelin.btsdrive.kSubscriptionToValidate");
                    enablePreDelete = intent.getBooleanExtra("com.galmelin.btsdrive.kEnablePreDelete", false);
                    enableMobileData = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableMobileData", true);
                    enableLogging = intent.getBooleanExtra("com.galmelin.btsdrive.kEnableLogging", true);
                    reportDebug = intent.getBooleanExtra("com.galmelin.btsdrive.kReportDebug", false);
                    reportProgress = intent.getBooleanExtra("com.galmelin.btsdrive.kReportProgress", false);
                    if (reportDebug) {
                        Toast.makeText(this, startedMessage, Toast.LENGTH_SHORT).show();
                    }
                    if (enableLogging) {
                        Log.i("BTSDGDFService", startedMessage);
                    }
                    // The service enters the foreground before work is scheduled, and the returned
                    // notification is kept in the field.
                    notification = startForegroundNotification();
                    // The true and "google" arguments are fixed here, while every other value
                    // comes from the extras read above.
                    CommonHandlers.scheduleSync(getApplicationContext(), DownloadWorker.class, alarmRequestCode, alarmAction, subscriptionToValidate,
                            true, "google",
                            folderId, folderName, localPath, localUri, enableMobileData, enablePreDelete, syncMinutes, accountName);
                    isRunning = true;
                } else if (intent.getAction().equals("com.galmelin.foregroundservice.action.stopforeground")) {
                    CommonHandlers.logDebug(stoppedMessage, enableLogging);
                    CommonHandlers.showToast(stoppedMessage, reportDebug, this);
                    // Passing true also removes the notification before stopSelf ends the service.
                    stopForeground(true);
                    stopSelf();
                    isRunning = false;
                }
            }
        }
        // START_STICKY lets the system recreate the service with a null intent. In that case the
        // whole block above is skipped, so nothing is cancelled or scheduled.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only through start intents.
        return null;
    }

}
