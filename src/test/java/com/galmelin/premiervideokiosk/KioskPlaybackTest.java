/*
 * Drives the kiosk screen through a KioskHost. Each test writes files into a fresh temporary media
 * folder and points the movie_folder_path preference at it, then launches the launcher intent and
 * clicks freetrialbutton to reach VideoKioskActivity. Assertions read the activity's items list
 * and index and its video, image and web views, and they move host time on with play, step and
 * await. FolderLocator's instance, the schedule state and the playlist name are static, so setUp
 * and tearDown clear them around every test. Files must exist before startKiosk, because the items
 * are checked straight after it returns.
 */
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The kiosk screen plays the media folder or a playlist, after the free trial is chosen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class KioskPlaybackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit makes a new instance of this class for each test method, so no host state carries over
     * from one test to the next.
     */
    private final KioskHost host = new KioskHost();
    /**
     * Set in setUp to a new temporary directory for each test; file and image write into it.
     */
    private File media;

    @Before
    public void setUp() throws Exception {
        // The app's static state outlives one test's application.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        // Cleared for the same reason as FolderLocator's instance, so that schedule state from an
        // earlier test cannot choose this test's items.
        ScheduleManager.resetScheduleState();
        media = Files.createTempDirectory("media").toFile();
        // commit writes synchronously, so the path is stored before the kiosk starts and looks for
        // its folder.
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath()).commit();
    }

    @After
    public void tearDown() {
        // setPlaylistName is static, so without this the playlist test's name would carry into
        // later tests and replace their folder.
        ScheduleManager.setPlaylistName(null);
    }

    /**
     * Creates any missing subfolders, so names such as sub/deeper/d.mp4 work. Returns the file so
     * a test can set its modification time.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(media, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Writes a 160 by 90 PNG filled with one colour, so the kiosk can decode it. Writing text
     * through file() gives an image that cannot be decoded.
     */
    private File image(String name) throws Exception {
        File file = new File(media, name);
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3060c0);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Enters the kiosk as a user would: first the launcher intent, then the free trial button. The
     * cast has no check, so a test that fails to reach the kiosk stops with a ClassCastException.
     */
    private VideoKioskActivity startKiosk() {
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    /**
     * items holds full paths, so only the file name at kiosk.index is kept.
     */
    private String current(VideoKioskActivity kiosk) {
        return new File(kiosk.items.get(kiosk.index)).getName();
    }

    /**
     * The videos take turns in the children of kiosk_videos, and the visible one is the current
     * one. Returns null when no child is visible.
     */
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
        // notes.txt must stay out of items, because by default only video and image files are
        // played.
        file("notes.txt", "not media");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.png"),
                Arrays.asList(new File(kiosk.items.get(0)).getName(), new File(kiosk.items.get(1)).getName(),
                        new File(kiosk.items.get(2)).getName()));
        // The size check catches any extra item past the first three, such as notes.txt.
        assertEquals(3, kiosk.items.size());
        VideoView first = shownVideo(kiosk);
        assertTrue(shadowOf(first).getVideoPath().endsWith("a.mp4"));
        // One VIDEO_MS span plus a 200 ms margin moves playback on to the next item.
        host.play(KioskHost.VIDEO_MS + 200);
        VideoView second = shownVideo(kiosk);
        // The next video plays in the spare view.
        assertTrue(second != first && shadowOf(second).getVideoPath().endsWith("b.mp4"));
        host.play(KioskHost.VIDEO_MS + 200);
        // The image is shown only after it has been decoded, so the test waits for it rather than
        // asserting at once.
        assertTrue(host.await(() -> kiosk.imageView.isShown(), 5000));
        assertEquals("c.png", current(kiosk));
        assertNotNull(kiosk.imageView.getDrawable());
        // The image stays on screen for 10 seconds; once that passes, the list wraps back to
        // a.mp4.
        host.play(10_000 + 200);
        assertEquals("a.mp4", current(kiosk));
    }

    @Test
    public void folderSettingsChooseAndOrderTheItems() throws Exception {
        // With date sorting, these times set the order: b at 1,000,000, sub at 2,000,000, a at
        // 3,000,000 and e at 4,000,000 ms.
        file("b.mp4", "video").setLastModified(1_000_000L);
        file("a.mp4", "video").setLastModified(3_000_000L);
        file("sub/c.mp4", "video");
        // d.mp4 is two levels down, so a depth of 1 leaves it out.
        file("sub/deeper/d.mp4", "video");
        // This is set after the files are written into sub, because adding files changes a
        // folder's modification time.
        new File(media, "sub").setLastModified(2_000_000L);
        file("e.dat", "unknown").setLastModified(4_000_000L);
        // The keys are read from string resources, the same keys the settings screen stores.
        prefs.edit().putString(context.getString(R.string.kSortBy), "date")
                .putString(context.getString(R.string.kSubfolderDepth), "1")
                .putBoolean(context.getString(R.string.kPlaySupportedFormatsOnly), false).commit();
        VideoKioskActivity kiosk = startKiosk();
        ArrayList<String> names = new ArrayList<>();
        for (String item : kiosk.items) names.add(new File(item).getName());
        // Oldest first, a subfolder's items where the subfolder falls; one level of subfolders;
        // any file is tried when not only supported formats are played.
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4", "e.dat"), names);
    }

    @Test
    public void playlistNamedByTheScheduleReplacesTheFolderAndSkipsMissingEntries() throws Exception {
        file("a.mp4", "video");
        file("clips/b.mp4", "video");
        // Entries resolve against the media folder. clips/b.mp4 exists, and missing.mp4 does not,
        // so it is dropped. The URL takes timeout=7 from the #EXTINF line above it, which leaves
        // two items.
        file("show.m3u", "#EXTM3U\nclips/b.mp4\nmissing.mp4\n#EXTINF:-1,timeout=7\nhttp://127.0.0.1:1/page\n");
        ScheduleManager.setPlaylistName("show");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(2, kiosk.items.size());
        assertEquals(new File(media, "clips/b.mp4").getAbsolutePath(), kiosk.items.get(0));
        host.play(KioskHost.VIDEO_MS + 200);
        // The URL entry shows in the web view for the timeout its playlist title gives.
        assertTrue(kiosk.webView.isShown());
        assertEquals("http://127.0.0.1:1/page", shadowOf(kiosk.webView).getLastLoadedUrl());
        // After 6000 ms, which is inside the 7-second timeout, the page is still up. Another 1200
        // ms passes 7 seconds, and the list wraps back to b.mp4.
        host.play(6000);
        assertTrue(kiosk.webView.isShown());
        host.play(1200);
        assertTrue(current(kiosk).endsWith("b.mp4"));
    }

    @Test
    public void swipesMoveBetweenItemsOnlyWhenEnabled() throws Exception {
        file("a.mp4", "video");
        file("b.mp4", "video");
        file("c.mp4", "video");
        VideoKioskActivity kiosk = startKiosk();
        // Swiping is off by default, so this swipe leaves a.mp4 playing.
        host.step("swipe:left");
        assertEquals("a.mp4", current(kiosk));
        // The kiosk is not restarted, so the setting takes effect on the next swipe.
        prefs.edit().putBoolean(context.getString(R.string.kEnableSwipe), true).commit();
        host.step("swipe:left");
        assertEquals("b.mp4", current(kiosk));
        // Starting from b, the first right swipe goes to a and the second wraps to c.
        host.step("swipe:right");
        host.step("swipe:right");
        // The list loops in both directions.
        assertEquals("c.mp4", current(kiosk));
    }

    @Test
    public void tapOnAHotspotCountsItAndOpensItsTarget() throws Exception {
        image("c.png");
        // The hotspot file shares the image's base name. Its coordinates are fractions of the
        // image: the left half opens a URL and the right half opens builtin.wifi.
        file("c.xml", "<hotspots><hotspot><left>0</left><top>0</top><right>0.5</right><bottom>1</bottom>"
                + "<url>http://127.0.0.1:1/info</url><interactionkey>info</interactionkey></hotspot>"
                + "<hotspot><left>0.5</left><top>0</top><right>1</right><bottom>1</bottom>"
                + "<app>builtin.wifi</app><interactionkey>wifi</interactionkey></hotspot></hotspots>");
        prefs.edit().putBoolean(context.getString(R.string.kHighlightHotspots), true).commit();
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(host.await(() -> kiosk.imageView.isShown(), 5000));
        assertEquals(2, kiosk.imageView.getHotSpots().size());
        // A tap at 0.75 across lands in the right half, which is the builtin.wifi hotspot.
        host.step("tap:0.75,0.5");
        assertTrue(host.top() instanceof com.galmelin.btswifisettings.WifiSettingsActivity);
        // The settings screen is finished and the looper settled, so the kiosk is back on top for
        // the next tap.
        host.top().finish();
        host.settle();
        host.step("tap:0.25,0.5");
        assertEquals("http://127.0.0.1:1/info", shadowOf(kiosk.webView).getLastLoadedUrl());
        assertTrue(kiosk.webView.isShown());
        // Each tap is counted once under its interactionkey.
        assertEquals("{wifi=1, info=1}", InteractionStore.describe());
    }

    @Test
    public void anEmptyHotspotFieldStaysEmpty() throws Exception {
        image("c.png");
        file("c.xml", "<hotspots><hotspot><left>0</left><top>0</top><right>1</right><bottom>1</bottom>"
                + "<url>http://127.0.0.1:1/info</url><command/><interactionkey></interactionkey></hotspot></hotspots>");
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(host.await(() -> kiosk.imageView.isShown(), 5000));
        // An empty element, whether written as self-closing or with open and close tags, gives an
        // empty string for command and interactionkey.
        assertEquals("", kiosk.imageView.getHotSpots().get(0).getCommand());
        assertEquals("", kiosk.imageView.getHotSpots().get(0).getInteractionKey());
    }

    @Test
    public void unreadableImagesAndBadHotspotFilesDoNotStopPlayback() throws Exception {
        // Text in a .png cannot be decoded, and b.xml stops in the middle of an element, so it
        // cannot be parsed.
        file("a.png", "not an image");
        image("b.png");
        file("b.xml", "<hotspots><hotspot><left>0.1</left>");
        VideoKioskActivity kiosk = startKiosk();
        // The unreadable image is found out in the background, then skipped a second later.
        assertTrue(host.await(() -> {
            // Each poll moves host time on by 100 ms, because the skip needs time to pass as well
            // as the background decode.
            host.play(100);
            return kiosk.imageView.isShown();
        }, 5000));
        assertEquals("b.png", current(kiosk));
        // The bad hotspot file leaves b.png with no hotspots, and playback still goes on.
        assertTrue(kiosk.imageView.getHotSpots().isEmpty());
    }

    @Test
    public void emptyFolderSaysThereIsNoMedia() throws Exception {
        // With no files at all, items stays empty and the message names the folder path.
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(kiosk.items.isEmpty());
        String message = ((TextView) kiosk.findViewById(R.id.kiosk_message)).getText().toString();
        assertEquals(context.getString(R.string.kiosk_no_media, media.getAbsolutePath()), message);
        assertFalse(kiosk.playing);
    }

    @Test
    public void overlayShowsOverPlaybackUnlessHidden() throws Exception {
        file("a.mp4", "video");
        // The .overlay. part of the name marks this image as the overlay, so items holds only
        // a.mp4.
        image("logo.overlay.png");
        VideoKioskActivity kiosk = startKiosk();
        // The overlay is drawn over playback, not played.
        assertEquals(1, kiosk.items.size());
        assertTrue(kiosk.findViewById(R.id.kiosk_overlay).isShown());
        prefs.edit().putBoolean(context.getString(R.string.kHideOverlay), true).commit();
        // Playback is started again so that the kiosk reads the new kHideOverlay value.
        kiosk.startPlayback();
        assertFalse(kiosk.findViewById(R.id.kiosk_overlay).isShown());
    }

    @Test
    public void screenOffStopsPlaybackAndUnlockingStartsItAgain() throws Exception {
        file("a.mp4", "video");
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(kiosk.playing);
        // The receiver runs only when the main looper runs, so settle follows each broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.settle();
        assertFalse(kiosk.playing);
        // This passes when no video is visible or the visible video has stopped.
        assertNull(shownVideo(kiosk) == null || !shownVideo(kiosk).isPlaying() ? null : "still playing");
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.settle();
        // Unlocking does not resume playback at once; after 3100 ms of host time it is playing
        // again.
        assertFalse(kiosk.playing);
        host.play(3100);
        assertTrue(kiosk.playing);
        assertTrue(shownVideo(kiosk).isPlaying());
    }

    @Test
    public void textureViewsPlayThroughTheMediaPlayerAndSkipFailures() throws Exception {
        file("a.mp4", "video");
        file("b.mp4", "video");
        // kUseTVV switches to StretchedTextureVideoView, which plays through MediaPlayer, so
        // ShadowMediaPlayer can make a source fail.
        prefs.edit().putBoolean(context.getString(R.string.kUseTVV), true)
                .putBoolean(context.getString(R.string.kShowMediaController), true)
                .putBoolean(context.getString(R.string.kKillSystemUI), true).commit();
        VideoKioskActivity kiosk = startKiosk();
        // Other flags are masked away; both the fullscreen flag and the hide-navigation flag must
        // be set on the root view.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, kiosk.findViewById(R.id.kiosk_root).getSystemUiVisibility() & hidden);
        // A short play gives the player time to prepare and start.
        host.play(100);
        ViewGroup videos = kiosk.findViewById(R.id.kiosk_videos);
        StretchedTextureVideoView shown = null;
        for (int i = 0; i < videos.getChildCount(); i++) {
            if (videos.getChildAt(i).isShown()) shown = (StretchedTextureVideoView) videos.getChildAt(i);
        }
        assertTrue(shown.isPlaying());
        assertTrue(shown.getVideoPath().endsWith("a.mp4"));
        // b.mp4 cannot be opened: playback goes on with a.mp4.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(media, "b.mp4").getAbsolutePath()),
                new IOException("unreadable"));
        // The exception is registered after a.mp4 has opened, so only the next open, of b.mp4,
        // fails. VIDEO_MS plus 1300 ms covers the end of a.mp4, the failed open of b.mp4 and the
        // move back to a.mp4.
        host.play(KioskHost.VIDEO_MS + 1300);
        assertEquals("a.mp4", current(kiosk));
    }
}
