/*
 * Runs the app once under Robolectric from system properties. It stores the media folder and
 * settings in the default preferences and points kLicenseURL at a local LicenseServerStandIn. It
 * adds device accounts and the optional Drive, WebDAV, Nextcloud and personal-cloud servers, and
 * it grants camera and location permissions. Then it launches the launcher intent through
 * KioskHost and performs each kiosk.steps entry. After the start and after each step, show prints
 * the top activity and what it plays and saves a screenshot. Every server variable starts as null
 * before the try, so the finally block stops only the servers that were started.
 */
package com.galmelin.premiervideokiosk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.storage.CommonHandlers;
import drivestandin.DriveServerStandIn;
import licenseserver.LicenseServerStandIn;
import nextcloudfiles.FilesAppStandIn;
import pcloudstandin.PersonalCloudServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Arrays;

/**
 * The start command (scripts/start.sh): launches the app as Android would, from its launcher
 * intent, with the licence server stand-in running, then clicks the views named in the
 * kiosk.steps property (space-separated id names, or the other steps KioskHost.step takes) in order. After each step it prints the
 * activity on screen and writes target/screens/step-N.png. kiosk.media names the media folder;
 * kiosk.settings holds comma-separated key=value settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class KioskStart {

    @Test
    public void start() throws Exception {
        // Its address is always read back through url() rather than fixed here.
        LicenseServerStandIn server = new LicenseServerStandIn(0);
        // These stay null unless their property is set, so the finally block can tell which
        // servers to stop.
        DriveServerStandIn drive = null;
        WebdavServer webdav = null;
        WebdavServer nextcloud = null;
        PersonalCloudServerStandIn pcloud = null;
        try {
            Context context = RuntimeEnvironment.getApplication();
            String media = System.getProperty("kiosk.media", "");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // An empty kiosk.media stores null, so no media folder is set.
            prefs.edit()
                    .putString("movie_folder_path", media.isEmpty() ? null : new File(media).getAbsolutePath())
                    .commit();
            // Settings a user would make on the settings screen: true and false are stored as
            // booleans, anything else as text.
            for (String setting : System.getProperty("kiosk.settings", "").split(",")) {
                // The limit of 2 keeps any '=' that sits in the value: url=a=b gives the key url
                // and the value a=b.
                String[] pair = setting.split("=", 2);
                // Entries without an '=' are skipped. This includes the single empty entry that an
                // unset property splits into.
                if (pair.length < 2) continue;
                if (pair[1].equals("true") || pair[1].equals("false")) {
                    // Each setting is committed on its own, so a key given twice keeps its last
                    // value.
                    prefs.edit().putBoolean(pair[0], Boolean.parseBoolean(pair[1])).commit();
                } else {
                    prefs.edit().putString(pair[0], pair[1]).commit();
                }
            }
            // After the settings, so that no setting points the licence check at another server.
            prefs.edit().putString(context.getString(R.string.kLicenseURL), server.url("/license")).commit();
            // The licence check reads this fixed device id; LicenseGateTest expects the same value
            // in the post's id field.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
            // The cloud: the Google accounts on the device and a Drive stand-in serving kiosk.drive.
            // The cloud subscription is never bought here: the Play Store stand-in answers unpaid.
            for (String account : System.getProperty("kiosk.accounts", "").split(",")) {
                // Accounts listed in CommonHandlers.developerEmails are reported and not added.
                // Every other non-empty name becomes an account of type com.google.
                if (Arrays.asList(CommonHandlers.developerEmails).contains(account)) {
                    System.out.println("--account " + account + ": not added, the cloud sync leaves its subscription check out");
                } else if (!account.isEmpty()) {
                    shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
                }
            }
            if (!System.getProperty("kiosk.drive", "").isEmpty()) {
                drive = new DriveServerStandIn(new File(System.getProperty("kiosk.drive")), 0);
                // kGDriveRootURL sends the app's Drive requests to this server, which serves the
                // kiosk.drive folder.
                prefs.edit().putString("kGDriveRootURL", drive.url()).commit();
            }
            // kiosk.webdav: a WebDAV server serving that folder to the user "kiosk" (password
            // "kiosk"), its address already in the WebDAV sign-in form, as after an earlier sign-in.
            if (!System.getProperty("kiosk.webdav", "").isEmpty()) {
                webdav = new WebdavServer(new File(System.getProperty("kiosk.webdav")), "kiosk", "kiosk");
                // This is stored in the preferences file named after the package, not in the
                // default preferences that the other settings use.
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                        .putString("kWebdavURL", webdav.url()).commit();
            }
            // kiosk.nextcloud: a WebDAV server serving that folder, and the Nextcloud files app
            // signed in to it as the user "kiosk" (password "kiosk"): the account kiosk@127.0.0.1.
            if (!System.getProperty("kiosk.nextcloud", "").isEmpty()) {
                nextcloud = new WebdavServer(new File(System.getProperty("kiosk.nextcloud")), "kiosk", "kiosk");
                // FilesAppStandIn.addAccount signs the Nextcloud files app in with the server's
                // address and the kiosk user.
                FilesAppStandIn.addAccount(context, nextcloud.url(), "kiosk", "kiosk");
            }
            // kiosk.pcloud: the personal-cloud stand-in serving that folder to the user "kiosk"
            // (password "kiosk"), its address already in the sign-in form.
            if (!System.getProperty("kiosk.pcloud", "").isEmpty()) {
                pcloud = new PersonalCloudServerStandIn(new File(System.getProperty("kiosk.pcloud")), "kiosk", "kiosk", 0);
                context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                        .putString("kPersonalCloudURL", pcloud.url()).commit();
            }
            // The device has a camera, and the user allows what the kiosk asks for.
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.CAMERA);

            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            KioskHost host = new KioskHost();
            host.launch(launcher);
            show(host, 0, "start");
            // The split is on whitespace. A leading space gives an empty first entry, which the
            // loop skips.
            String[] steps = System.getProperty("kiosk.steps", "").split("\\s+");
            for (int i = 0; i < steps.length; i++) {
                String step = steps[i].trim();
                if (step.isEmpty()) continue;
                host.step(step);
                // Gives background work, such as the licence post, time to answer.
                Activity before = host.top();
                // The result is ignored, so a step that leaves the same activity on top still
                // moves on to show after the wait.
                host.await(() -> host.top() != before, 1500);
                // Screens are numbered by position in kiosk.steps, so skipped empty entries still
                // use a number: with a leading space, the first real step becomes step-2.png.
                show(host, i + 1, step);
            }
        } finally {
            // Runs even when a step throws, so no server is left running.
            server.stop();
            if (drive != null) drive.stop();
            if (webdav != null) webdav.stop();
            if (nextcloud != null) nextcloud.stop();
            if (pcloud != null) pcloud.stop();
        }
    }

    /**
     * Prints one line for each step, giving the top activity's simple name and, for the kiosk,
     * either display off or the item at index, then the screenshot file.
     */
    private static void show(KioskHost host, int step, String name) throws Exception {
        Activity top = host.top();
        // No activity on top means the app has finished, for example after exit, so there is
        // nothing to capture.
        if (top == null) {
            System.out.println("step " + step + " (" + name + "): the app has ended");
            return;
        }
        File png = new File("target/screens/step-" + step + ".png");
        host.screenshot(png);
        String playing = "";
        if (top instanceof VideoKioskActivity) {
            VideoKioskActivity kiosk = (VideoKioskActivity) top;
            // An index below 0 means no item is current, so no path is printed.
            if (!kiosk.displayOn) playing = " (display off)";
            else if (kiosk.index >= 0) playing = " playing " + kiosk.items.get(kiosk.index);
        }
        System.out.println("step " + step + " (" + name + "): " + top.getClass().getSimpleName() + playing + " -> " + png);
        // For a step named alarm, it also lists the media folder's files and every PROGRESS
        // broadcast with its kOp code and kMessage.
        if (name.equals("alarm")) {
            String folder = FolderLocator.getInstance(top).getMovieFolder();
            // list() returns null for a folder that does not exist, and that is printed as none.
            String[] files = folder == null ? null : new File(folder).list();
            System.out.println("step " + step + " media folder " + folder + ": " + (files == null ? "none" : String.join(" ", files)));
            StringBuilder statuses = new StringBuilder();
            // The shadow keeps every broadcast sent in this run, so the statuses from earlier
            // steps are printed again.
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                if ("com.galmelin.btsdrive.PROGRESS".equals(intent.getAction())) {
                    statuses.append(" | ").append(intent.getIntExtra("kOp", 0)).append(' ').append(intent.getStringExtra("kMessage"));
                }
            }
            System.out.println("step " + step + " sync statuses" + statuses);
        }
    }
}
