package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import app.hotspot.InteractionStore;
import app.kiosk.ScheduleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 2: the kiosk screen plays the media folder or a playlist, after the free trial is chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class KioskPlaybackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final KioskHost host = new KioskHost();
    private File media;

    @Before
    public void setUp() throws Exception {
        // The app's static state outlives one test's application.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        ScheduleManager.resetScheduleState();
        media = Files.createTempDirectory("media").toFile();
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() {
        ScheduleManager.setPlaylistName(null);
    }

    private File file(String name, String text) throws Exception {
        File file = new File(media, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private File image(String name) throws Exception {
        File file = new File(media, name);
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3060c0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private VideoKioskActivity startKiosk() {
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    private String current(VideoKioskActivity kiosk) {
        return new File(kiosk.items.get(kiosk.index)).getName();
    }

    private VideoView shownVideo(VideoKioskActivity kiosk) {
        ViewGroup videos = kiosk.findViewById(R.id.kiosk_videos);
        for (int i = 0; i < videos.getChildCount(); i++) {
            if (videos.getChildAt(i).getVisibility() == View.VISIBLE) return (VideoView) videos.getChildAt(i);
        }
        return null;
    }

    @Test
    public void playsTheFolderInTurnAndLoops() throws Exception {
        file("a.mp4", "video");
        file("b.mp4", "video");
        image("c.png");
        file("notes.txt", "not media");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.png"),
                Arrays.asList(new File(kiosk.items.get(0)).getName(), new File(kiosk.items.get(1)).getName(),
                        new File(kiosk.items.get(2)).getName()));
        assertEquals(3, kiosk.items.size());
        VideoView first = shownVideo(kiosk);
        assertTrue(shadowOf(first).getVideoPath().endsWith("a.mp4"));
        host.play(KioskHost.VIDEO_MS + 200);
        VideoView second = shownVideo(kiosk);
        // The next video plays in the spare view.
        assertTrue(second != first && shadowOf(second).getVideoPath().endsWith("b.mp4"));
        host.play(KioskHost.VIDEO_MS + 200);
        assertTrue(host.await(() -> kiosk.imageView.isShown(), 5000));
        assertEquals("c.png", current(kiosk));
        assertNotNull(kiosk.imageView.getDrawable());
        host.play(10_000 + 200);
        assertEquals("a.mp4", current(kiosk));
    }
}
