/*
 * Drives the kiosk through a KioskHost as a user would: launching it, passing the free-trial
 * button, double-tapping into the password-guarded settings and stepping through preference
 * screens, then checks the stored preferences and the kiosk's rebuilt state. Each test starts from
 * a temporary movie folder holding two videos, recorded in the default shared preferences, with
 * the FolderLocator singleton cleared. The import tests either write a settings file into that
 * folder and expect it read at kiosk start, or feed XML straight to SettingsImporter to show how a
 * fault ends an import while keeping the values read before it.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.kiosk.ScheduleManager;
import app.prefs.SettingsImporter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** The settings screen, opened from the kiosk, and the import of a settings file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsTest {

    /**
     * Robolectric's application context; the default preferences below are the ones the activities
     * read, so values written here are what the kiosk sees on launch.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and its own
     * activity stack.
     */
    private final KioskHost host = new KioskHost();
    private File media;

    @Before
    public void setUp() throws Exception {
        // Clears the cached FolderLocator so it is built again from this test's movie_folder_path
        // instead of keeping a folder from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        media = Files.createTempDirectory("media").toFile();
        // commit writes synchronously, so the path is stored before the kiosk starts and reads it.
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath()).commit();
        Files.writeString(new File(media, "a.mp4").toPath(), "video");
        Files.writeString(new File(media, "b.mp4").toPath(), "video");
    }

    @After
    public void tearDown() {
        // The playlist name is static and one test sets it; clearing it keeps that playlist from
        // reaching later tests.
        ScheduleManager.setPlaylistName(null);
    }

    private VideoKioskActivity startKiosk() {
        // Launches the app as the launcher would; the free-trial click then passes the start
        // screen, and the activity left on top is expected to be the kiosk.
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    private String key(int id) {
        return context.getString(id);
    }

    private void answerPassword(String text) {
        // Types into the password dialog shown last, whose custom view is taken to be the
        // EditText; settle lets the answer's result, a toast or the settings screen, take effect
        // before the caller asserts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void doubleTapAsksThePasswordAndChangedSettingsApplyOnReturn() {
        // With password 1234 stored, the first answer of 0000 must be refused with a toast and
        // leave the same kiosk instance on top; only the second answer opens the settings.
        prefs.edit().putString(key(R.string.kPassword), "1234").commit();
        VideoKioskActivity kiosk = startKiosk();
        host.step("doubletap");
        answerPassword("0000");
        assertEquals(context.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == kiosk);
        host.step("doubletap");
        answerPassword("1234");
        assertTrue(host.top() instanceof UserSettingsActivity);
        // Switches to the texture-based video view and to sorting by date; the sort value is
        // stored at once, while the view change only shows after returning to the kiosk.
        host.step("pref:" + key(R.string.kUseTVV) + "=true");
        host.step("pref:" + key(R.string.kSortBy) + "=date");
        assertEquals("date", prefs.getString(key(R.string.kSortBy), null));
        host.step("back");
        // The video views are built again for the new setting, not added beside the old ones.
        ViewGroup videos = kiosk.findViewById(R.id.kiosk_videos);
        assertEquals(2, videos.getChildCount());
        assertTrue(videos.getChildAt(0) instanceof StretchedTextureVideoView);
        assertTrue(kiosk.playing);
    }

    @Test
    public void rebootDialogShowsTheDeviceAndSetsTheRebootFlag() {
        // Registers this app's FakeHome as the answer to the home intent and makes the kiosk's
        // component the device owner, so the reboot dialog's boxes have a known state: not rooted,
        // home app, device owner.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = context.getPackageName();
        home.activityInfo.name = FakeHome.class.getName();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(new ComponentName(context, VideoKioskActivity.class));
        startKiosk();
        host.step("doubletap");
        host.step("pref:" + key(R.string.kRebootNow));
        assertFalse(((CheckBox) host.find("isrooted")).isChecked());
        assertTrue(((CheckBox) host.find("ishome")).isChecked());
        assertTrue(((CheckBox) host.find("kAppIsDeviceOwner")).isChecked());
        // button1 is the dialog's positive button; pressing it stores kRebootNow as true.
        host.click("button1");
        assertTrue(prefs.getBoolean(key(R.string.kRebootNow), false));
    }

    @Test
    public void backgroundAudioScreenSavesItsUrl() throws Exception {
        // The space in the name shows the decoding: Uri.fromFile gives a path ending
        // "my%20song.mp3", which must be stored as "my song.mp3".
        File music = new File(Environment.getExternalStorageDirectory(), "my song.mp3");
        Files.writeString(music.toPath(), "audio");
        startKiosk();
        host.step("doubletap");
        host.step("pref:" + key(R.string.kBackgroundAudioURLPreference));
        assertTrue(host.top() instanceof BackgroundAudioURLActivity);
        // The chooser must open in the external storage root, the song's parent folder, and list
        // entry 1 is taken to be the song.
        host.click("chooseFileButton");
        TextView path = host.top().findViewById(R.id.chooser_path);
        assertEquals(music.getParent(), path.getText().toString());
        host.click("chooser_list:1");
        host.click("doneButton");
        assertTrue(host.top() instanceof UserSettingsActivity);
        // The chooser's URI is stored decoded.
        assertEquals(Uri.fromFile(music).toString().replace("%20", " "), prefs.getString(key(R.string.kBackgroundAudioURL), null));
        // Choosing a file also turns background audio on.
        assertTrue(prefs.getBoolean(key(R.string.kEnableBackgroundAudio), false));
    }

    @Test
    public void settingsFileIsImportedAtStartAndAgainOnlyWhenChanged() throws Exception {
        // A playlist folder holding show.m3u, whose one line is the absolute path of b.mp4; with
        // the scheduled playlist set to "show" below, the kiosk should play only that file.
        File lists = new File(media, "lists");
        lists.mkdir();
        Files.writeString(new File(lists, "show.m3u").toPath(), new File(media, "b.mp4").getAbsolutePath() + "\n");
        File file = new File(media, VideoKioskActivity.SETTINGS_FILE);
        // The restart hours given are 2, 20 and 25, but only 2 and 20 are expected in the stored
        // set, so 25 must be dropped.
        Files.writeString(file.toPath(), "<settings><timers><int_imagedisplayseconds>3</int_imagedisplayseconds></timers>"
                + "<interactiveplayback><bool_enableswipe>true</bool_enableswipe></interactiveplayback>"
                + "<launching><list_restarthours><int_restarthour>2</int_restarthour><int_restarthour>20</int_restarthour>"
                + "<int_restarthour>25</int_restarthour></list_restarthours></launching>"
                + "<fileandfolder><string_playlistfolder>" + lists + "</string_playlistfolder></fileandfolder>"
                + "<license><string_key>abc</string_key></license></settings>");
        ScheduleManager.setPlaylistName("show");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals("3", prefs.getString(key(R.string.kImageTime), null));
        assertEquals(new HashSet<>(Arrays.asList("2", "20")), prefs.getStringSet(key(R.string.kAutorestarthours), null));
        // The imported playlist folder holds the scheduled playlist.
        assertEquals(Arrays.asList(new File(media, "b.mp4").getAbsolutePath()), kiosk.items);
        assertTrue(prefs.getBoolean(key(R.string.kEnableSwipe), false));

        // A local edit of the image time survives a restart while the file is unchanged; moving
        // the file's modification time 2000 ms later then makes the next start import it again and
        // restore 3.
        prefs.edit().putString(key(R.string.kImageTime), "9").commit();
        kiosk.finish();
        host.settle();
        startKiosk();
        assertEquals("9", prefs.getString(key(R.string.kImageTime), null));
        file.setLastModified(file.lastModified() + 2000);
        host.top().finish();
        host.settle();
        startKiosk();
        assertEquals("3", prefs.getString(key(R.string.kImageTime), null));
    }

    @Test
    public void anEmptySettingIsImportedEmpty() throws Exception {
        // string_playlistfolder is an empty element and must be stored as an empty string rather
        // than left absent, while the sort value beside it still imports.
        Files.writeString(new File(media, VideoKioskActivity.SETTINGS_FILE).toPath(), "<settings><fileandfolder>"
                + "<string_sortby>date</string_sortby><string_playlistfolder/></fileandfolder></settings>");
        startKiosk();
        assertEquals("date", prefs.getString(key(R.string.kSortBy), null));
        assertEquals("", prefs.getString(key(R.string.kPlaylistPathPicker), null));
    }

    @Test
    public void faultsInASettingsFileKeepWhatCameBeforeThem() {
        // The timers value is read; the unknown gadgets section yields nothing; the five-digit
        // colour #12345 is expected to end the import, so the overlay setting after it is never
        // stored either.
        String unknownSectionThenBadColour = "<settings><timers><int_imagedisplayseconds>4</int_imagedisplayseconds></timers>"
                + "<gadgets><bool_enableswipe>true</bool_enableswipe></gadgets>"
                + "<schedule><string_datecolor>#12345</string_datecolor></schedule>"
                + "<overlay><bool_enablehiding>true</bool_enablehiding></overlay></settings>";
        new SettingsImporter(context).importSettings(new ByteArrayInputStream(unknownSectionThenBadColour.getBytes(StandardCharsets.UTF_8)));
        assertEquals("4", prefs.getString(key(R.string.kImageTime), null));
        // An unknown section's tags are read as the section before it, which has no such tag.
        assertFalse(prefs.contains(key(R.string.kEnableSwipe)));
        assertFalse(prefs.contains(key(R.string.kScheduleDateColor)));
        assertFalse(prefs.contains(key(R.string.kHideOverlay)));

        // Input cut off inside the overlay tag: values completed before the cut are stored,
        // "#ff0000" as the opaque int 0xffff0000 and the display state as the string "3", while
        // the unfinished boolean is not.
        String truncated = "<settings><schedule><string_datecolor>#ff0000</string_datecolor><int_displaystate>3</int_displaystate>"
                + "<overlay><bool_enablehiding>tr";
        new SettingsImporter(context).importSettings(new ByteArrayInputStream(truncated.getBytes(StandardCharsets.UTF_8)));
        assertEquals(0xffff0000, prefs.getInt(key(R.string.kScheduleDateColor), 0));
        assertEquals("3", prefs.getString(key(R.string.kScheduleDisplayState), null));
        assertFalse(prefs.contains(key(R.string.kHideOverlay)));
    }
}
