/*
 * Robolectric tests for device timers: HDMI-CEC and its sysfs enable file, the daily restart, the
 * reboot flag, background audio, and motion-driven display control. setUp clears the static
 * singletons and the motion filter's stored previous frame, creates a media folder holding one
 * file, and sets the schedule check to one second, so display changes follow the schedule within a
 * second of simulated time. Time moves through host.play or by idling the main looper, and
 * schedule() writes the week schedule file that turns the display on or off.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.filter.MotionFilter;
import app.kiosk.HdmiController;

import com.galmelin.premiervideokiosk.preference.MotionSchedulePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** HDMI-CEC and its sysfs file, daily restart, reboot, background audio and motion. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class DeviceTimersTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final KioskHost host = new KioskHost();
    private File media;

    @Before
    public void setUp() throws Exception {
        // Clears the static state so that each test starts fresh, with no instance or stored frame
        // left by an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        ReflectionHelpers.setStaticField(HdmiController.class, "instance", null);
        ReflectionHelpers.setStaticField(MotionFilter.class, "previousFrame", null);
        media = new File(Files.createTempDirectory("kiosk").toFile(), "media");
        media.mkdir();
        Files.writeString(new File(media, "a.mp4").toPath(), "video");
        // A one-second schedule check makes the 1100 ms plays below long enough for a schedule
        // change to take effect.
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath())
                .putString(context.getString(R.string.kScheduleCheckSeconds), "1").commit();
    }

    private VideoKioskActivity startKiosk() {
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    private File schedule(boolean today) throws Exception {
        // "*" covers every day. Otherwise the line names tomorrow, since DAY_OF_WEEK runs from 1
        // (Sunday) to 7 and % 7 + 1 gives the next day: Saturday 7 gives 1 (Sunday), Monday 2
        // gives 3 (Tuesday).
        String day = today ? "*" : DateFormatSymbols.getInstance(Locale.US).getShortWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7 + 1];
        File file = new File(media.getParentFile(), "schedule/week.schedule");
        file.getParentFile().mkdirs();
        // One line covering the whole of that day, from 00:00 to 23:59:59.
        Files.writeString(file.toPath(), day + " 00:00 23:59:59\n");
        // Dated in the future, with a later date for a today schedule, so a today file written
        // after a tomorrow file is always the newer one, even though little real time passes
        // between the two writes.
        file.setLastModified(System.currentTimeMillis() + (today ? 4000 : 2000));
        return file;
    }

    @Test
    @Config(instrumentedPackages = "app.kiosk") // the HDMI controller's clock is the device's
    public void hdmiFileReadsOneWhileTheDisplayIsOnAndZeroOnceItHasBeenOffAMinute() throws Exception {
        // A system app looks for the HDMI service, which this device has not.
        ApplicationInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        info.publicSourceDir = "/system/app/kiosk.apk";
        // The device's clock shows today's date, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File sysfs = Files.createTempDirectory("hdmi").toFile();
        File enable = new File(sysfs, "enable");
        Files.writeString(enable.toPath(), "");
        prefs.edit().putString("kPathToSysFSHDMI", sysfs.getAbsolutePath())
                .putBoolean(context.getString(R.string.kHDMICECOneTouchPlay), true)
                .putBoolean(context.getString(R.string.kHDMICECSendStandby), true).commit();
        VideoKioskActivity kiosk = startKiosk();
        // Starting with the display on writes "1" to the enable file.
        assertEquals("1", Files.readString(enable.toPath()));
        // One touch play wakes the device.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        schedule(false);
        host.play(1100);
        assertFalse(kiosk.displayOn);
        // The display went off at once, but the file keeps "1" until the display has been off for
        // a minute.
        assertEquals("1", Files.readString(enable.toPath()));
        host.play(60_000);
        assertEquals("0", Files.readString(enable.toPath()));
        schedule(true);
        host.play(1100);
        // A schedule that includes today turns the display on again, and the file returns to "1".
        assertEquals("1", Files.readString(enable.toPath()));
    }

    @Test
    public void aDailyRestartComesAtTheNextHourAndIsScheduledAgain() throws Exception {
        // Hours that text order would get wrong at this time of day, and the right next one.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The hours are chosen so that a text comparison would pick the wrong one. At hour 5, both
        // "1" and "10" sort before "5" as text, which would wrap to 1, while the next hour
        // numerically is 10.
        String[] hours = hour < 2 ? new String[] {"2", "10"} : hour < 10 ? new String[] {"1", "10"}
                : hour < 20 ? new String[] {"2", "20"} : new String[] {"2", "10"};
        int expected = hour < 2 ? 2 : hour < 10 ? 10 : hour < 20 ? 20 : 2;
        prefs.edit().putString(context.getString(R.string.kAutorestartList), "1")
                .putStringSet(context.getString(R.string.kAutorestarthours), new HashSet<>(Arrays.asList(hours))).commit();
        // Milliseconds from now to the next chosen hour; the test checks it lands on that hour at
        // minute 0.
        long delay = new AutoRestartScheduler(context).getDelayMillis();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(System.currentTimeMillis() + delay);
        assertEquals(expected, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));

        VideoKioskActivity kiosk = startKiosk();
        // Idles until one minute before the restart; max guards against a delay shorter than a
        // minute. The kiosk must still be on top at that point.
        ShadowLooper.idleMainLooper(Math.max(0, delay - 60_000), TimeUnit.MILLISECONDS);
        host.settle();
        assertTrue(host.top() == kiosk);
        // 61 more seconds pass the restart time.
        ShadowLooper.idleMainLooper(61_000, TimeUnit.MILLISECONDS);
        host.settle();
        // The launcher activity starts again, behind the licence gate, and schedules the next one.
        assertTrue(kiosk.isDestroyed());
        assertTrue(host.top() instanceof LicenseActivity);
        host.click("freetrialbutton");
        VideoKioskActivity restarted = (VideoKioskActivity) host.top();
        assertTrue(restarted != kiosk);
        Handler handler = ReflectionHelpers.getField(restarted, "handler");
        // The new kiosk has posted its restart runnable again, so restarts continue day after day.
        assertTrue(handler.hasCallbacks(ReflectionHelpers.getField(restarted, "restart")));
    }

    @Test
    public void noRestartHoursMeansNoRestart() {
        // A 600-second schedule check keeps the 25-hour idle below from running thousands of
        // checks.
        prefs.edit().putString(context.getString(R.string.kScheduleCheckSeconds), "600")
                .putString(context.getString(R.string.kAutorestartList), "1")
                .putStringSet(context.getString(R.string.kAutorestarthours), new HashSet<>()).commit();
        // With an empty hour set, the scheduler returns -1.
        assertEquals(-1, new AutoRestartScheduler(context).getDelayMillis());
        VideoKioskActivity kiosk = startKiosk();
        host.play(2000);
        // 25 hours covers every hour of a day, so a restart would have happened had one been
        // scheduled.
        ShadowLooper.idleMainLooper(25, TimeUnit.HOURS);
        host.settle();
        assertTrue(host.top() == kiosk);
    }

    @Test
    public void aSetRebootFlagRebootsOnce() {
        startKiosk();
        prefs.edit().putBoolean(context.getString(R.string.kRebootNow), true).commit();
        // Double-tap opens the settings and back leaves them; leaving is when the flag is acted
        // on.
        host.step("doubletap");
        host.step("back");
        ShadowPowerManager power = shadowOf((PowerManager) context.getSystemService(PowerManager.class));
        assertEquals(1, power.getTimesRebooted());
        // The flag is cleared after the reboot, so leaving the settings a second time does not
        // reboot again.
        assertFalse(prefs.getBoolean(context.getString(R.string.kRebootNow), true));
        host.step("doubletap");
        host.step("back");
        assertEquals(1, power.getTimesRebooted());
    }

    @Test
    public void backgroundAudioLoopsItsUrlAndAnUnreadableOneIsSkipped() throws Exception {
        File song = new File(media, "song.mp3");
        Files.writeString(song.toPath(), "audio");
        prefs.edit().putString(context.getString(R.string.kBackgroundAudioURL), Uri.fromFile(song).toString()).commit();
        VideoKioskActivity kiosk = startKiosk();
        host.play(100);
        ShadowMediaPlayer audio = shadowOf(kiosk.backgroundAudio);
        assertEquals(Uri.fromFile(song), audio.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, audio.getState());
        assertTrue(kiosk.backgroundAudio.isLooping());

        // Makes preparing that URL throw IOException, so the kiosk meets an unreadable source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse("http://127.0.0.1:1/gone.mp3")), new IOException("unreachable"));
        prefs.edit().putString(context.getString(R.string.kBackgroundAudioURL), "http://127.0.0.1:1/gone.mp3").commit();
        kiosk.applySettings();
        // The unreadable audio leaves no player behind, and video playback continues.
        assertNull(kiosk.backgroundAudio);
        assertTrue(kiosk.playing);
    }

    @Test
    public void motionTurnsTheDisplayOnAndItsAbsenceOff() {
        // Registers camera 0, so the kiosk can open it and start the preview.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        prefs.edit().putBoolean(MotionSchedulePreference.KEY_ENABLE, true)
                .putString(MotionSchedulePreference.KEY_TIMEOUT_MINUTES, "1").commit();
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(kiosk, "camera")).isPreviewing());
        host.step("frame:40");
        // With the same frame step repeated at 0 and 30 seconds, 61 seconds pass without motion
        // against the one-minute timeout, and the display goes off.
        host.play(30_000);
        host.step("frame:40");
        host.play(31_000);
        assertFalse(kiosk.displayOn);
        // A different frame counts as motion and turns the display on with playback.
        host.step("frame:200");
        assertTrue(kiosk.displayOn && kiosk.playing);
        // 50 seconds is under the one-minute timeout, so the display stays on.
        host.play(50_000);
        assertTrue(kiosk.displayOn);
    }

    @Test
    public void withoutACameraMotionDetectionLeavesTheDisplayToTheSchedule() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        prefs.edit().putBoolean(MotionSchedulePreference.KEY_ENABLE, true)
                .putString(MotionSchedulePreference.KEY_TIMEOUT_MINUTES, "1").commit();
        VideoKioskActivity kiosk = startKiosk();
        // No camera info was added, so no camera is opened despite the permission.
        assertNull(ReflectionHelpers.getField(kiosk, "camera"));
        host.play(61_000);
        // Without a camera, the display stays on past the one-minute timeout, as the schedule
        // leaves it.
        assertTrue(kiosk.displayOn);
    }
}
