package com.galmelin.premiervideokiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the start command: starts the app's own activities when
 * one is started, hands each result back to the activity that asked for it, and clicks views by
 * their id names. Screens outside the app (system settings, the account chooser) are only
 * recorded in {@link #outside}.
 */
public class KioskHost {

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

    private final ArrayDeque<Entry> stack = new ArrayDeque<>();
    public final List<Intent> outside = new ArrayList<>();

    public KioskHost() {
        // Android maps the app's uid to its package; Robolectric leaves that to the host.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
    }

    public Activity launch(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    private void push(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(new Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and moves between activities until nothing changes. */
    public void settle() {
        boolean moved = true;
        while (moved && !stack.isEmpty()) {
            moved = false;
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
            if (started != null) {
                ComponentName component = started.intent.getComponent();
                if (component != null && component.getPackageName().equals(top.getPackageName())) {
                    push(started.intent, started.requestCode);
                } else {
                    outside.add(started.intent);
                }
                moved = true;
            } else if (top.isFinishing()) {
                Entry done = stack.pop();
                int resultCode = shadowOf(top).getResultCode();
                Intent data = shadowOf(top).getResultIntent();
                done.controller.pause().stop().destroy();
                // Only a start for result (request code 0 or more) gets the result back.
                if (!stack.isEmpty() && done.requestCode >= 0) {
                    shadowOf(top()).receiveResult(done.intent, resultCode, data);
                }
                moved = true;
            }
        }
    }

    /** Settles until the condition holds, for background work such as HTTP posts; false on time-out. */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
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
        String idName = name.split(":")[0];
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        if (id == 0) id = top.getResources().getIdentifier(idName, "id", "android");
        View view = id == 0 ? null : top.getWindow().getDecorView().findViewById(id);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && id != 0 && dialog != null && dialog.isShowing()) {
            view = dialog.getWindow().getDecorView().findViewById(id);
        }
        return view;
    }

    public void click(String name) {
        View view = find(name);
        if (view == null) throw new IllegalArgumentException("No view " + name + " on " + top().getLocalClassName());
        if (view instanceof AdapterView && name.contains(":")) {
            AdapterView<?> list = (AdapterView<?>) view;
            int position = Integer.parseInt(name.split(":")[1]);
            list.performItemClick(null, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
