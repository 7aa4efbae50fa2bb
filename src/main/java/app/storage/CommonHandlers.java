/*
 * Shared static helpers for background folder sync, status logging and notifications. scheduleSync
 * packs the sync settings into WorkManager input data for a one-time request and tracks it in
 * pendingRequest, so a later call or cancelPendingSync can cancel it. startForegroundSync passes
 * the same settings as intent extras to a service instead. Status reports flow from logStatus
 * through StatusFormatter.formatStatus into logActivity, which broadcasts progress and keeps an
 * in-memory activity log capped at 256 entries. The log and the next download time are stored in
 * the app's private SharedPreferences file named after the package, and loadLog and saveLog
 * round-trip the log as newline-separated text.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommonHandlers {
    private static String TAG = "CommonHandlers";
    /**
     * Fetched lazily from the first Context given to cancelPendingSync or scheduleSync, then
     * reused for every later call.
     */
    private static WorkManager workManager;
    /**
     * The single request this class tracks; it lives in a static field, so it is lost with the
     * process, and scheduleSync cancels it before replacing it.
     */
    private static OneTimeWorkRequest pendingRequest;
    /**
     * Accounts that match one of these entries exactly, case-sensitively via List.contains, get no
     * subscription token in the worker input or the service extras.
     */
    public final static String[] developerEmails = new String[]{
            "user1@mail.example", "user2@vendor.example/nextcloud",
            "user3@mail.example",
            "user4@mail.example",
    };

    /**
     * Newest entry first; null until logActivity first needs it.
     */
    private static Deque<String> activityLog = null;

    public static void cancelPendingSync(Context context) {
        if (workManager == null) {
            workManager = WorkManager.getInstance(context);
        }
        // The reference is cleared on both paths, so a cancel that throws does not leave a stale
        // request for the next call to cancel again.
        try {
            if (pendingRequest != null) {
                workManager.cancelWorkById(pendingRequest.getId());
                pendingRequest = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pendingRequest = null;
        }
    }

    /**
     * Only one connected-network, one-time request is tracked at a time. Null strings are left out
     * of the input data, so the worker sees those keys as absent rather than null, while the ints
     * and booleans are always present.
     */
    public static void scheduleSync(Context context, Class<? extends ListenableWorker> clz, int AlarmRequestCode,
                                    String AlarmAction, String kSubscriptionToValidate, boolean PreValidated,
                                    String SubscriptionEdition,
                                    String FolderID, String FolderName, String LocalPath,
                                    String LocalUri, boolean MobileData,
                                    boolean PreDelete, int SyncMinutes, String email) {

        // cancelPendingSync also sets workManager, so the check below matters only when no request
        // was pending.
        if (pendingRequest != null) {
            cancelPendingSync(context);
        }
        if (workManager == null) {
            workManager = WorkManager.getInstance(context);
        }

        // Every value put here is an Integer, Boolean or String, types that Data.Builder.putAll
        // accepts.
        Map<String, Object> params = new HashMap<>();
        params.put("com.galmelin.btsdrive.kAlarmRequestCode", AlarmRequestCode);
        if (AlarmAction != null) {
            params.put("com.galmelin.btsdrive.kAlarmAction", AlarmAction);
        }
        if (FolderID != null) {
            params.put("com.galmelin.btsdrive.kFolderID", FolderID);
        }
        if (FolderName != null) {
            params.put("com.galmelin.btsdrive.kFolderName", FolderName);
        }
        params.put("com.galmelin.btsdrive.kSyncMinutes", SyncMinutes);
        if (LocalPath != null) {
            params.put("com.galmelin.btsdrive.kLocalPath", LocalPath);
        }
        if (LocalUri != null) {
            params.put("com.galmelin.btsdrive.kLocalUri", LocalUri);
        }
        params.put("com.galmelin.btsdrive.kEnableMobileData", MobileData);
        params.put("com.galmelin.btsdrive.kEnablePreDelete", PreDelete);
        // These three flags are fixed for scheduled runs: progress reporting and logging on, debug
        // toasts off.
        params.put("com.galmelin.btsdrive.kReportProgress", true);
        params.put("com.galmelin.btsdrive.kEnableLogging", true);
        params.put("com.galmelin.btsdrive.kReportDebug", false);
        // With a null email neither the account name nor the token is sent; with a developer email
        // only the account name is sent.
        if (email != null) {
            params.put("com.galmelin.btsdrive.kAccountName", email);
            List<String> devEmails = Arrays.asList(developerEmails);
            if (!devEmails.contains(email)) {
                if (kSubscriptionToValidate != null) {
                    params.put("com.galmelin.btsdrive.kSubscriptionToValidate", kSubscriptionToValidate);
                }
            }
        }
        Data inputData = new Data.Builder()
                .putAll(params)
                .build();

        // CONNECTED accepts any network, mobile data included; isOffline is where mobile data
        // alone counts as offline.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        pendingRequest = new OneTimeWorkRequest.Builder(clz)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build();
        // enqueue returns at once; the request object is kept so its id can be cancelled later.
        workManager.enqueue(pendingRequest);
    }

    /**
     * Returns true unless Wi-Fi or Ethernet is connected, so mobile data alone counts as offline.
     * With enableMobileData set, the result is always false.
     */
    public static boolean isOffline(Context context, boolean enableMobileData) {
        boolean isConnected = false;
        if (!enableMobileData) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernet = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            isConnected = ((wifi != null) && wifi.isConnected());
            // Either link is enough. For example, Wi-Fi down and Ethernet up sets isConnected to
            // true, so the method returns false.
            if (ethernet != null) {
                if (ethernet.isConnected()) {
                    isConnected = true;
                }
            }
        } else {
            isConnected = true;
        }
        return !isConnected;
    }

    /**
     * Stores an epoch-millisecond time under key. For example, syncDelay 15 adds 15 * 60 * 1000 =
     * 900000 ms to now, while 0 or a negative value stores the current time.
     */
    @SuppressLint("ApplySharedPref")
    public static void storeNextDownloadTime(Context context, String key, int syncDelay) {
        // store the next download time, syncDelay minutes from now
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        if (syncDelay > 0) {
            // The final factor is a long literal, so the millisecond product is computed as a
            // long.
            now += (syncDelay * 60 * 1000L);
        }
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, now);
        // commit writes synchronously, so the value is on disk when the method returns; the
        // SuppressLint above covers this choice over apply.
        editor.commit();
    }

    /**
     * Rebuilds a log in its stored order, which is newest first when it was written by saveLog; a
     * missing key gives an empty deque.
     */
    public static Deque<String> loadLog(Context context, String key) {
        Deque<String> deque = new LinkedList<>();

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String log = pref.getString(key, null);
        if (log != null) {
            // saveLog ends every entry with a newline, and String.split drops trailing empty
            // strings, so that final newline adds no empty entry.
            for (String item : log.split("\\n")) {
                deque.addLast(item);
            }
        }
        return deque;
    }

    /**
     * Does nothing unless ReportProgress is set. Otherwise it broadcasts the status, prepends it
     * to the in-memory log, and persists the log on codes 101, 102, 103, 107 and 999, which
     * StatusFormatter labels Finished, Cancelled, Not Found, Stopped and Error.
     */
    public static void logActivity(Context context, UniFile file, int status_code, String status, boolean ReportProgress) {
        if (ReportProgress) {
            // Code 100 marks a run start: it stamps kNextDownloadTime with the current time (delay
            // -1) and is the only code that loads the stored log.
            if (100 == status_code) {
                storeNextDownloadTime(context, "kNextDownloadTime", -1);
                if (activityLog == null) activityLog = loadLog(context, "kActivityLogString");
            }
            // Receivers get the file path (empty for a null file), the raw code and the formatted
            // line.
            Intent intent = new Intent(FileNameHelper.PROGRESS_ACTION);
            if (file == null) {
                intent.putExtra("kPath", "");
            } else {
                intent.putExtra("kPath", file.getPath());
            }
            intent.putExtra("kOp", status_code);
            intent.putExtra("kMessage", status);
            context.sendBroadcast(intent);
            // If a code other than 100 arrives while the log is null, an empty log is started
            // here, and a later save replaces the stored text with it.
            if (activityLog == null) activityLog = new LinkedList<>();
            activityLog.addFirst(status);
            // Trims to 256 entries: at 256, one more addFirst makes 257, so the oldest entry is
            // dropped.
            if ((activityLog.size() > 256)) {
                activityLog.removeLast();
            }
            if ((101 == status_code) || (103 == status_code) || (999 == status_code) || (102 == status_code) || (107 == status_code)) {
                if (activityLog != null) saveLog(context, "kActivityLogString", activityLog);
            }
        }
    }

    /**
     * A null context is ignored. The debug line reaches logcat only when EnableLogging is set.
     */
    public static void logStatus(Context context, UniFile file, int status_code, boolean EnableLogging, boolean ReportProgress) {
        if (context == null) {
            return;
        }
        // The full path, not just the name, goes into the formatted line; a null file gives an
        // empty name.
        String status = StatusFormatter.formatStatus(status_code, file != null ? file.getPath() : "");
        logActivity(context, file, status_code, status, ReportProgress);
        logDebug(status, EnableLogging);
    }

    /**
     * Does nothing unless PreValidated is true and SubscriptionEdition is non-null. Null strings
     * are still put as null extras here, unlike scheduleSync, which omits them.
     */
    private static void startSyncService(Context context, Class<?> cls, int AlarmRequestCode,
                                         String AlarmAction, String kSubscriptionToValidate, boolean PreValidated,
                                         String SubscriptionEdition,
                                         String FolderID, String FolderName, String LocalPath,
                                         String LocalUri, boolean MobileData,
                                         boolean PreDelete, int SyncMinutes, String email) {
        if (PreValidated) {
            if (SubscriptionEdition != null) {
                Intent serviceIntent = new Intent(context, cls);
                serviceIntent.setAction("com.galmelin.foregroundservice.action.startforeground");
                serviceIntent.putExtra("com.galmelin.btsdrive.kAlarmRequestCode", AlarmRequestCode);
                serviceIntent.putExtra("com.galmelin.btsdrive.kAlarmAction", AlarmAction);
                serviceIntent.putExtra("com.galmelin.btsdrive.kFolderID", FolderID);
                serviceIntent.putExtra("com.galmelin.btsdrive.kFolderName", FolderName);
                serviceIntent.putExtra("com.galmelin.btsdrive.kSyncMinutes", SyncMinutes);
                serviceIntent.putExtra("com.galmelin.btsdrive.kLocalPath", LocalPath);
                serviceIntent.putExtra("com.galmelin.btsdrive.kLocalUri", LocalUri);
                serviceIntent.putExtra("com.galmelin.btsdrive.kAccountName", email);
                if (email != null) {
                    List<String> devEmails = Arrays.asList(developerEmails);
                    if (!devEmails.contains(email)) {
                        serviceIntent.putExtra("com.galmelin.btsdrive.kSubscriptionToValidate", kSubscriptionToValidate);
                    }
                }
                serviceIntent.putExtra("com.galmelin.btsdrive.kEnableMobileData", MobileData);
                serviceIntent.putExtra("com.galmelin.btsdrive.kEnablePreDelete", PreDelete);
                serviceIntent.putExtra("com.galmelin.btsdrive.kReportProgress", true);
                serviceIntent.putExtra("com.galmelin.btsdrive.kEnableLogging", true);
                serviceIntent.putExtra("com.galmelin.btsdrive.kReportDebug", false);

                // On API 26 and later, a service started this way must call startForeground
                // shortly after it starts, as the platform requires.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        }
    }

    @SuppressLint("ApplySharedPref")
    public static void saveLog(Context context, String key, Deque<String> deque) {
        try {
            SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            StringBuilder str = new StringBuilder();
            for (Object obj : deque.toArray()) {
                str.append(obj.toString());
                str.append("\n");
            }
            editor.putString(key, str.toString());
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Public entry point that only reorders its arguments, SyncMinutes, MobileData, email and
     * token among them, into startSyncService's order.
     */
    public static void startForegroundSync(Context context, Class<?> cls, int AlarmRequestCode,
                                           String AlarmAction, boolean PreValidated,
                                           String SubscriptionEdition,
                                           String FolderID, String FolderName, String LocalPath,
                                           String LocalUri, int SyncMinutes, boolean MobileData,
                                           boolean PreDelete, String email, String kSubscriptionToValidate) {
        startSyncService(context, cls, AlarmRequestCode,
                AlarmAction, kSubscriptionToValidate, PreValidated,
                SubscriptionEdition,
                FolderID, FolderName, LocalPath,
                LocalUri, MobileData,
                PreDelete, SyncMinutes, email);
    }

    /**
     * Shows a toast only when ReportDebug is set; like any Toast, it needs a thread with a Looper,
     * normally the main thread.
     */
    public static void showToast(String text, boolean ReportDebug, Context context) {
        if (ReportDebug) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Writes at info level under TAG only when EnableLogging is set.
     */
    public static void logDebug(String text, boolean EnableLogging) {
        if (EnableLogging) {
            Log.i(TAG, text);
        }
    }

    /** The id of the sync services' foreground notification, the Google Drive service's. */
    public static int getNotificationId() {
        return 1001;
    }

    /**
     * The sync services' foreground notification, on the Google Drive service's channel "default"
     * (from Android O made here, named channelName): the title and text, the small icon and a
     * large one decoded from the largeIcon resource.
     */
    public static Notification createNotification(Context context, String title, String text, String channelName,
                                                  int smallIcon, int largeIcon) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not duplicate it; the platform only
            // updates its name.
            NotificationChannel channel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, "default");
        } else {
            // Before Android O, channels do not exist, so the builder takes no channel id.
            builder = new NotificationCompat.Builder(context);
        }
        return builder.setContentTitle(title).setContentText(text).setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIcon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .build();
    }

}
