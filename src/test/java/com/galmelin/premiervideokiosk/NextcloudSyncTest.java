/*
 * Tests Nextcloud folder sync from the folder picker through to the files on the device. A
 * WebdavServer serves a temporary folder holding media/a.mp4 and media/b.mp4 to user kiosk with
 * password secret, and FilesAppStandIn adds that user as an account. The helpers build on one
 * another, from openNextcloud to signInToTheTop to pickMedia, so each test starts at the depth it
 * needs. After the pick, fireNextAlarm runs a sync. Its outcome is read from the files under
 * external storage's media folder, from host.syncStatuses() and from host.nextAlarmMinutes().
 * setUp clears FolderLocator's static instance so no test inherits another's, and tearDown stops
 * the server.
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
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.btsnextcloud.ChooseNextCloudFolderActivity;

import nextcloudfiles.FilesAppStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Nextcloud folder sync, from the account and folder picker through alarm, service and worker. */
@RunWith(RobolectricTestRunner.class)
public class NextcloudSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default preferences hold the picked folder and account under the com.galmelin.btsdrive keys
     * read by the tests.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final KioskHost host = new KioskHost();
    /**
     * The server-side media folder; tests delete from it to see the next sync follow the server.
     */
    private File media;
    private WebdavServer server;

    @Before
    public void setUp() throws Exception {
        // FolderLocator keeps a static instance; resetting it keeps an earlier test's folder from
        // leaking in.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        File root = Files.createTempDirectory("nextcloud").toFile();
        media = new File(root, "media");
        media.mkdir();
        Files.writeString(new File(media, "a.mp4").toPath(), "first video");
        Files.writeString(new File(media, "b.mp4").toPath(), "second video");
        // The server's root is the temporary folder, so its top level holds only media.
        server = new WebdavServer(root, "kiosk", "secret");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** As a user: from the kiosk's settings, downloads on, the cloud entry, Nextcloud. */
    private void openNextcloud() {
        // Item 2 of the cloud entry opens the Nextcloud picker, as the next line asserts.
        host.openCloudEntry(2);
        assertTrue(host.top() instanceof ChooseNextCloudFolderActivity);
    }

    /** Picks the files app's account in the chooser; the picker then shows the top folder. */
    private void signInToTheTop(String password) {
        // addAccount returns the account name, which the chooser step below selects by name.
        String account = FilesAppStandIn.addAccount(context, server.url(), "kiosk", password);
        openNextcloud();
        host.step("account:" + account);
        // The top folder lists exactly one entry, media; the await's limit of 10000 bounds the
        // wait for the background listing.
        assertTrue(host.await(() -> ((ListView) host.find("picker_folder_list")).getCount() == 1, 10000));
    }

    /** Picks the account and the folder media; the settings then start the sync. */
    private void pickMedia() {
        signInToTheTop("secret");
        host.click("picker_folder_list:0");
        // Two entries, a.mp4 and b.mp4, show that the listing of media reached the picker.
        assertTrue(host.await(() -> ((ListView) host.find("picker_file_list")).getCount() == 2, 10000));
        host.click("picker_select");
        assertTrue(host.top() instanceof UserSettingsActivity);
    }

    /**
     * The sync mirrors the picked server folder into media under external storage, so
     * local("a.mp4") is the downloaded copy.
     */
    private File local(String name) {
        return new File(Environment.getExternalStorageDirectory(), "media/" + name);
    }

    /** The message of the dialog shown. */
    private String shownMessage() {
        // A dialog may be raised from a background result, so the test waits until one is showing
        // before reading its message.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pickedFolderSyncsAndPlaysAndFollowsTheServer() throws Exception {
        pickMedia();
        // The folder is stored as a path with a leading and a trailing slash.
        assertEquals("/media/", prefs.getString("com.galmelin.btsdrive.kFolderName", null));
        assertEquals("kiosk@127.0.0.1", prefs.getString("com.galmelin.btsdrive.kAccountName", null));
        host.buyCloudSubscription();
        assertTrue(host.fireNextAlarm());
        assertEquals("first video", Files.readString(local("a.mp4").toPath()));
        assertEquals("second video", Files.readString(local("b.mp4").toPath()));
        // After a successful sync the next alarm is 60 minutes away.
        assertEquals(60, host.nextAlarmMinutes());

        host.step("back");
        VideoKioskActivity kiosk = (VideoKioskActivity) host.top();
        // Going back to the kiosk, its playlist is built from the synced local folder, with a.mp4
        // first.
        assertEquals(local("a.mp4").getAbsolutePath(), kiosk.items.get(0));
        assertEquals(2, kiosk.items.size());

        // Deleting on the server shows that the next sync also removes local copies that the
        // server no longer has.
        new File(media, "b.mp4").delete();
        assertTrue(host.fireNextAlarm());
        assertFalse(local("b.mp4").exists());
        assertTrue(local("a.mp4").exists());
    }

    @Test
    public void withoutThePurchaseTheSyncStopsWithStatus103() throws Exception {
        pickMedia();
        host.fireNextAlarm();
        // No cloud subscription was bought, so the sync reports status 103 and downloads nothing.
        assertTrue(host.syncStatuses().contains(103));
        assertFalse(local("a.mp4").exists());
        // Here the test expects -1, not the 60 seen after a sync that ran.
        assertEquals(-1, host.nextAlarmMinutes());
    }

    @Test
    public void withoutTheFilesAppOrTheAccountPickedTheUserIsTold() {
        openNextcloud();
        assertTrue(shownMessage().contains("files app"));
        // Before the files app has an account, nothing has been added to host.outside.
        assertTrue(host.outside.isEmpty());

        // The files app, but the account picked is gone from it by the time the chooser answers.
        FilesAppStandIn.addAccount(context, server.url(), "kiosk", "secret");
        ShadowDialog.getLatestDialog().dismiss();
        host.click("picker_sign_in");
        Intent picked = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gone@127.0.0.1")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "nextcloud");
        // The request recorded first in host.outside is answered with RESULT_OK, as the account
        // chooser would answer it.
        shadowOf(host.top()).receiveResult(host.outside.get(0), Activity.RESULT_OK, picked);
        host.settle();
        assertTrue(shownMessage().contains("gone@127.0.0.1"));
    }

    @Test
    public void aServerRefusingTheAccountIsShown() {
        String account = FilesAppStandIn.addAccount(context, server.url(), "kiosk", "wrong");
        openNextcloud();
        host.step("account:" + account);
        assertTrue(shownMessage().contains("Could not connect"));
    }

    @Test
    public void aListingThatFailsLeavesThePickersButtonsUsable() {
        String account = FilesAppStandIn.addAccount(context, server.url(), "kiosk", "secret");
        openNextcloud();
        // The network drops once the top folder is found, before its items are listed.
        host.beforeBackgroundTask(2, server::stop);
        host.step("account:" + account);
        // A hidden progress bar shows that the failed listing ended its wait; the buttons below
        // must be enabled again, not left disabled by the failure.
        assertTrue(host.await(() -> host.find("picker_progress").getVisibility() == View.GONE, 10000));
        assertTrue(host.find("picker_select").isEnabled());
        assertTrue(host.find("picker_cancel").isEnabled());
    }

    @Test
    public void signingOutWhileAFolderLoadsLeavesThePickerUsable() {
        String account = FilesAppStandIn.addAccount(context, server.url(), "kiosk", "secret");
        openNextcloud();
        // The user signs out once the top folder is found, before its items are listed.
        int[] tasks = {0};
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // The first task runs on this thread, then sign-out is clicked before any later task
            // starts; later tasks run on the normal pool.
            if (++tasks[0] == 1) {
                task.run();
                host.find("picker_sign_out").performClick();
            } else {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        });
        host.step("account:" + account);
        assertTrue(host.await(() -> host.find("picker_progress").getVisibility() == View.GONE, 10000));
        assertTrue(host.find("picker_cancel").isEnabled());
    }

    @Test
    public void anAccountGoneFromTheFilesAppKeepsTheFilesAndRetriesInAMinute() throws Exception {
        pickMedia();
        host.buyCloudSubscription();
        host.fireNextAlarm();
        assertTrue(local("a.mp4").exists());
        // The account is removed after the first sync, so the second sync runs without it.
        AccountManager.get(context).removeAccountExplicitly(new Account("kiosk@127.0.0.1", "nextcloud"));
        host.fireNextAlarm();
        // Status 999 is reported, yet a.mp4 from the first sync stays, and the retry comes in one
        // minute instead of 60.
        assertTrue(host.syncStatuses().contains(999));
        assertTrue(local("a.mp4").exists());
        assertEquals(1, host.nextAlarmMinutes());
    }

    @Test
    public void theTopFolderIsNotSyncedIntoExternalStorageItself() throws Exception {
        // A file at the top of external storage, which the server does not have.
        File kept = new File(Environment.getExternalStorageDirectory(), "kept.txt");
        Files.writeString(kept.toPath(), "not the server's");
        signInToTheTop("secret");
        // Selecting without opening media picks the server's top folder.
        host.click("picker_select");
        assertEquals("/", prefs.getString("com.galmelin.btsdrive.kFolderName", null));
        host.buyCloudSubscription();
        host.fireNextAlarm();
        // kept.txt survives, so the top folder is never mirrored onto external storage itself; the
        // sync reports 999 instead.
        assertTrue(kept.exists());
        assertTrue(host.syncStatuses().contains(999));
    }
}
