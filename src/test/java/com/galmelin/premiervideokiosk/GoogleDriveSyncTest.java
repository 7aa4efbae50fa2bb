/*
 * Drives the kiosk's Google Drive sync end to end against a local Drive server built on a
 * temporary directory. Each test builds a Clips folder with two videos, points the app at that
 * server through a preference and adds a Google account. It then uses KioskHost to walk the picker
 * as a user, fire the sync alarm and run the queued work. Results are read from three places: the
 * files under external storage, the sync's broadcast statuses and the delay of the next alarm.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity;
import com.galmelin.premiervideokiosk.googledrive.SetupGoogleFolder;

import drivestandin.DriveServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Google Drive folder sync, from the folder picker through alarm, service and worker. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {

    /**
     * Added as a com.google account in setUp and picked by name in the account chooser; the prefs
     * assertions expect exactly this name to be saved.
     */
    private static final String USER = "viewer@example.com";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Built with the test instance, before setUp runs, so its constructor's reset of WorkManager
     * and the sync's statics comes before any app code in the test.
     */
    private final KioskHost host = new KioskHost();
    /**
     * The server-side Clips folder; tests delete files from it to change what the server answers.
     */
    private File clips;
    private DriveServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // FolderLocator's static instance outlives one test's application, so it is cleared to
        // keep the previous test's instance out of this one.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        File drive = Files.createTempDirectory("drive").toFile();
        clips = new File(drive, "Clips");
        clips.mkdir();
        Files.writeString(new File(clips, "a.mp4").toPath(), "first video");
        Files.writeString(new File(clips, "b.mp4").toPath(), "second video");
        // The server serves the temporary directory, in which Clips is the only folder; this is
        // why the picker's folder list is later expected to hold exactly one entry.
        server = new DriveServerStandIn(drive, 0);
        // The app takes the Drive server's address from this key, so every request in the test
        // goes to the server started above.
        prefs.edit().putString("kGDriveRootURL", server.url()).commit();
        // pickAccount only picks accounts the AccountManager holds and throws
        // IllegalArgumentException for any other name.
        shadowOf(AccountManager.get(context)).addAccount(new Account(USER, "com.google"));
    }

    @After
    public void tearDown() {
        // Runs after every test, whatever its outcome.
        server.stop();
    }

    /** Signs in, in the picker started alone. */
    private Activity signIn() {
        Activity picker = host.launch(new Intent(context, ChooseGoogleDriveFolderActivity.class));
        // 100 ms lets the picker send the account chooser's intent, which settle records in
        // host.outside and pickAccount answers next.
        host.play(100);
        host.step("account:" + USER);
        return picker;
    }

    /**
     * As a user: from the kiosk's settings, downloads on, the cloud entry, Google Drive, the account
     * and the folder Clips. The settings then start the sync.
     */
    private void pickClips() {
        // Item 0 of the cloud entry's dialog is the Google Drive choice.
        host.openCloudEntry(0);
        host.play(100);
        host.step("account:" + USER);
        // The folder list fills in the background, so await polls for up to 10 s; exactly one
        // entry matches the single Clips folder.
        assertTrue(host.await(() -> ((ListView) host.find("picker_folder_list")).getCount() == 1, 10000));
        host.click("picker_folder_list:0");
        // Waiting for both videos makes sure the folder's contents are loaded before it is
        // selected.
        assertTrue(host.await(() -> ((ListView) host.find("picker_file_list")).getCount() >= 2, 10000));
        host.click("picker_select");
        // Selecting finishes the picker; settle hands its result back and leaves the settings
        // screen on top.
        assertTrue(host.top() instanceof UserSettingsActivity);
    }

    private File local(String name) {
        // Where the sync is expected to put a file: a Clips folder under external storage, with
        // the same name as on the server.
        return new File(Environment.getExternalStorageDirectory(), "Clips/" + name);
    }

    @Test
    public void pickedFolderSyncsAndPlaysAndFollowsTheServer() throws Exception {
        pickClips();
        assertEquals("Clips", prefs.getString("com.galmelin.btsdrive.kFolderName", null));
        assertEquals(USER, prefs.getString("com.galmelin.btsdrive.kAccountName", null));
        // Without this purchase the sync stops with status 103, as the next test shows.
        host.buyCloudSubscription();
        // pickClips left the sync alarm set; firing it runs the started service and, with the
        // network up, the queued work synchronously.
        assertTrue(host.fireNextAlarm());
        assertEquals("first video", Files.readString(local("a.mp4").toPath()));
        assertEquals("second video", Files.readString(local("b.mp4").toPath()));
        // After a good sync the next alarm is about 60 minutes away, as nextAlarmMinutes rounds
        // it.
        assertEquals(60, host.nextAlarmMinutes());

        // Back leaves settings for the kiosk screen, whose items must list both local copies with
        // a.mp4 first.
        host.step("back");
        VideoKioskActivity kiosk = (VideoKioskActivity) host.top();
        assertEquals(local("a.mp4").getAbsolutePath(), kiosk.items.get(0));
        assertEquals(2, kiosk.items.size());

        // Deleting b.mp4 on the server must delete its local copy on the next sync while a.mp4
        // stays.
        new File(clips, "b.mp4").delete();
        assertTrue(host.fireNextAlarm());
        assertFalse(local("b.mp4").exists());
        assertTrue(local("a.mp4").exists());
    }

    @Test
    public void withoutThePurchaseTheSyncStopsWithStatus103() throws Exception {
        pickClips();
        host.fireNextAlarm();
        assertTrue(host.syncStatuses().contains(103));
        assertFalse(local("a.mp4").exists());
        // No alarm is set again, so nextAlarmMinutes gives -1 and a further fireNextAlarm would
        // return false.
        assertEquals(-1, host.nextAlarmMinutes());
    }

    @Test
    public void aGoogleNativeItemIsSkipped() throws Exception {
        // A .gdoc item on the server must be passed over: no 999 status, the videos still arrive
        // and the 60-minute alarm is still set.
        Files.writeString(new File(clips, "Notes.gdoc").toPath(), "{}");
        pickClips();
        host.buyCloudSubscription();
        host.fireNextAlarm();
        assertTrue(local("a.mp4").exists());
        assertFalse(host.syncStatuses().contains(999));
        assertEquals(60, host.nextAlarmMinutes());
    }

    @Test
    public void offlineTheSyncWaitsForTheNetwork() throws Exception {
        pickClips();
        host.buyCloudSubscription();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, runWork inside fireNextAlarm returns early and the queued work
        // stays enqueued.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.fireNextAlarm();
        assertFalse(local("a.mp4").exists());
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, runWork meets the work's constraints and the download completes.
        host.runWork();
        assertTrue(local("a.mp4").exists());
    }

    @Test
    public void noAccountOrAServerErrorRetriesInAMinute() throws Exception {
        pickClips();
        host.buyCloudSubscription();
        // The folder is gone from Drive: files.get answers 404.
        for (File file : clips.listFiles()) file.delete();
        clips.delete();
        host.fireNextAlarm();
        // Status 999 and a retry in 1 minute are expected for both failures in this test.
        assertTrue(host.syncStatuses().contains(999));
        assertEquals(1, host.nextAlarmMinutes());

        // Signed out: there is no Drive service to ask.
        signIn();
        host.click("picker_sign_out");
        host.fireNextAlarm();
        // Broadcasts accumulate over the test, so the first failure's 999 is counted too; a count
        // of 2 means the second run failed the same way.
        assertEquals(2, host.syncStatuses().stream().filter(op -> op == 999).count());
        assertEquals(1, host.nextAlarmMinutes());
    }

    @Test
    public void aListingThatFailsLeavesThePickersButtonsUsable() {
        // The network drops once the top folder is found, before its items are listed.
        host.beforeBackgroundTask(2, server::stop);
        signIn();
        // The picker must hide its progress once the listing has failed; await gives that up to 10
        // s.
        assertTrue(host.await(() -> host.find("picker_progress").getVisibility() == View.GONE, 10000));
        assertTrue(host.find("picker_select").isEnabled());
        assertTrue(host.find("picker_cancel").isEnabled());
    }

    @Test
    public void setupScreenCreatesAFolderAndSavesItsId() throws Exception {
        signIn();
        host.launch(new Intent(context, SetupGoogleFolder.class));
        // Before any folder is created the screen shows root as the ID.
        assertEquals("root", ((TextView) host.find("tvGoogleFolderId")).getText().toString());
        ((TextView) host.find("etFolderName")).setText("Kiosk");
        host.click("btCreateFolder");
        File kiosk = new File(clips.getParentFile(), "Kiosk");
        // root has 4 characters, so a longer label means the new folder's ID has arrived.
        assertTrue(host.await(() -> ((TextView) host.find("tvGoogleFolderId")).getText().toString().length() > 4, 10000));
        // The label text is the assertion message, so a status shown instead of an ID appears in
        // the failure.
        assertTrue(((TextView) host.find("tvGoogleFolderId")).getText().toString(), kiosk.isDirectory());
        host.click("btSGFSave");
        // The saved value must be the server's ID for the new directory, not its name.
        assertEquals(server.idOf(kiosk), prefs.getString("kGoogleFolderID", null));
    }

    @Test
    public void setupScreenSavesNoStatusAsTheFolderId() {
        host.launch(new Intent(context, SetupGoogleFolder.class));
        // No account was signed in during this test, so creating fails and the label shows a
        // status instead of an ID.
        host.click("btCreateFolder");
        assertTrue(host.await(() -> ((TextView) host.find("tvGoogleFolderId")).getText().toString().equals("Not signed in"), 10000));
        host.click("btSGFSave");
        // Save keeps root rather than storing the status text shown in the label.
        assertEquals("root", prefs.getString("kGoogleFolderID", null));
    }
}
