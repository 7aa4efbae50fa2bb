/*
 * Gates the kiosk behind LicenseActivity, whose result code starts a trial, posts the account to
 * the licence server through HttpPostTask, or reopens the screen with a message; only startKiosk
 * leads on to playback. startKiosk imports the settings file, wires the views and the screen
 * receiver, and calls applySettings. applySettings rebuilds the video view pair, motion detection,
 * background audio, the restart timer and the widget areas, then forces a checkSchedule.
 * checkSchedule re-posts itself on the main-looper handler, asks ScheduleManager and the fences
 * whether the display is on and what to show, and switches the display through setDisplay.
 * Playback walks the items list through the advance runnable: each item type posts the next step
 * by completion, error or timeout, and stopPlaybackTask cancels it.
 */
package com.galmelin.premiervideokiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.IntentFilter;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.InputType;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.filter.MotionFilter;
import app.hotspot.Hotspot;
import app.hotspot.HotspotParser;
import app.hotspot.InteractionStore;
import app.kiosk.BitmapLoadTask;
import app.kiosk.DataFileFilter;
import app.kiosk.GestureTouchListener;
import app.kiosk.HdmiController;
import app.kiosk.OverlayFileFilter;
import app.kiosk.OverlayMediaController;
import app.kiosk.PlaylistFileFilter;
import app.kiosk.ScheduleFileFilter;
import app.kiosk.ScheduleManager;
import app.kiosk.SourceCache;
import app.kiosk.SystemUiHelper;
import app.prefs.SettingsImporter;
import app.yuv.YuvConverter;

import com.galmelin.premiervideokiosk.preference.MotionSchedulePreference;

import geofence.FenceMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

/**
 * The launcher activity. It shows LicenseActivity until a licence is confirmed or a free trial is
 * running, then plays the media folder, or a playlist, in a loop: videos, images (with their
 * hotspots) and web pages, under the overlay.
 */
public class VideoKioskActivity extends Activity {

    /**
     * The latest created activity. onDestroy clears it only while it still points here, so an
     * older instance's teardown cannot wipe a newer one.
     */
    static VideoKioskActivity instance;
    /**
     * Shared with WidgetArea, which looks up app widget info through it.
     */
    static AppWidgetManager appWidgetManager;

    static final int REQUEST_LICENSE = 1;
    /**
     * Only handed to HttpPostTask as its request id; onLicenseAnswer ignores the id it gets back.
     */
    static final int REQUEST_LICENSE_POST = 1;
    static final int REQUEST_SETTINGS = 2;
    static final int REQUEST_PERMISSIONS = 3;
    /** The id of the kiosk's host of Android app widgets. */
    static final int APPWIDGET_HOST_ID = 1024;
    /** The settings file imported from the settings folder at start, when it has changed. */
    static final String SETTINGS_FILE = "videokiosk_settings.xml";
    /** The modification time of the settings file last imported. */
    private static final String SETTINGS_FILE_IMPORTED = "kSettingsFileImported";
    /** The licence server's whole answer for a device that holds a licence. */
    static final String LICENSE_CONFIRMED = "licensed";
    /**
     * One day in milliseconds, used by trialDaysLeft to count whole days.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Extensions accepted as video while kPlaySupportedFormatsOnly is on. isVideoFile compares
     * them against the lower-cased name.
     */
    private static final String[] VIDEO_EXTENSIONS = { "mp4", "m4v", "3gp", "webm", "mkv", "ts", "mov", "avi" };
    /** Milliseconds between the user unlocking the device and playback starting again. */
    private static final long DEFERRED_START_MS = 3000;
    /** An item that fails is skipped after this long, so a list where all fail does not spin. */
    private static final long SKIP_MS = 1000;

    /**
     * Counts licence posts made during this activity's life and is passed to LicenseActivity under
     * kPurchasePosts. It starts at 0 again whenever the activity is recreated.
     */
    private int purchasePosts = 0;

    /**
     * All delayed steps go through this one main-looper handler. The runnables below are fields so
     * removeCallbacks can cancel exactly the pending post, which a fresh lambda could not do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable advance = this::playNext;
    private final Runnable deferredStart = this::startPlayback;
    private final Runnable scheduleCheck = this::checkSchedule;
    private final Runnable restart = this::restart;
    /**
     * Holds the pair of video views that applySettings builds; showVideo alternates between them.
     */
    private final PlayerController player = new PlayerController();
    /**
     * Absolute paths or URLs in play order. index points into this list and is -1 before the first
     * item, so playNext starts at 0.
     */
    final ArrayList<String> items = new ArrayList<>();
    /** The #EXTINF text that a playlist gives each entry, the view options of web pages. */
    private final HashMap<String, String> itemTitles = new HashMap<>();
    int index = -1;
    /**
     * True from the first play until stopPlaybackTask. Image and page callbacks check it, so a
     * late result does not advance a stopped loop.
     */
    boolean playing = false;
    /** False while the schedule keeps the display off. */
    boolean displayOn = true;
    /** The kScheduleDisplayState that ScheduleManager was last given. */
    private String displayMode;
    /** The fence file whose fences pick the playlist, or null. */
    private String fenceFile;
    /** Whether the schedule lets the display be on; motion detection may still turn it off. */
    private boolean scheduleOn = true;
    /** The camera whose preview frames are checked for motion, or null. */
    private Camera camera;
    private final MotionFilter motionFilter = new MotionFilter();
    /** When motion was last seen, in SystemClock.uptimeMillis() time. */
    private long lastMotion;
    MediaPlayer backgroundAudio;
    private AppWidgetHost appWidgetHost;
    /** The widget areas B, C and D while kEnableWidget is set. */
    final ArrayList<WidgetArea> widgetAreas = new ArrayList<>();
    private ScreenReceiver screenReceiver;
    private OverlayMediaController mediaController;
    DrawOnImageView imageView;
    VKWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        appWidgetManager = AppWidgetManager.getInstance(this);
        appWidgetHost = new AppWidgetHost(this, APPWIDGET_HOST_ID);
        setContentView(R.layout.activity_video_kiosk);
        // Playback never starts here: the licence screen opens first, and its result reaches
        // startKiosk through onActivityResult.
        showLicense(null);
    }

    @Override
    protected void onDestroy() {
        // Every pending runnable is cancelled and the camera, audio and widgets are released, so
        // no posted step runs against a destroyed activity.
        stopPlaybackTask();
        handler.removeCallbacks(scheduleCheck);
        handler.removeCallbacks(restart);
        stopMotionDetection();
        stopBackgroundAudio();
        stopWidgetAreas();
        // A non-null fenceFile means applySettings asked FenceMonitor to track.
        if (fenceFile != null) FenceMonitor.getInstance(getApplicationContext()).stopTracking();
        if (screenReceiver != null) unregisterReceiver(screenReceiver);
        if (ScreenReceiver.activity == this) ScreenReceiver.activity = null;
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // App widget views receive updates only between onStart and onStop.
        appWidgetHost.startListening();
    }

    @Override
    protected void onStop() {
        appWidgetHost.stopListening();
        super.onStop();
    }

    /** A set kRebootNow (the settings screen's reboot dialog) reboots the device, once. */
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared with a synchronous commit before rebooting, so a failed reboot, or
        // the start after the reboot, does not try again.
        if (!setting(R.string.kRebootNow, false)) return;
        prefs().edit().putBoolean(getString(R.string.kRebootNow), false).commit();
        try {
            ((PowerManager) getSystemService(POWER_SERVICE)).reboot(null);
        } catch (SecurityException e) {
            // Only a system app may reboot the device.
            e.printStackTrace();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    private String androidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Days left in the free trial: the whole length before it has begun, 0 once it has ended or
     * when its start lies in the future.
     */
    int trialDaysLeft() {
        long trialStart = prefs().getLong(getString(R.string.kTrialStart), 0);
        int trialDays = getResources().getInteger(R.integer.trial_days);
        // No stored start means the trial has not begun.
        if (trialStart == 0) return trialDays;
        long elapsed = System.currentTimeMillis() - trialStart;
        // A start later than now, as after the clock was set back, ends the trial.
        if (elapsed < 0) return 0;
        // Only whole days count. For example, a 14-day trial with 3.5 days elapsed gives 14 - 3 =
        // 11; with 20 days elapsed it gives max(0, -6) = 0.
        return (int) Math.max(0, trialDays - elapsed / DAY_MS);
    }

    void showLicense(String message) {
        Intent intent = new Intent(this, LicenseActivity.class);
        intent.putExtra("mFreeTrialState", trialDaysLeft());
        intent.putExtra("mAndroidID", androidId());
        // The message is null on the first opening, and is the reason text when the screen is
        // shown again.
        intent.putExtra("a_message", message);
        intent.putExtra(getString(R.string.kPurchasePosts), purchasePosts);
        startActivityForResult(intent, REQUEST_LICENSE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            applySettings();
            return;
        }
        if (requestCode != REQUEST_LICENSE) return;
        // Result codes of LicenseActivity: 900 runs the trial, 901 and 902 post to the licence
        // server, and 904 reopens the screen with the too-many-posts message.
        switch (resultCode) {
            case 900:
                // The trial was chosen but has run out, so the screen comes back with the expiry
                // message instead of the kiosk.
                if (trialDaysLeft() == 0) {
                    showLicense(getString(R.string.app_license_expired));
                    break;
                }
                String trialKey = getString(R.string.kTrialStart);
                // The start is stored only the first time, so later trial starts keep counting
                // from the original day.
                if (!prefs().contains(trialKey)) {
                    prefs().edit().putLong(trialKey, System.currentTimeMillis()).apply();
                }
                startKiosk();
                break;
            case 901:
                // Posts the account that LicenseActivity returned, without a day count.
                postLicense(data.getStringExtra("kGoogleAccount"), null);
                break;
            case 902:
                // Posts the stored licence account together with the days LicenseActivity
                // returned.
                postLicense(LicenseActivity.getLicenseAccountEmail(this), data.getStringExtra("kDaysToExpire"));
                break;
            case 904:
                showLicense(getString(R.string.license_too_many_posts));
                break;
            default:
                // -901 is Exit; leaving the licence screen any other way ends the app too.
                finish();
        }
    }

    /** Posts the account, the device id and, when given, the days to the licence server. */
    void postLicense(String account, String daysToExpire) {
        HashMap<String, String> params = new HashMap<>();
        // A null account is sent as an empty string.
        params.put("account", account == null ? "" : account);
        params.put("id", androidId());
        if (daysToExpire != null) params.put("days", daysToExpire);
        // Counted before the answer arrives, so refused and failed posts count too.
        purchasePosts++;
        // kLicenseURL, when stored, replaces the built-in licence URL.
        String url = prefs().getString(getString(R.string.kLicenseURL), getString(R.string.license_url));
        new HttpPostTask(REQUEST_LICENSE_POST, params, this::onLicenseAnswer).execute(url);
    }

    void onLicenseAnswer(int requestId, int responseCode, String body) {
        // Only status 200 with a body that is exactly LICENSE_CONFIRMED after trimming starts the
        // kiosk. Any other answer reopens the licence screen showing the code and the body.
        if (responseCode == 200 && LICENSE_CONFIRMED.equals(body.trim())) {
            startKiosk();
        } else {
            showLicense(getString(R.string.license_refused, responseCode, body));
        }
    }

    private boolean setting(int key, boolean defaultValue) {
        return prefs().getBoolean(getString(key), defaultValue);
    }

    /** Number settings are stored as decimal strings; unreadable text gives the default. */
    private int setting(int key, int defaultValue) {
        try {
            // Surrounding spaces are trimmed. For example, " 5 " gives 5, and "abc" gives the
            // default.
            return Integer.parseInt(prefs().getString(getString(key), String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Sets up the kiosk screen and starts playback; runs once the gate is passed. */
    void startKiosk() {
        // Imported first, so every setting the file brings is in place before any view, schedule
        // or playback step reads it.
        importSettings();
        // ScheduleManager resolves schedule files against this folder.
        ScheduleManager.setBasePath(FolderLocator.getInstance(this).getScheduleFolder());
        imageView = findViewById(R.id.kiosk_image);
        webView = findViewById(R.id.kiosk_web);
        webView.setWebViewClient(new WebViewClient());
        // Swipes, taps and double taps are caught on area A, which holds the image, page and video
        // views.
        findViewById(R.id.kiosk_area_a).setOnTouchListener(new KioskGestures());

        InteractionStore.initialize(getApplicationContext());
        // The receiver reaches the activity through this static field, which is set before
        // registering so a broadcast that arrives at once finds it.
        ScreenReceiver.activity = this;
        screenReceiver = new ScreenReceiver();
        // The receiver hears screen off, screen on and user unlock.
        IntentFilter screenEvents = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenEvents.addAction(Intent.ACTION_SCREEN_ON);
        screenEvents.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenEvents);
        applySettings();
    }

    /**
     * The schedule source: kScheduleCalendar (a .schedule file, a file of the schedule folder or a
     * calendar name), else the .schedule file in the schedule folder, else no schedule.
     */
    String scheduleSource() {
        String source = prefs().getString(getString(R.string.kScheduleCalendar), "");
        // A stored choice wins, whether it is a file path or a calendar name.
        if (!source.isEmpty()) return source;
        File file = firstFile(FolderLocator.getInstance(this).getScheduleFolder(), new ScheduleFileFilter(false));
        // DefaultCalendar is the value the settings screen pairs with its no-schedule label.
        return file != null ? file.getAbsolutePath() : getString(R.string.DefaultCalendar);
    }

    /** The fence file: kLocationFences, else the fence file in the location folder; null for none. */
    private String fenceFile() {
        String file = prefs().getString(getString(R.string.kLocationFences), "");
        if (!file.isEmpty()) return file;
        File found = firstFile(FolderLocator.getInstance(this).getLocationFolder(), new DataFileFilter(false));
        return found == null ? null : found.getAbsolutePath();
    }

    private static File firstFile(String folder, java.io.FileFilter filter) {
        // The files are sorted by path, so with several matches the alphabetically first wins. The
        // result is null when the folder is unset, unreadable or empty.
        File[] files = folder == null ? null : new File(folder).listFiles(filter);
        if (files == null || files.length == 0) return null;
        Arrays.sort(files);
        return files[0];
    }

    /** Asks for the calendar when one can be named, and for the location when fences pick the playlist. */
    private void askPermissions() {
        // Runtime permissions exist only from API 23 (M); earlier devices grant them at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        ArrayList<String> wanted = new ArrayList<>();
        // Calendar access is asked for once kScheduleCalendar has been stored.
        if (prefs().contains(getString(R.string.kScheduleCalendar))) wanted.add(Manifest.permission.READ_CALENDAR);
        if (motionEnabled()) wanted.add(Manifest.permission.CAMERA);
        if (fenceFile != null) {
            wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
            wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Only permissions not yet granted are requested; the answer arrives in
        // onRequestPermissionsResult.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) return;
        // Each feature is tried again once the user has answered. startMotionDetection catches a
        // camera that is still refused, and checkSchedule treats an unreadable calendar as no
        // schedule.
        startMotionDetection();
        startTracking();
        checkSchedule();
    }

    /**
     * Tracks the location while a fence file picks the playlist. What plays now is handed back to
     * ScheduleManager when tracking ends.
     */
    private void startTracking() {
        if (fenceFile == null) return;
        String playlist = ScheduleManager.getPlaylistName();
        File folder = mediaFolder();
        // "none" stands for no playlist. The media folder is passed as a path, or null when none
        // is set.
        FenceMonitor.getInstance(getApplicationContext()).startTracking(playlist == null ? "none" : playlist,
                folder == null ? null : folder.getAbsolutePath());
    }

    void checkSchedule() {
        checkSchedule(false);
    }

    /**
     * Applies the schedule, then the fences. The display follows the result; playback starts again
     * when the display turns on, when the playlist, folder or overlay changed, or when restart is set.
     */
    private void checkSchedule(boolean restart) {
        // Drops the pending periodic check, so a direct call does not leave two checks running.
        handler.removeCallbacks(scheduleCheck);
        String mode = prefs().getString(getString(R.string.kScheduleDisplayState), "2");
        // ScheduleManager is told the display mode only when it changed; the stored default is
        // "2".
        if (!mode.equals(displayMode)) {
            displayMode = mode;
            ScheduleManager.setDisplayMode(mode);
        }
        // Snapshot taken before the schedule and the fences run, and compared with what they leave
        // in order to detect a change of content.
        String playlist = ScheduleManager.getPlaylistName();
        File folder = ScheduleManager.getDisplayDirectory();
        File overlay = ScheduleManager.getOverlayFile();
        boolean clearOverlay = ScheduleManager.isClearOverlay();
        boolean on;
        try {
            on = ScheduleManager.applySchedule(this, scheduleSource());
        } catch (ParseException | SecurityException e) {
            // A calendar that cannot be read is no schedule: the display stays on.
            on = true;
        }
        // The fences are loaded after the schedule, so what they set is what the comparison below
        // sees.
        if (fenceFile != null) PlaylistLoader.loadPlaylist(getApplicationContext(), fenceFile);
        // scheduleOn keeps the schedule's own verdict for onCameraFrame. With a camera, the
        // display also needs motion within the timeout; for example, a 10-minute timeout with the
        // last motion 11 minutes ago turns it off.
        scheduleOn = on;
        on = on && (camera == null || SystemClock.uptimeMillis() - lastMotion < motionTimeoutMs());
        boolean changed = !Objects.equals(playlist, ScheduleManager.getPlaylistName())
                || !Objects.equals(folder, ScheduleManager.getDisplayDirectory())
                || !Objects.equals(overlay, ScheduleManager.getOverlayFile())
                || clearOverlay != ScheduleManager.isClearOverlay();
        // The display is touched only on a transition or a forced restart. It turns off when it is
        // on or forced, and on when it was off, forced, or the playlist, folder or overlay
        // changed.
        if (!on && (displayOn || restart)) {
            setDisplay(false);
        } else if (on && (!displayOn || restart || changed)) {
            setDisplay(true);
        }
        // A settings import stores the seconds as a float ("30.0").
        float seconds = number(R.string.kScheduleCheckSeconds, 30);
        // Zero, negative or unreadable seconds fall back to 30. For example, "0.5" checks again
        // after 500 ms.
        handler.postDelayed(scheduleCheck, (long) (1000 * (seconds > 0 ? seconds : 30)));
        // The HDMI driver hears that the kiosk is active, or, once that has stopped for a minute, inactive.
        if (displayOn) {
            HdmiController.getInstance(this).reportActivity();
        } else {
            HdmiController.getInstance(this).writeState(false);
        }
    }

    /** Off stops playback and darkens the screen; on starts playback. */
    private void setDisplay(boolean on) {
        displayOn = on;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; OFF darkens the screen
        // while the activity stays in front.
        attributes.screenBrightness = on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        getWindow().setAttributes(attributes);
        if (on) {
            startPlayback();
        } else {
            // The CEC standby is sent only when kHDMICECSendStandby is set.
            if (setting(R.string.kHDMICECSendStandby, false)) HdmiController.getInstance(this).sendStandby();
            stopPlaybackTask();
            // Every media view is hidden, along with the overlay and the message, so nothing is
            // left on the dark screen.
            showOnly(null);
            findViewById(R.id.kiosk_overlay).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.kiosk_message)).setText(null);
        }
    }

    /**
     * Imports the settings file of the settings folder into the settings, unless that file is the
     * one imported last.
     */
    void importSettings() {
        String folder = FolderLocator.getInstance(this).getSettingsFolder();
        File file = new File(folder == null ? "" : folder, SETTINGS_FILE);
        // Skipped when the file's modification time equals the one stored after the last import,
        // so the same file is not applied again at every start.
        if (folder == null || !file.canRead() || file.lastModified() == prefs().getLong(SETTINGS_FILE_IMPORTED, 0)) return;
        try (InputStream in = new FileInputStream(file)) {
            new SettingsImporter(this).importSettings(in);
            // The time is stored only after a successful import, so a file that failed to import
            // is tried again at the next start.
            prefs().edit().putLong(SETTINGS_FILE_IMPORTED, file.lastModified()).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Sets the kiosk screen up from the settings and starts playback. */
    void applySettings() {
        ViewGroup videos = findViewById(R.id.kiosk_videos);
        // The old views are stopped and removed before new ones are made, since kUseTVV may switch
        // between the two view types.
        player.stop(true);
        videos.removeAllViews();
        boolean stretch = setting(R.string.kStretchVideo, false);
        View[] pair = new View[2];
        // Two views of one type are made, so a video can be set up in the spare view; the display
        // alternates between them.
        for (int i = 0; i < 2; i++) {
            if (setting(R.string.kUseTVV, false)) {
                StretchedTextureVideoView view = new StretchedTextureVideoView(this, null);
                view.setStretched(stretch);
                view.setOnCompletionListener(mp -> playNext());
                view.setOnErrorListener(this::onVideoError);
                pair[i] = view;
            } else {
                StretchedVideoView view = new StretchedVideoView(this, null);
                view.setStretched(stretch);
                view.setOnCompletionListener(mp -> playNext());
                view.setOnErrorListener(this::onVideoError);
                pair[i] = view;
            }
            // Both views start hidden; showOnly reveals the one that plays.
            pair[i].setVisibility(View.GONE);
            videos.addView(pair[i], new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Both views share one type, so checking the first decides how the player is set up.
        if (pair[0] instanceof StretchedVideoView) {
            player.useVideoViews((StretchedVideoView) pair[0], (StretchedVideoView) pair[1]);
        } else {
            player.useTextureViews((StretchedTextureVideoView) pair[0], (StretchedTextureVideoView) pair[1]);
        }

        // Image limits and hotspot drawing come from the settings; kMaxImagePixels defaults to 16.
        imageView.setMaxMegapixels(setting(R.string.kMaxImagePixels, 16));
        imageView.setDitherJpg(setting(R.string.kDitherJpg, true));
        imageView.setUseExifOrientation(setting(R.string.kUseExifOrientaton, true));
        imageView.setDrawHotspots(setting(R.string.kHighlightHotspots, false));
        // The fence file is resolved before askPermissions, because the location request depends
        // on it.
        fenceFile = fenceFile();
        askPermissions();
        startTracking();
        // Stopped, then started, so a changed motion setting takes effect; startMotionDetection
        // returns at once while a camera is held.
        stopMotionDetection();
        startMotionDetection();
        stopBackgroundAudio();
        startBackgroundAudio();
        scheduleRestart();
        buildWidgetAreas();
        // javaScriptEnabled is VKWebView's own field, and is applied to the page settings here.
        webView.getSettings().setJavaScriptEnabled(webView.javaScriptEnabled);

        View root = findViewById(R.id.kiosk_root);
        // The old controller's controls are hidden before it is replaced or dropped.
        if (mediaController != null) mediaController.setControlsVisible(false);
        mediaController = null;
        if (setting(R.string.kShowMediaController, false)) {
            mediaController = new OverlayMediaController(this);
            mediaController.setAnchorView(root);
        }
        // 6: hide the status bar and the navigation bar.
        SystemUiHelper systemUi = SystemUiHelper.create(this, root, 6);
        if (setting(R.string.kKillSystemUI, false)) {
            systemUi.hide();
        } else {
            systemUi.show();
        }
        // true forces the display to be set again, so playback restarts with the new settings even
        // when the schedule is unchanged.
        checkSchedule(true);
    }

    /**
     * With kAutorestartList on, restarts the launcher activity at the next of the kAutorestarthours;
     * a pending restart is dropped first.
     */
    private void scheduleRestart() {
        handler.removeCallbacks(restart);
        // kAutorestartList is read as a number, and 0 turns the restart off.
        if (setting(R.string.kAutorestartList, 0) == 0) return;
        long delay = new AutoRestartScheduler(this).getDelayMillis();
        // A negative delay means no restart time was found, so none is posted.
        if (delay >= 0) handler.postDelayed(restart, delay);
    }

    private void restart() {
        Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The task is cleared and the launch activity starts anew; if that is this activity, the
        // licence gate runs again.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(launcher);
    }

    /** Plays kBackgroundAudioURL in a loop while kEnableBackgroundAudio is on; a bare file name is looked up. */
    private void startBackgroundAudio() {
        String url = prefs().getString(getString(R.string.kBackgroundAudioURL), "");
        // kEnableBackgroundAudio defaults to true, so a stored URL plays unless it is switched
        // off.
        if (url.isEmpty() || !setting(R.string.kEnableBackgroundAudio, true)) return;
        // A name without a slash is searched for among the media files, and nothing plays when it
        // is not found.
        if (!url.contains("/")) url = FolderLocator.getInstance(this).findMediaFile(url);
        if (url == null) return;
        backgroundAudio = new MediaPlayer();
        try {
            backgroundAudio.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
            backgroundAudio.setDataSource(this, Uri.parse(url));
            backgroundAudio.setLooping(true);
            // Playback begins once the asynchronous preparation completes.
            backgroundAudio.setOnPreparedListener(MediaPlayer::start);
            backgroundAudio.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A player that failed part way through setup is released and dropped.
            stopBackgroundAudio();
        }
    }

    private void stopBackgroundAudio() {
        if (backgroundAudio == null) return;
        backgroundAudio.release();
        backgroundAudio = null;
    }

    private boolean motionEnabled() {
        return prefs().getBoolean(MotionSchedulePreference.KEY_ENABLE, false);
    }

    private long motionTimeoutMs() {
        try {
            // The timeout is given in minutes; for example, "10" gives 600000 ms. Unreadable text
            // gives 10 minutes.
            return Integer.parseInt(prefs().getString(MotionSchedulePreference.KEY_TIMEOUT_MINUTES, "10").trim()) * 60_000L;
        } catch (NumberFormatException e) {
            return 10 * 60_000L;
        }
    }

    /** Watches the camera's preview frames for motion, when motion detection is on and a camera can be had. */
    private void startMotionDetection() {
        // Returns while motion detection is off or a camera is already open.
        if (!motionEnabled() || camera != null) return;
        // The clock restarts at the moment detection starts, so the display is not judged idle at
        // once.
        lastMotion = SystemClock.uptimeMillis();
        try {
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
            if (camera == null) return;
            // The preview size is read once, and every frame is interpreted with these dimensions.
            Camera.Size size = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback((frame, source) -> onCameraFrame(frame, size.width, size.height));
            // The preview needs a target in order to run, and this texture is never displayed.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // No camera, or it is in use: no motion detection.
            e.printStackTrace();
            stopMotionDetection();
        }
    }

    private void stopMotionDetection() {
        if (camera == null) return;
        // The callback is removed before release, so no frame arrives for a released camera.
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }

    /**
     * Motion turns the display on; the schedule check turns it off once the timeout has passed
     * without motion.
     */
    void onCameraFrame(byte[] frame, int width, int height) {
        // Frames are converted to RGB and passed to motionFilter. A frame without motion does
        // nothing, because turning the display off is left to checkSchedule.
        if (!motionFilter.detectMotion(YuvConverter.yuvToRgb(frame, width, height), width, height)) return;
        lastMotion = SystemClock.uptimeMillis();
        // Motion turns the display on only while the schedule allows it, never against a schedule
        // that is off.
        if (!displayOn && scheduleOn) setDisplay(true);
    }

    /** A setting's text as a number; the default when it is not one. */
    private float number(int key, float defaultValue) {
        try {
            return Float.parseFloat(prefs().getString(getString(key), String.valueOf(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** "N" pads all sides by N dp, "L,T,R,B" each side. */
    private void pad(View area, int key) {
        // The text is split on commas into one value or four. For example, at density 2, "8" gives
        // 16 px on every side and "4,0,4,0" gives 8,0,8,0. Any other count uses the first value
        // for all sides, and unreadable parts become 0.
        String[] sides = prefs().getString(getString(key), "0").split(",");
        int[] px = new int[4];
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < 4; i++) {
            try {
                px[i] = (int) (Float.parseFloat(sides[sides.length == 4 ? i : 0].trim()) * density);
            } catch (NumberFormatException e) {
                px[i] = 0;
            }
        }
        area.setPadding(px[0], px[1], px[2], px[3]);
    }

    /**
     * Lays out area A and, with kEnableWidget set, the widget areas B, C and D beside it (below it
     * with kWidgetRows), area A taking kHWeightButton (kVWeightButton) of the width (height), and
     * shows each area's widgets.
     */
    void buildWidgetAreas() {
        stopWidgetAreas();
        boolean enabled = setting(R.string.kEnableWidget, false);
        boolean rows = setting(R.string.kWidgetRows, false);
        float weight = number(rows ? R.string.kVWeightButton : R.string.kHWeightButton, 0.75f);
        // A weight outside (0, 1), or NaN, falls back to 0.75. Area A gets the weight and the
        // widget pane gets 1 - weight.
        if (!(weight > 0 && weight < 1)) weight = 0.75f;
        LinearLayout root = findViewById(R.id.kiosk_root);
        LinearLayout widgets = findViewById(R.id.kiosk_widgets);
        FrameLayout areaA = findViewById(R.id.kiosk_area_a);
        root.setOrientation(rows ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        widgets.setOrientation(rows ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Without widgets, area A takes weight 1 and the widget pane is gone.
        areaA.setLayoutParams(rows ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, enabled ? weight : 1)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, enabled ? weight : 1));
        widgets.setLayoutParams(rows ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1 - weight)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1 - weight));
        widgets.setVisibility(enabled ? View.VISIBLE : View.GONE);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.WHITE);
        // The white frame around area A is drawn only when widgets are on and kEnableAreaAFrame is
        // set.
        areaA.setForeground(enabled && setting(R.string.kEnableAreaAFrame, false) ? frame : null);
        pad(areaA, R.string.kPadAButton);
        // Area A's padding applies even when widgets are off; the widget areas are built only when
        // they are on.
        if (!enabled) return;
        int[] ids = { R.id.kiosk_area_b, R.id.kiosk_area_c, R.id.kiosk_area_d };
        int[] xmlKeys = { R.string.kWidgetBXMLSettings, R.string.kWidgetCXMLSettings, R.string.kWidgetDXMLSettings };
        int[] padKeys = { R.string.kPadBButton, R.string.kPadCButton, R.string.kPadDButton };
        String[] names = { "B", "C", "D" };
        // In B, C, D order: the ids of C's XML widgets continue from B's.
        for (int i = 0; i < 3; i++) {
            FrameLayout area = findViewById(ids[i]);
            pad(area, padKeys[i]);
            // Each area keeps its widgets under its own key, kAreaBWidgets, kAreaCWidgets or
            // kAreaDWidgets.
            WidgetRepository repository = new WidgetRepository("kArea" + names[i] + "Widgets", getString(xmlKeys[i]), this);
            WidgetArea widgetArea = new WidgetArea(area, repository.getWidgets());
            widgetAreas.add(widgetArea);
            // Each area starts with its first widget.
            widgetArea.show(0);
        }
    }

    private void stopWidgetAreas() {
        for (WidgetArea area : widgetAreas) area.clear();
        widgetAreas.clear();
    }

    /** A tap on a widget with an overlay URL or app acts as a hotspot tap does. */
    void onWidgetTap(FragmentWidgetConfig widget) {
        // The tap is counted before acting. A target containing "://" is opened as a page, and
        // anything else is handed to AppListActivity.launchApp.
        InteractionStore.recordInteraction(widget.getInteractionKey());
        String target = widget.getOverlayUrlApp();
        if (target.contains("://")) {
            // The pending step is cancelled. showWebPage posts a new one while the loop is
            // playing, so the list resumes after the page's timeout.
            handler.removeCallbacks(advance);
            showWebPage(target, null);
        } else {
            AppListActivity.launchApp(this, target);
        }
    }

    /**
     * One widget area: its widgets in turn, each for its timeout in seconds (for good when it has
     * none). A built-in widget is its package's ProviderFragment, tagged with its id; an Android
     * one the app widget's view.
     */
    class WidgetArea {
        final ArrayList<FragmentWidgetConfig> widgets;
        private final FrameLayout content;
        private final View tapCover;
        int index = -1;
        /**
         * Each timeout shows the following widget, and show wraps the index.
         */
        private final Runnable next = () -> show(index + 1);

        WidgetArea(FrameLayout area, ArrayList<FragmentWidgetConfig> widgets) {
            this.widgets = widgets;
            // A content frame holds the widget, and a plain view above it catches taps; it is
            // added second, so it lies on top.
            area.removeAllViews();
            content = new FrameLayout(VideoKioskActivity.this);
            // The generated id serves as the fragment container, which lets clear find the
            // fragment again.
            content.setId(View.generateViewId());
            area.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tapCover = new View(VideoKioskActivity.this);
            area.addView(tapCover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void clear() {
            handler.removeCallbacks(next);
            Fragment shown = getFragmentManager().findFragmentById(content.getId());
            // commitAllowingStateLoss does not throw when the activity's state has already been
            // saved.
            if (shown != null) getFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            content.removeAllViews();
        }

        void show(int position) {
            clear();
            tapCover.setVisibility(View.GONE);
            if (widgets.isEmpty()) return;
            // The position wraps. For example, with 3 widgets, position 3 shows widget 0.
            index = position % widgets.size();
            FragmentWidgetConfig widget = widgets.get(index);
            // A non-zero Android widget id means an app widget; it is shown only when its provider
            // info is still found.
            if (widget.getAndroidWidgetId() != 0) {
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(widget.getAndroidWidgetId());
                if (info != null) content.addView(appWidgetHost.createView(VideoKioskActivity.this, widget.getAndroidWidgetId(), info));
            } else if (widget.getFragmentPackage() != null) {
                try {
                    // The fragment class is found by name, as the widget's package plus
                    // ".ProviderFragment".
                    Fragment fragment = (Fragment) Class.forName(widget.getFragmentPackage() + ".ProviderFragment").newInstance();
                    // Type 3 widgets are given their info as the kXMLFile argument.
                    if (widget.getType() == 3) {
                        Bundle arguments = new Bundle();
                        arguments.putString("kXMLFile", widget.getInfo());
                        fragment.setArguments(arguments);
                    }
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(content.getId(), fragment, String.valueOf(widget.getWidgetId())).commitAllowingStateLoss();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // A widget type with no provider fragment shows nothing.
                    e.printStackTrace();
                }
            }
            String target = widget.getOverlayUrlApp();
            // The tap cover is shown only for widgets with a target, so other widgets receive
            // touches themselves.
            if (target != null && !target.isEmpty()) {
                tapCover.setVisibility(View.VISIBLE);
                tapCover.setOnClickListener(v -> onWidgetTap(widget));
            }
            // The rotation runs only with more than one widget and a positive timeout; for
            // example, 2.5 gives 2500 ms.
            if (widget.getTimeout() > 0 && widgets.size() > 1) handler.postDelayed(next, (long) (widget.getTimeout() * 1000));
        }
    }

    /** True when the home screen is this app. */
    public boolean isDefaultLauncher() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = getPackageManager().resolveActivity(home, 0);
        // True only when the activity that resolves HOME belongs to this package.
        return info != null && info.activityInfo != null && getPackageName().equals(info.activityInfo.packageName);
    }

    /** Opens the settings screen, after asking for kPassword when one is set. */
    void openSettings() {
        // With no password stored, the settings open at once; its result returns as
        // REQUEST_SETTINGS and applySettings runs.
        String password = prefs().getString(getString(R.string.kPassword), "");
        if (password.isEmpty()) {
            startActivityForResult(new Intent(this, UserSettingsActivity.class), REQUEST_SETTINGS);
            return;
        }
        EditText entry = new EditText(this);
        entry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(R.string.settings_password).setView(entry)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The typed text must equal the stored password exactly; otherwise a toast
                    // appears and nothing opens.
                    if (password.equals(entry.getText().toString())) {
                        startActivityForResult(new Intent(this, UserSettingsActivity.class), REQUEST_SETTINGS);
                    } else {
                        Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** Reads the items again and plays them from the first. */
    void startPlayback() {
        // Stopping first means calls from several places never run two loops at once.
        stopPlaybackTask();
        // The CEC one-touch play is sent only when kHDMICECOneTouchPlay is set.
        if (setting(R.string.kHDMICECOneTouchPlay, false)) HdmiController.getInstance(this).oneTouchPlay();
        loadItems();
        showOverlay();
        TextView message = findViewById(R.id.kiosk_message);
        // Reset, so playNext starts at item 0.
        index = -1;
        if (items.isEmpty()) {
            // The message names the searched folder, and shows "null" when none is set.
            message.setText(getString(R.string.kiosk_no_media, String.valueOf(mediaFolder())));
            return;
        }
        message.setText(null);
        playNext();
    }

    /** Stops whatever plays and any pending step. */
    public void stopPlaybackTask() {
        // Cancels the next step and any deferred start, stops the video, and stops loading any
        // page.
        handler.removeCallbacks(advance);
        handler.removeCallbacks(deferredStart);
        playing = false;
        player.stop(true);
        if (webView != null) webView.stopLoading();
    }

    /** Starts playback again when nothing plays. */
    public void onPlaybackIdle() {
        // Does nothing while the display is off or a loop is already running.
        if (!playing && displayOn) startPlayback();
    }

    public void scheduleDeferredStart() {
        // Repeated calls keep one pending start, due DEFERRED_START_MS after the last call, and
        // none is kept while the display is off.
        handler.removeCallbacks(deferredStart);
        if (!displayOn) return;
        handler.postDelayed(deferredStart, DEFERRED_START_MS);
    }

    private File mediaFolder() {
        // A folder named by the schedule wins over the movie folder.
        File scheduled = ScheduleManager.getDisplayDirectory();
        if (scheduled != null) return scheduled;
        String folder = FolderLocator.getInstance(this).getMovieFolder();
        return folder == null ? null : new File(folder);
    }

    /**
     * The playlist that ScheduleManager names, when the playlist folder holds it, else the media
     * folder's files to kSubfolderDepth levels, in kSortBy order.
     */
    void loadItems() {
        items.clear();
        itemTitles.clear();
        String playlistName = ScheduleManager.getPlaylistName();
        String playlistFolder = FolderLocator.getInstance(this).getPlaylistFolder();
        // A playlist is used only when ScheduleManager names one and the playlist folder is set.
        if (playlistName != null && playlistFolder != null) {
            File[] playlists = new File(playlistFolder).listFiles(new PlaylistFileFilter(false));
            if (playlists != null) {
                for (File playlist : playlists) {
                    String name = playlist.getName();
                    // The match ignores case and works with or without the extension; for example,
                    // "Lobby" matches lobby.m3u. The first match in listFiles order is read, and
                    // the folder scan below is skipped.
                    if (name.equalsIgnoreCase(playlistName)
                            || name.substring(0, name.lastIndexOf('.')).equalsIgnoreCase(playlistName)) {
                        readPlaylist(playlist);
                        return;
                    }
                }
            }
        }
        File folder = mediaFolder();
        // The default depth of 0 lists the top folder only.
        if (folder != null) addFolder(folder, setting(R.string.kSubfolderDepth, 0));
    }

    private void addFolder(File folder, int depth) {
        File[] files = folder.listFiles();
        if (files == null) return;
        String sortBy = prefs().getString(getString(R.string.kSortBy), "name");
        // The order applies within each folder, and subfolders are sorted separately as they are
        // reached.
        if ("random".equalsIgnoreCase(sortBy)) {
            Collections.shuffle(Arrays.asList(files));
        } else if ("date".equalsIgnoreCase(sortBy)) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        } else {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        OverlayFileFilter overlays = new OverlayFileFilter(false);
        PlaylistFileFilter playlists = new PlaylistFileFilter(false);
        boolean supportedOnly = setting(R.string.kPlaySupportedFormatsOnly, true);
        for (File file : files) {
            if (file.isHidden() || !file.canRead()) continue;
            if (file.isDirectory()) {
                // The depth counts down; for example, 1 includes one level of subfolders.
                if (depth > 0) addFolder(file, depth - 1);
            } else if (overlays.accept(file)) {
                // Overlay images are never played as items.
                continue;
            } else if (playlists.accept(file)) {
                // Playlists found in a folder are expanded in place, among the folder's files.
                readPlaylist(file);
            } else if (BitmapLoadTask.isImageFile(file.getPath())
                    || isWebPage(file.getPath()) || !supportedOnly || isVideoFile(file.getName())) {
                items.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * Adds an .m3u/.m3u8 playlist's entries: URLs as they are, paths relative to the playlist's
     * folder. Entries whose file is missing are left out.
     */
    private void readPlaylist(File playlist) {
        try (BufferedReader reader = new BufferedReader(new FileReader(playlist))) {
            String line;
            String title = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:") && line.contains(",")) {
                    // The title is taken from after the first comma of #EXTINF and belongs to the
                    // next entry only.
                    title = line.substring(line.indexOf(',') + 1);
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    String item = line;
                    // An entry that starts with a scheme and "://" is kept as a URL.
                    if (!line.matches("^\\w+://.*")) {
                        File file = line.startsWith("/") ? new File(line) : new File(playlist.getParentFile(), line);
                        // A file that cannot be read is left out.
                        item = file.canRead() ? file.getAbsolutePath() : null;
                    }
                    if (item != null) {
                        items.add(item);
                        if (title != null) itemTitles.put(item, title);
                    }
                    // Reset, so a title never carries over to a later entry.
                    title = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isWebPage(String item) {
        String lower = item.toLowerCase(Locale.US);
        // URLs and local .html or .htm files are shown in the web view.
        return lower.startsWith("http://") || lower.startsWith("https://")
                || lower.endsWith(".html") || lower.endsWith(".htm");
    }

    private static boolean isVideoFile(String name) {
        String lower = name.toLowerCase(Locale.US);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith("." + extension)) return true;
        }
        return false;
    }

    /**
     * ScheduleManager's overlay file, else the .overlay.png in the overlay folder; the schedule's
     * clear-overlay flag and kHideOverlay hide it.
     */
    private void showOverlay() {
        ImageView overlayView = findViewById(R.id.kiosk_overlay);
        File overlay = ScheduleManager.getOverlayFile();
        String overlayFolder = FolderLocator.getInstance(this).getOverlayFolder();
        if (overlay == null && overlayFolder != null) {
            File[] overlays = new File(overlayFolder).listFiles(new OverlayFileFilter(false));
            // Without a scheduled overlay, the first overlay that listFiles returns is used.
            if (overlays != null && overlays.length > 0) overlay = overlays[0];
        }
        // Any one of these hides the overlay: no file, the schedule's clear flag, or kHideOverlay.
        if (overlay == null || ScheduleManager.isClearOverlay() || setting(R.string.kHideOverlay, false)) {
            overlayView.setVisibility(View.GONE);
            return;
        }
        overlayView.setImageBitmap(BitmapFactory.decodeFile(overlay.getAbsolutePath()));
        overlayView.setVisibility(View.VISIBLE);
    }

    void playNext() {
        play(index + 1);
    }

    void playPrevious() {
        play(index - 1);
    }

    private void play(int next) {
        handler.removeCallbacks(advance);
        if (items.isEmpty()) return;
        playing = true;
        // Adding the size before the modulo wraps both ways. For example, with 5 items, 4 + 1
        // gives 0, and 0 - 1 gives 4.
        index = (next + items.size()) % items.size();
        String item = items.get(index);
        if (isWebPage(item)) {
            showWebPage(item.contains("://") ? item : Uri.fromFile(new File(item)).toString(), itemTitles.get(item));
        } else if (BitmapLoadTask.isImageFile(item)) {
            showImage(item);
        } else {
            showVideo(item);
        }
    }

    private void showOnly(View shown) {
        // Exactly one view is left visible, and null hides them all.
        imageView.setVisibility(shown == imageView ? View.VISIBLE : View.GONE);
        webView.setVisibility(shown == webView ? View.VISIBLE : View.GONE);
        ViewGroup videos = findViewById(R.id.kiosk_videos);
        for (int i = 0; i < videos.getChildCount(); i++) {
            View video = videos.getChildAt(i);
            video.setVisibility(video == shown ? View.VISIBLE : View.GONE);
        }
    }

    private void showVideo(String path) {
        // Stopped first, so the view about to be used is free before the new path is set.
        player.stop(true);
        // The next video plays in the spare view.
        player.swapViews();
        showOnly(player.getCurrentView());
        player.setVideoPath(path);
        player.start();
        // With a media controller, it is bound to the new player and its controls are shown.
        if (mediaController != null) {
            player.bindMediaPlayer(mediaController);
            mediaController.setControlsVisible(true);
        }
    }

    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener. The item is skipped after SKIP_MS.
        handler.postDelayed(advance, SKIP_MS);
        return true;
    }

    /** Shows the image for kImageTime seconds, with the hotspots of its .xml file beside it. */
    private void showImage(String path) {
        player.stop(true);
        imageView.setHotSpots(loadHotspots(path));
        // The current drawable is kept, so a failed load can be recognised by identity below.
        Drawable before = imageView.getDrawable();
        // The image view fills area A inside its padding.
        View area = findViewById(R.id.kiosk_area_a);
        // At least 1 px each way is passed, so a load before layout, when the sizes are still 0,
        // still gets positive bounds.
        int width = area.getWidth() - area.getPaddingLeft() - area.getPaddingRight();
        int height = area.getHeight() - area.getPaddingTop() - area.getPaddingBottom();
        new BitmapLoadTask(imageView, path, Math.max(1, width), Math.max(1, height), view -> {
            // The result is dropped when playback stopped or moved to another item while it
            // loaded.
            if (!playing || !path.equals(items.get(index))) return;
            // An image that could not be read leaves the view's drawable as it was.
            if (view.getDrawable() == before) {
                handler.postDelayed(advance, SKIP_MS);
                return;
            }
            showOnly(view);
            // The image stays for kImageTime seconds, 10 by default.
            handler.postDelayed(advance, setting(R.string.kImageTime, 10) * 1000L);
        }).execute();
    }

    /** The hotspots of photo.jpg are in photo.xml beside it; none when there is no such file. */
    static ArrayList<Hotspot> loadHotspots(String imagePath) {
        // The image's extension is swapped for .xml; for example, /m/photo.jpg reads /m/photo.xml.
        File file = new File(imagePath.substring(0, imagePath.lastIndexOf('.')) + ".xml");
        if (!file.canRead()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // An unreadable file gives null, as does having no file at all.
            return new HotspotParser().parse(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** Shows a page for its own timeout (from its playlist title), else kWebviewTimeout seconds. */
    private void showWebPage(String url, String title) {
        player.stop(true);
        showOnly(webView);
        webView.loadUrl(url);
        // The playlist title is resolved through SourceCache to get the page's own timeout.
        int timeout = title == null ? -1 : SourceCache.obtain(title).getTimeout();
        // A missing or non-positive timeout uses kWebviewTimeout, 30 seconds by default.
        if (timeout <= 0) timeout = setting(R.string.kWebviewTimeout, 30);
        // The next step is posted only while the loop is playing.
        if (playing) handler.postDelayed(advance, timeout * 1000L);
    }

    /** A tap inside a hotspot of the image on screen opens its URL or its app and counts it. */
    void onHotspotTap(float x, float y) {
        ArrayList<Hotspot> hotspots = imageView.getHotSpots();
        if (imageView.getVisibility() != View.VISIBLE || hotspots == null) return;
        for (Hotspot hotspot : hotspots) {
            // Each hotspot is scaled to the image view's size. The first one that contains the tap
            // wins, and a tap outside all of them does nothing.
            RectF bounds = hotspot.scaleBounds(imageView.getWidth(), imageView.getHeight());
            if (!bounds.contains(x, y)) continue;
            // The tap is counted before the hotspot's URL or app is opened.
            InteractionStore.recordInteraction(hotspot.getInteractionKey());
            if (hotspot.getUrl() != null) {
                handler.removeCallbacks(advance);
                showWebPage(hotspot.getUrl().toString(), null);
            } else if (hotspot.getComponent() != null) {
                AppListActivity.launchApp(this, hotspot.getComponent());
            }
            return;
        }
    }

    private class KioskGestures extends GestureTouchListener {

        KioskGestures() {
            super(VideoKioskActivity.this);
        }

        @Override
        public void onSwipeLeft() {
            // Swiping left shows the next item and swiping right the previous one, but only while
            // kEnableSwipe is set.
            if (setting(R.string.kEnableSwipe, false)) playNext();
        }

        @Override
        public void onSwipeRight() {
            if (setting(R.string.kEnableSwipe, false)) playPrevious();
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            // Area A's coordinates, as the image view inside it sees them.
            onHotspotTap(e.getX() - imageView.getLeft(), e.getY() - imageView.getTop());
        }

        @Override
        public void onDoubleTapAction(MotionEvent e) {
            // A double tap opens the settings, behind the password when one is set.
            openSettings();
        }
    }
}
