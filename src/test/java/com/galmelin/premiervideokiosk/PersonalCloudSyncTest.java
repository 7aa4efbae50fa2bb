/*
 * Tests personal-cloud folder sync from sign-in and the folder picker through to the files on the
 * device. A PersonalCloudServerStandIn serves a temporary folder holding media/a.mp4 and
 * media/b.mp4 for user kiosk with password secret. SigninPersonalCloudActivity stores a token in
 * the package-named preferences, and the picker stores folder and account in the default ones. The
 * helpers build on one another, from openPersonalCloud to signInToTheTop to pickMedia.
 * fireNextAlarm then runs a sync whose files, statuses and next alarm the tests check. The retry
 * delays differ from Nextcloud's: 5 minutes without a purchase and 1 minute for a refused token.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.btspersonalcloud.ChoosePersonalCloudFolderActivity;
import com.galmelin.btspersonalcloud.SigninPersonalCloudActivity;

import pcloudstandin.PersonalCloudServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Personal-cloud folder sync, from sign-in and the folder picker through alarm, service and worker. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCloudSyncTest {

    /** The personal cloud's item in the settings' cloud entry (R.array.cloud_providers). */
    static final int PERSONAL_CLOUD = 3;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The token lives in this package-named file, apart from the default preferences that hold
     * folder and account.
     */
    private final SharedPreferences signIn = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    private final KioskHost host = new KioskHost();
    private File media;
    private PersonalCloudServerStandIn server;

    @Before
    public void setUp() throws Exception {
        // Clears FolderLocator's static instance so an earlier test's folder is not reused.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        File root = Files.createTempDirectory("pcloud").toFile();
        media = new File(root, "media");
        media.mkdir();
        Files.writeString(new File(media, "a.mp4").toPath(), "first video");
        Files.writeString(new File(media, "b.mp4").toPath(), "second video");
        // The server's root holds only media at its top level, so the picker's top folder lists
        // one entry.
        server = new PersonalCloudServerStandIn(root, "kiosk", "secret", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As a user: from the kiosk's settings, downloads on, the cloud entry, the personal cloud: its sign-in. */
    private void openPersonalCloud() {
        host.openCloudEntry(PERSONAL_CLOUD);
        assertTrue(host.top() instanceof SigninPersonalCloudActivity);
    }

    /** Signs in; the picker then shows the server's top folder, holding "media". */
    private void signInToTheTop() {
        openPersonalCloud();
        // Only the server URL and password are entered; the account name kiosk stored later comes
        // from the server.
        host.signIn(server.url(), "secret");
        // Waits for both the switch to the picker and its top listing, since sign-in finishes in
        // the background.
        assertTrue(host.await(() -> host.top() instanceof ChoosePersonalCloudFolderActivity
                && ((ListView) host.find("picker_folder_list")).getCount() == 1, 10000));
    }

    /** Signs in and picks the folder media; the settings then start the sync. */
    private void pickMedia() {
        signInToTheTop();
        host.click("picker_folder_list:0");
        assertTrue(host.await(() -> ((ListView) host.find("picker_file_list")).getCount() == 2, 10000));
        host.click("picker_select");
        assertTrue(host.top() instanceof UserSettingsActivity);
    }

    private File local(String name) {
        return new File(Environment.getExternalStorageDirectory(), "media/" + name);
    }

    @Test
    public void pickedFolderSyncsAndPlaysAndFollowsTheServer() throws Exception {
        pickMedia();
        // A successful sign-in stores a 40-character token.
        assertEquals(40, signIn.getString("kPersonalCloudToken", "").length());
        assertEquals("/media/", prefs.getString("com.galmelin.btsdrive.kFolderName", null));
        // The account name is the bare user kiosk, with no host, unlike the Nextcloud account.
        assertEquals("kiosk", prefs.getString("com.galmelin.btsdrive.kAccountName", null));
        assertEquals("personalcloud", prefs.getString("com.galmelin.btsdrive.kAccountType", null));
        host.buyCloudSubscription();
        assertTrue(host.fireNextAlarm());
        assertEquals("first video", Files.readString(local("a.mp4").toPath()));
        assertEquals("second video", Files.readString(local("b.mp4").toPath()));
        assertEquals(60, host.nextAlarmMinutes());

        host.step("back");
        VideoKioskActivity kiosk = (VideoKioskActivity) host.top();
        assertEquals(local("a.mp4").getAbsolutePath(), kiosk.items.get(0));
        assertEquals(2, kiosk.items.size());

        new File(media, "b.mp4").delete();
        assertTrue(host.fireNextAlarm());
        assertFalse(local("b.mp4").exists());
        assertTrue(local("a.mp4").exists());
    }

    @Test
    public void withoutThePurchaseNothingIsDownloadedAndItRetriesIn5Minutes() throws Exception {
        pickMedia();
        host.fireNextAlarm();
        assertTrue(host.syncStatuses().contains(103));
        assertFalse(local("a.mp4").exists());
        // Without a purchase the next attempt is 5 minutes away.
        assertEquals(5, host.nextAlarmMinutes());
    }

    @Test
    public void signInRefusesAWrongPasswordAndABadUrl() {
        openPersonalCloud();
        // Each attempt holds a URL, a password and the text its error must contain: 401 for the
        // wrong password, "no protocol" for a URL without a scheme.
        for (String[] attempt : new String[][] {{server.url(), "wrong", "401"}, {"server.local", "secret", "no protocol"}}) {
            host.signIn(attempt[0], attempt[1]);
            assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
            Dialog failed = ShadowDialog.getLatestDialog();
            assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString().contains(attempt[2]));
            // Dismissing makes sure the next attempt's dialog is the one read as latest.
            failed.dismiss();
            // A failed sign-in keeps the user on the sign-in screen.
            assertTrue(host.top() instanceof SigninPersonalCloudActivity);
        }
        // Neither failure wrote a token.
        assertNull(signIn.getString("kPersonalCloudToken", null));
    }

    @Test
    public void aListingCutOffAfterTheFolderLoadsLeavesThePickerUsable() {
        signInToTheTop();
        // The folder loads, then the server goes before its listing is asked for.
        host.beforeBackgroundTask(2, server::stop);
        host.click("picker_folder_list:0");
        // The select button is enabled again once the listing fails.
        assertTrue(host.await(() -> host.find("picker_select").isEnabled(), 10000));
        // The message still names the folder that did load, media.
        assertEquals("media", ((TextView) host.find("picker_message")).getText().toString());
    }

    @Test
    public void afterSigningOutRetryAsksForASignInAgain() {
        signInToTheTop();
        host.click("picker_sign_out");
        // With the token gone, refresh cannot list and returns to sign-in.
        host.click("picker_refresh");
        assertTrue(host.top() instanceof SigninPersonalCloudActivity);
    }

    @Test
    public void aRefusedTokenDownloadsNothingAndRetriesInAMinute() throws Exception {
        pickMedia();
        host.buyCloudSubscription();
        // A 40-character token, as long as a real one, that the server does not know, so only its
        // value is refused.
        signIn.edit().putString("kPersonalCloudToken", "0123456789012345678901234567890123456789").commit();
        host.fireNextAlarm();
        assertTrue(host.syncStatuses().contains(999));
        assertFalse(local("a.mp4").exists());
        // The refused token downloads nothing and brings the retry to one minute.
        assertEquals(1, host.nextAlarmMinutes());
    }

    @Test
    public void theTopFolderIsNotSyncedIntoExternalStorageItself() throws Exception {
        File kept = new File(Environment.getExternalStorageDirectory(), "kept.txt");
        Files.writeString(kept.toPath(), "not the server's");
        signInToTheTop();
        host.click("picker_select");
        // Selecting straight from the top stores "/" as the folder.
        assertEquals("/", prefs.getString("com.galmelin.btsdrive.kFolderName", null));
        host.buyCloudSubscription();
        host.fireNextAlarm();
        assertTrue(kept.exists());
        // kept.txt is not removed, and the run reports 999, so the top folder is never synced onto
        // external storage itself.
        assertTrue(host.syncStatuses().contains(999));
    }
}
