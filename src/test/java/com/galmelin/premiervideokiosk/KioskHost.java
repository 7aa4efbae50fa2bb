/*
 * Plays Android's part around the app under Robolectric so tests can act as a user. A stack of
 * activity controllers stands for the task. push builds and starts activities, and settle idles
 * the main looper and moves activities on or off the stack until nothing changes; every user
 * action (click, step, pickAccount) ends in settle. Media playback, alarms, started services and
 * WorkManager jobs are advanced by hand through playMedia, fireNextAlarm and runWork. The shared
 * state is the activity stack, the outside list of intents aimed elsewhere, and weak maps that
 * track surfaces and video playback per view.
 */
package com.galmelin.premiervideokiosk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.storage.CommonHandlers;

import playstore.PlayStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start command: starts the app's own activities when
 * one is started, hands each result back to the activity that asked for it, and clicks views by
 * their id names. Screens outside the app (system settings, the account chooser) are only
 * recorded in {@link #outside}.
 */
public class KioskHost {

    /**
     * One activity on the stack: its controller, the intent that started it and its request code,
     * -1 for a plain start; settle uses the last two to hand back a result.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The head of the deque is the top of the task (push, peek, pop), so top() is the most
     * recently started activity still alive.
     */
    private final ArrayDeque<Entry> stack = new ArrayDeque<>();
    /**
     * Intents for other packages or with no component, in the order sent; pickAccount answers the
     * last one, so the order matters.
     */
    public final List<Intent> outside = new ArrayList<>();

    /** How long the host's stand-in for the media decoder plays every video. */
    public static final int VIDEO_MS = 2000;

    /**
     * Views whose surface has been created; weak keys let the views of destroyed screens be
     * dropped.
     */
    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Per VideoView, the path it is playing and its start in uptime millis; together they decide
     * when playMedia ends the video.
     */
    private final Map<VideoView, String> videoPaths = new WeakHashMap<>();
    private final Map<VideoView, Long> videoStarts = new WeakHashMap<>();

    public KioskHost() {
        // Android maps the app's uid to its package; Robolectric leaves that to the host.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        // Robolectric decodes no media: every video plays for VIDEO_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        // Background work runs in work-testing's WorkManager, and a new process starts with no
        // sync state (the app's statics outlive one test's application).
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The names must match CommonHandlers' static fields exactly, or ReflectionHelpers fails.
        for (String field : new String[] {"workManager", "pendingRequest", "activityLog"}) {
            ReflectionHelpers.setStaticField(CommonHandlers.class, field, null);
        }
    }

    /**
     * Starts an activity as if from outside the app, with request code -1 so it never gets a
     * result when it finishes; returns whatever is on top after settling, which may be a screen it
     * started.
     */
    public Activity launch(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        // null once the last activity has finished, which also ends settle's loop.
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    private void push(Intent intent, int requestCode) {
        // CLEAR_TASK empties the whole stack first, destroying each activity without handing back
        // any result.
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
            stack.pop().controller.pause().stop().destroy();
        }
        // The activity below goes to the background.
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        try {
            // Only the component's class name is used, so the intent must name a component; a
            // missing class becomes IllegalStateException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so it is on top and
            // visible before settle runs pending work.
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and moves between activities until nothing changes. */
    public void settle() {
        // Each pass idles the main looper, then handles at most one start or one finish; moved
        // repeats the loop because either can queue more main-thread work or another start.
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            // Media advances on every pass, so a video that ends can start the app's next step
            // within the same settle.
            playMedia(top.getWindow().getDecorView());
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                // Only the app's own activities are built; others go to outside yet still count as
                // a move so the looper idles again.
                if (component != null && component.getPackageName().equals(top.getPackageName())) {
                    push(started.intent, started.requestCode);
                } else {
                    outside.add(started.intent);
                }
                moved = true;
            } else if (top.isFinishing()) {
                // An activity is popped only when it started nothing on this pass; a pending start
                // is handled first.
                Entry done = stack.pop();
                int resultCode = shadowOf(top).getResultCode();
                Intent data = shadowOf(top).getResultIntent();
                done.controller.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    // The activity below comes back: started, handed the result (only a start for
                    // result, request code 0 or more, gets one), then resumed.
                    stack.peek().controller.restart();
                    // The result is matched to the request by the intent that started the finished
                    // activity.
                    if (done.requestCode >= 0) shadowOf(top()).receiveResult(done.intent, resultCode, data);
                    stack.peek().controller.resume();
                }
                moved = true;
            }
        }
    }

    /**
     * The window system's and the decoder's part: creates the surface of each SurfaceView shown,
     * and ends each VideoView that has played for VIDEO_MS.
     */
    private void playMedia(View view) {
        // Depth-first over children, so every SurfaceView in the window is reached however deeply
        // nested.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) playMedia(group.getChildAt(i));
        }
        // Hidden views are skipped, so a surface is created only once its view is shown.
        if (!(view instanceof SurfaceView) || !view.isShown()) return;
        // add returns false for a view already seen, so each view's callbacks get surfaceCreated
        // once.
        if (surfaces.add((SurfaceView) view)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied because one may add or remove callbacks while running.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        if (view instanceof VideoView) {
            VideoView video = (VideoView) view;
            ShadowVideoView shadow = shadowOf(video);
            long now = SystemClock.uptimeMillis();
            // Any state other than START forgets the view, so replaying the same path is timed
            // anew.
            if (shadow.getCurrentVideoState() != ShadowVideoView.START) {
                videoPaths.remove(video);
            } else if (!shadow.getVideoPath().equals(videoPaths.get(video))) {
                videoPaths.put(video, shadow.getVideoPath());
                videoStarts.put(video, now);
            } else if (now - videoStarts.get(video) >= VIDEO_MS) {
                videoPaths.remove(video);
                video.stopPlayback();
                shadow.getOnCompletionListener().onCompletion(null);
            }
        }
    }

    /** What the test does between the app's background tasks. */
    public interface Drop {
        /**
         * May throw; beforeBackgroundTask wraps the exception in IllegalStateException.
         */
        void run() throws Exception;
    }

    /** Runs drop (say, the server going away) just before the app's nth next background task starts. */
    public void beforeBackgroundTask(int n, Drop drop) {
        // Counts every task handed over from here on: with n = 2, drop runs as the second task is
        // handed over, before it executes.
        AtomicInteger started = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            try {
                if (started.incrementAndGet() == n) drop.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // After the check every task goes on to the normal pool, so the nth one runs after
            // drop and sees what it changed.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
    }

    /** Lets the given time pass on the main thread, as the app runs. */
    public void play(long ms) {
        // Time moves in 100 ms slices with a settle after each, so things due mid-way are handled
        // in order; ms rounds up to the next 100, so 250 plays 300.
        for (long passed = 0; passed < ms; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /**
     * One step of the start command: "account:NAME" picks that account in the account chooser,
     * "alarm" lets time pass until the next alarm fires (see fireNextAlarm), "wait:S" lets S
     * seconds pass, "swipe:left" or "swipe:right"
     * flings across the screen, "tap:X,Y" taps at that fraction of the screen's width and height,
     * "doubletap" taps twice in its middle, "pref:KEY=VALUE" sets a setting on the settings screen
     * as a user does ("pref:KEY" only taps it), "location:LAT,LNG" gives the device that location,
     * "item:N" taps item N of the open dialog's list, "type:NAME=TEXT" types TEXT into the field
     * with id name NAME, "frame:N" shows the camera a frame of brightness N (0-255), "back" presses
     * Back, anything else clicks the view with that id name.
     */
    public void step(String step) {
        // Split at the first colon only, so values may hold colons; a step without one leaves
        // parts with a single element.
        String[] parts = step.split(":", 2);
        // Read before the switch, so every step needs an activity on top.
        View screen = top().getWindow().getDecorView();
        switch (parts[0]) {
            case "account":
                pickAccount(parts[1]);
                break;
            case "alarm":
                try {
                    fireNextAlarm();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "wait":
                // wait:3 plays 3000 ms, in 30 slices of 100 ms.
                play(Long.parseLong(parts[1]) * 1000);
                break;
            case "swipe":
                // A left swipe runs from 80% to 20% of the width at mid-height; right swaps the
                // ends, and any other value swipes left.
                float from = screen.getWidth() * 0.8f, to = screen.getWidth() * 0.2f, y = screen.getHeight() / 2f;
                if (parts[1].equals("right")) {
                    float swap = from;
                    from = to;
                    to = swap;
                }
                // The events are 0, 50 and 100 ms after their down time, which sets the fling's
                // speed.
                touch(screen, MotionEvent.ACTION_DOWN, from, y, 0);
                touch(screen, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 50);
                touch(screen, MotionEvent.ACTION_UP, to, y, 100);
                settle();
                break;
            case "tap":
                String[] at = parts[1].split(",");
                // Fractions of the screen: tap:0.5,0.25 on a 1000x800 screen lands at (500, 200).
                float x = screen.getWidth() * Float.parseFloat(at[0]), ty = screen.getHeight() * Float.parseFloat(at[1]);
                touch(screen, MotionEvent.ACTION_DOWN, x, ty, 0);
                touch(screen, MotionEvent.ACTION_UP, x, ty, 50);
                // A single tap is confirmed once no second tap can follow.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                settle();
                break;
            case "doubletap":
                // Two taps at the centre with events 50 ms apart, close enough in time to count as
                // one double tap.
                float cx = screen.getWidth() / 2f, cy = screen.getHeight() / 2f;
                touch(screen, MotionEvent.ACTION_DOWN, cx, cy, 0);
                touch(screen, MotionEvent.ACTION_UP, cx, cy, 50);
                touch(screen, MotionEvent.ACTION_DOWN, cx, cy, 100);
                touch(screen, MotionEvent.ACTION_UP, cx, cy, 150);
                settle();
                break;
            case "pref":
                setPreference(parts[1]);
                break;
            case "location":
                String[] latLng = parts[1].split(",");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLng[0]));
                fix.setLongitude(Double.parseDouble(latLng[1]));
                fix.setTime(System.currentTimeMillis());
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) top().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                settle();
                break;
            case "item":
                // Uses the latest dialog shown, which must be an AlertDialog with a list.
                ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                items.performItemClick(null, Integer.parseInt(parts[1]), 0);
                settle();
                break;
            case "frame":
                // A 640x480 NV21 preview frame of that brightness from the camera the kiosk opened.
                byte[] frame = new byte[640 * 480 * 3 / 2];
                // The Y plane: 640*480 = 307200 bytes, all set to the step's value.
                Arrays.fill(frame, 0, 640 * 480, (byte) Integer.parseInt(parts[1]));
                // The interleaved chroma plane fills the remaining 153600 bytes, half the Y
                // plane's size.
                Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
                // The camera is read from the top activity's field named camera, so this step
                // works only on the screen that opened it.
                shadowOf(ReflectionHelpers.<Camera>getField(top(), "camera")).invokePreviewCallback(frame);
                settle();
                break;
            case "type":
                // Split at the first equals sign, so TEXT may contain one; the named view must be
                // a TextView.
                String[] field = parts[1].split("=", 2);
                ((android.widget.TextView) find(field[0])).setText(field[1]);
                settle();
                break;
            case "back":
                // A Back that finishes the activity is completed by settle, which pops it and
                // resumes the one below.
                top().onBackPressed();
                settle();
                break;
            default:
                click(step);
        }
    }

    /** Taps the setting's row on the settings screen, then answers its dialog with the value. */
    private void setPreference(String spec) {
        String[] pair = spec.split("=", 2);
        PreferenceActivity settings = (PreferenceActivity) top();
        Preference preference = settings.findPreference(pair[0]);
        // A switch already in the wanted state is left alone, since tapping it would flip it.
        if (preference instanceof TwoStatePreference && ((TwoStatePreference) preference).isChecked() == Boolean.parseBoolean(pair[1])) return;
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        // The row is found by identity in the root adapter, whose positions are the list's,
        // categories included.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) settings.getListView().performItemClick(null, i, i);
        }
        settle();
        // Only dialog settings given a value are answered; a value not among a ListPreference's
        // values gives index -1.
        if (preference instanceof DialogPreference && pair.length > 1) {
            AlertDialog dialog = (AlertDialog) ((DialogPreference) preference).getDialog();
            if (preference instanceof ListPreference) {
                int index = ((ListPreference) preference).findIndexOfValue(pair[1]);
                dialog.getListView().performItemClick(null, index, index);
            } else {
                ((EditTextPreference) preference).getEditText().setText(pair[1]);
                // Any other dialog setting is taken to be an EditTextPreference; the positive
                // button commits the typed text.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            settle();
        }
    }

    private static void touch(View view, int action, float x, float y, long offsetMs) {
        // The down time is now and the event time an offset from it, so calls at 0, 50 and 100
        // form one gesture without moving the clock.
        long down = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(down, down + offsetMs, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Events from obtain are pooled, so each is recycled once dispatched.
        event.recycle();
    }

    /** Settles until the condition holds, for background work such as HTTP posts; false on time-out. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time rather than the looper's, since background threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                // Sleeping 20 ms between checks gives background threads time; an interrupt is
                // restored and counts as a time-out.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            settle();
        }
        return true;
    }

    /** The view with this id name ("name", or "name:N" for item N of a list) on the top screen or its dialog. */
    public View find(String name) {
        Activity top = top();
        // The list suffix is dropped, so find("picker_folder_list:0") returns the list itself.
        String idName = name.split(":")[0];
        View screen = top.getWindow().getDecorView();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        int framework = top.getResources().getIdentifier(idName, "id", "android");
        // The framework's id where the app has none of that name, or only the framework's is shown
        // (the widgets' "list" beside a ListActivity's android:list).
        if (id == 0 || (screen.findViewById(id) == null && framework != 0
                && screen.findViewById(framework) != null)) id = framework;
        View view = id == 0 ? null : screen.findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A view not on the screen is looked for in the latest dialog, only while it is showing.
        if (view == null && id != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (view == null && framework != 0 && dialog != null && dialog.isShowing()) {
            // A framework dialog's view, where a library names one of its own alike.
            view = dialog.getWindow().getDecorView().findViewById(framework);
        }
        return view;
    }

    public void click(String name) {
        View view = find(name);
        if (view == null) throw new IllegalArgumentException("No view " + name + " on " + top().getLocalClassName());
        // performItemClick with the adapter's id for that position runs the list's item listener
        // as a tap would, with a null row view.
        if (view instanceof AdapterView && name.contains(":")) {
            AdapterView<?> list = (AdapterView<?>) view;
            int position = Integer.parseInt(name.split(":")[1]);
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** Answers the account chooser, outside the app, as a user picking this account does. */
    public void pickAccount(String name) {
        // Only names the AccountManager holds can be picked.
        for (Account account : AccountManager.get(top()).getAccounts()) {
            if (!account.name.equals(name)) continue;
            Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The result answers the last intent sent outside, which must be the chooser's; with
            // outside empty, get throws.
            shadowOf(top()).receiveResult(outside.get(outside.size() - 1), Activity.RESULT_OK, picked);
            settle();
            return;
        }
        throw new IllegalArgumentException("No account " + name);
    }

    /**
     * Each Service class is created once and kept, so later starts reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** As a user: past the gate, from the kiosk's settings, downloads on, then item N of the cloud entry. */
    public void openCloudEntry(int item) {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent, as from the home screen; it is the bottom of the stack when the
        // stack was empty.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        click("freetrialbutton");
        step("doubletap");
        step("pref:" + app.getString(R.string.kEnableDownload) + "=true");
        step("pref:cloud_folder");
        // The cloud entry's choices are in a dialog list reached through the framework id
        // select_dialog_listview, which find falls back to.
        click("select_dialog_listview:" + item);
    }

    /** Fills a cloud's sign-in form as the user "kiosk" and signs in. */
    public void signIn(String url, String password) {
        // Each field is typed through step, which settles after each one.
        step("type:signin_url=" + url);
        step("type:signin_username=kiosk");
        step("type:signin_password=" + password);
        click("signin_login");
    }

    /** A test's own purchase of the cloud subscription, recorded in the Play Store stand-in. */
    public void buyCloudSubscription() {
        Context app = RuntimeEnvironment.getApplication();
        // subs is Play Billing's subscription type; the SKU comes from the app's own resources, so
        // the test and the app use the same one.
        PlayStoreStandIn.recordPurchase(app, "subs", app.getString(R.string.cloud_subscription_sku));
    }

    /** The cloud sync's statuses, in the order it broadcast them. */
    public List<Integer> syncStatuses() {
        List<Integer> statuses = new ArrayList<>();
        // Every broadcast since the test began is scanned, so statuses from earlier syncs stay in
        // the list; an intent lacking kOp counts as 0.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.galmelin.btsdrive.PROGRESS".equals(intent.getAction())) statuses.add(intent.getIntExtra("kOp", 0));
        }
        return statuses;
    }

    /** Minutes until the next alarm, or -1 for none. */
    public long nextAlarmMinutes() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        // Rounded to whole minutes from the wall clock: an alarm 3,590,000 ms ahead gives 59.83,
        // rounded to 60.
        return next == null ? -1 : Math.round((next.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
    }

    /**
     * Android's part in the background: time passes until the next alarm is due, which fires it;
     * the services started run, and so does the work they queue (see runWork).
     * Returns false when no alarm is set.
     */
    public boolean fireNextAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Only the earliest alarm is fired; any others stay scheduled.
        if (alarm == null) return false;
        // The services it starts are queued in the application's started-service list, read below
        // once the looper has idled.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no start is left, so a service started by another service is run too.
        for (Intent start; (start = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create());
            }
            services.get(name).withIntent(start).startCommand(0, services.size());
        }
        // Work the services queued runs here when the network is up; otherwise it waits for a
        // later runWork.
        runWork();
        return true;
    }

    /** Runs the work queued, when the network that work waits for is there. */
    public void runWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No network, or one not connected, leaves the work enqueued for a later call.
        if (network == null || !network.isConnected()) return;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            // With the SynchronousExecutor set in the constructor, each job runs inside this call
            // once its constraints are met.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        }
        // Lets main-thread effects of the work, such as broadcasts, take place before the test
        // checks them.
        settle();
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        // A view not yet laid out has zero size, which createBitmap rejects, so each side is at
        // least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Missing directories are created; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
