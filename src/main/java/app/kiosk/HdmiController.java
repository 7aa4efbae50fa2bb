package app.kiosk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmelin.premiervideokiosk.FolderLocator;
import com.galmelin.premiervideokiosk.util.MyHdmiControlCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Sends HDMI-CEC standby and one-touch-play through methods looked up by reflection, and writes
 * the kiosk's active state to a sysfs file. HDMI commands go out only for a system app on API 21
 * or later. Otherwise the method fields stay null and the command calls only manage wake locks.
 */
public class HdmiController {

    private ScheduledFuture scheduledTask;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    private Activity activity;
    private Context context;
    private Object hdmiManager;
    private Class hdmiManagerClass;
    private Object hdmiControl;
    private Class hdmiControlClass;
    private int intervalMinutes = 0;
    private long lastActionTime = 0;
    /**
     * Shared by oneTouchPlay and sendStandby, so any command suppresses both for 59 seconds after
     * it.
     */
    private long minGapMs = 59000;  // just under once per minute
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager powerManager;
    /**
     * Cleared by oneTouchPlay, so at most one standby is sent between plays.
     */
    private Boolean standbySent = false;
    MyHdmiControlCallback callback;

    private static HdmiController instance;

    private String hdmiServiceField = "HDMI_CONTROL_SERVICE";
    private String serviceFieldName = "mService";
    private long lastWriteTime;
    private static long writeInterval = 60000;  // one minute

    private SharedPreferences preferences = null;
    private String controlFilePath = null;
    private Method sendStandbyMethod = null;
    private Method oneTouchPlayMethod = null;
    /**
     * Each early return leaves the reflected objects and methods null, and the later commands then
     * skip the HDMI call.
     */
    protected HdmiController(Activity activity) {

        this.activity = activity;
        this.context = activity.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // get power manager
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // check if we're in system
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int l_isSystem = info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
            boolean l_isInSystemPath = l_isSystem != 0 && info.publicSourceDir.startsWith("/system");
            Log.i("VideoKiosk", "*************************************************************");
            Log.i("VideoKiosk", "* l_isSystem = " + l_isSystem);
            Log.i("VideoKiosk", "*************************************************************");
            if (l_isSystem == 0) return;
        } catch (Exception e) {
            return; // dont bother if we have no system permission
        }

        // create callback to get response for send standby/play
        callback = new MyHdmiControlCallback();
        callback.setActivity(activity);

        // report activity once to indicate we were recently active
        reportActivity();

        // ensure we have at least API 21 (Lollipop)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        // start by getting HDMI service
        hdmiManager = getHdmiService();
        if (hdmiManager == null) return;

        // get control service
        hdmiManagerClass = hdmiManager.getClass();
        hdmiControl = getControlService(hdmiManagerClass, hdmiManager);
        if (hdmiControl == null) return;

        // get the class and methods
        hdmiControlClass = hdmiControl.getClass();
        try {
            Method[] methods = hdmiControlClass.getDeclaredMethods();
            // If several overloads share a name, the one appearing last in the array is kept.
            for (Method m : methods) {
                String l_name = m.getName();
                if ("sendStandby".equals(l_name)) {
                    sendStandbyMethod = m;
                }
                else if ("oneTouchPlay".equals(l_name)) {
                    oneTouchPlayMethod = m;
                }
            }
        } catch (Exception e) {
            handleError();
        }
    }

    /**
     * Get control file path (used to signal kiosk standby state or active state)
     */
    private String getControlFilePath() {
        // Cached only when setControlFilePath accepts the path. A rejected path stays null and is
        // looked up again on the next call.
        if (controlFilePath == null) {
            FolderLocator locator = FolderLocator.getInstance(context);
            setControlFilePath(locator.getHdmiSysfsPath() + "/enable");
        }
        return controlFilePath;
    }

    /**
     * Get HDMI service
     * Uses reflection to get Context.HDMI_CONTROL_SERVICE field
     * @return the service object, or null if it was not found.
     */
    private Object getHdmiService() {
        String serviceName = null;
        Object l_hdmiService = null;
        Field l_field = null;
        try {
            // Any failure along this chain leaves the result null instead of throwing.
            l_field = Context.class.getDeclaredField(hdmiServiceField);
        } catch (Exception e) {}
        if (l_field != null) {
            try {
                serviceName = (String) l_field.get(null);
            } catch (Exception e) {}
        }
        if (serviceName != null) {
            try {
                l_hdmiService = context.getSystemService(serviceName);
            } catch (Exception e) {}
        }
        return l_hdmiService;
    }

    /**
     * Get control service
     * Uses reflection to get the 'mService' field from the object supplied.
     * @return the service control, or null if it was not found.
     */
    private Object getControlService(Class cls, Object hdmiService) {
        Object l_hdmiControlService = null;
        try {
            Field l_field = cls.getDeclaredField(serviceFieldName);
            if (l_field != null) {
                // setAccessible lets a non-public field be read.
                l_field.setAccessible(true);
                l_hdmiControlService = l_field.get(hdmiService);
            }
        } catch (Exception e) {}
        return l_hdmiControlService;
    }

    /**
     * Later calls return the instance built for the first one, its activity and callback pointed at
     * theirs.
     */
    public static HdmiController getInstance(Activity activity) {
        if (instance == null) {
            instance = new HdmiController(activity);
        }
        instance.activity = activity;
        if (instance.callback != null) instance.callback.setActivity(activity);
        return instance;
    }

    /**
     * Cancels pending task to send 'one touch play' command
     */
    public void cancelTask() {
        if (scheduledTask != null) {
            // Passing true also interrupts a run that is already in progress.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
    }

    /**
     * Schedules a task to send 'one touch play' command
     * @param minutes - tells how often to send the command
     * Use zero to cancel the command
     */
    public void scheduleAutoPlay(int minutes) {
        // Same interval with a live task: keep it rather than restart its timer.
        if (minutes == intervalMinutes && scheduledTask != null) return; // no change
        cancelTask();
        // Zero only cancels. intervalMinutes keeps its old value, but the null task means the next
        // call reschedules.
        if (minutes == 0) return; // no callback when we're supposed to be off
        // construct and schedule the new task
        scheduledTask = scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                oneTouchPlay();
            }
        }, 60000 * minutes, 60000 * minutes, java.util.concurrent.TimeUnit.MILLISECONDS);
        // remember the minutes we used to schedule this task
        intervalMinutes = minutes;
    }

    // ensure that invocations are throttled
    public void oneTouchPlay() {
        if (isWithinWindow(lastActionTime, minGapMs)) {
            return;
        }
        // Stamped before the command, so a failed attempt still starts the 59-second window.
        lastActionTime = System.currentTimeMillis();

        // remove existing wake lock
        if (wakeLock != null) {
            // Only one wake lock is held at a time, and it is kept until the next command replaces
            // it.
            wakeLock.release();
            wakeLock = null;
        }

        // create new wake lock
        try {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, rather than only
            // keeping it on.
            wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "HDMIControl");
            wakeLock.acquire();
        }
        catch (Exception e) {
            Log.i("VideoKiosk", "*************************************************************");
            Log.i("VideoKiosk", "* Sending one touch play: Acquire wakelock failed           *");
            Log.i("VideoKiosk", "*************************************************************");
        }

        standbySent = false;

        if (oneTouchPlayMethod != null) {
            try {
                Log.i("VideoKiosk", "*************************************************************");
                Log.i("VideoKiosk", "* Sending one touch play                                    *");
                Log.i("VideoKiosk", "*************************************************************");
                oneTouchPlayMethod.invoke(hdmiControl, callback);
            } catch (Exception e) {
                handleError();
            }
        }
    }

    // ensure that invocations are throttled
    public void sendStandby() {
        if (isWithinWindow(lastActionTime, minGapMs)) {
            return;
        }
        lastActionTime = System.currentTimeMillis();

        // remove existing wake lock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        // create new wake lock
        try {
            // A partial lock keeps the CPU running while the screen may turn off.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HDMIControl");
            wakeLock.acquire();
        }
        catch (Exception e) {
            Log.i("VideoKiosk", "*************************************************************");
            Log.i("VideoKiosk", "* sendStandby: Acquire wakelock failed                      *");
            Log.i("VideoKiosk", "*************************************************************");
        }

        if (standbySent) {
            Log.i("VideoKiosk", "*************************************************************");
            Log.i("VideoKiosk", "* sendStandby invoked but already sent so ignored           *");
            Log.i("VideoKiosk", "*************************************************************");
            return;
        }

        if (sendStandbyMethod != null) {

            try {
                Log.i("VideoKiosk", "*************************************************************");
                Log.i("VideoKiosk", "* Sending send standby 4,0                                  *");
                Log.i("VideoKiosk", "*************************************************************");
                sendStandbyMethod.invoke(hdmiControl, 4, 0);
                // Set only after a successful invoke, so a failed standby is tried again on a
                // later call.
                standbySent = true;
            } catch (Exception e) {
                handleError();
            }
        }
    }

    // store the path for the HDMI driver control file
    public void setControlFilePath(String value) {
        // Cleared first so that a rejected path also discards the previously accepted one.
        controlFilePath = null;
        // Check that we can open, write and read this file and use it
        File file = new File(value);
        if (file.exists() && file.isFile() && file.canRead() && file.canWrite()) {
            controlFilePath = value;
        }
    }

    /*
    Write kiosk 'active' or 'inactive' state to the HDMI driver.
    The 'inactive' state is time throttled.
    */
    public void writeState(Boolean enabled) {
        // Inactive writes wait 60 s after the last reportActivity, while active writes go through
        // at once. E.g. with activity at t, writeState(false) at t+30 s is skipped and at t+61 s
        // writes "0". enabled must not be null, because it is unboxed.
        if (!enabled && System.currentTimeMillis() - lastWriteTime < writeInterval) {
            // not enough time has elapsed since activity was reported, so don't report inactive yet
            return;
        }
        String value = enabled ? "1" : "0";

        // Write our kiosk activity state to the sysfs file
        String controlFile = getControlFilePath();
        try {
            // With no accepted control path this throws, and the catch below absorbs it.
            FileOutputStream outStream = new FileOutputStream(controlFile);
            try {
                outStream.write(value.getBytes());
            }
            finally {
                outStream.close();
            }
        }
        catch (Exception ex) {
            // We don't really care if it failed, or what the error was.
            // If the file is not ready for us, then we won't report our activity for now.
        }
    }

    /*
    Report kiosk 'active' state to HDMI driver and restart the throttle timer
    */
    public void reportActivity() {
        // Stamped before writing, so inactive writes are held off even if this write fails.
        lastWriteTime = System.currentTimeMillis();
        writeState(true);
    }

    /*
    Is the specified time within the given gap of now?
    */
    public boolean isWithinWindow(long p_lastActionTime, long p_minGapMs) {
        // lastActionTime starts at 0, so the first command always falls outside the window.
        return System.currentTimeMillis() - p_lastActionTime < p_minGapMs;
    }

    public void handleError() {

    }

}
