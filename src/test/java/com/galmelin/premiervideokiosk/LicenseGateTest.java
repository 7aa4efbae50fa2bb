/*
 * Checks the licence screen that the launcher intent opens. The tests cover the free trial and its
 * expiry, purchase and activation posts and their refusals, the post limit, the account chooser, a
 * missing network and exit. For every test, setUp starts a LicenseServerStandIn and stores its
 * /license address in kLicenseURL and a fixed ANDROID_ID before any launch, so every post goes to
 * that server and carries that id; tearDown stops the server. Assertions read the licensemessage
 * text, the top activity and the server's post count and last post.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.galmelin.btswifisettings.WifiSettingsActivity;

import licenseserver.LicenseServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence gate, from the launcher intent, against the licence server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    private LicenseServerStandIn server;
    private Context context;
    private SharedPreferences prefs;
    private final KioskHost host = new KioskHost();

    @Before
    public void setUp() throws Exception {
        server = new LicenseServerStandIn(0);
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This is committed before start() so that the first post already goes to this server.
        prefs.edit().putString(context.getString(R.string.kLicenseURL), server.url("/license")).commit();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity start() {
        return host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private String message() {
        // Reads from whatever activity is on top, so it is only valid while LicenseActivity is
        // there.
        return ((TextView) host.top().findViewById(R.id.licensemessage)).getText().toString();
    }

    /**
     * Sets both the visible id field and authAccount, so a purchase has an account and skips the
     * chooser.
     */
    private void giveAccount() {
        ((TextView) host.top().findViewById(R.id.google_id)).setText("owner@example.com");
        ((LicenseActivity) host.top()).authAccount = "owner@example.com";
    }

    @Test
    public void freeTrialOpensTheKioskAndRemembersItsStart() {
        assertTrue(start() instanceof LicenseActivity);
        host.click("freetrialbutton");
        assertTrue(host.top() instanceof VideoKioskActivity);
        // The kiosk screen plays; with no media folder on this device it says so.
        assertTrue(((TextView) host.top().findViewById(R.id.kiosk_message)).getText().toString().startsWith("No media"));
        // Any positive value shows that the trial start time was recorded.
        assertTrue(prefs.getLong(context.getString(R.string.kTrialStart), 0) > 0);
    }

    @Test
    public void expiredTrialDisablesTheTrialButtonAndDoesNotPass() {
        // 30L keeps the product in long: 30 days is 2,592,000,000 ms, which is past the largest
        // int.
        long longAgo = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        prefs.edit().putLong(context.getString(R.string.kTrialStart), longAgo).commit();
        start();
        assertFalse(host.find("freetrialbutton").isEnabled());
        // Even a trial result that reaches the launcher does not pass the gate.
        host.top().setResult(900);
        host.top().finish();
        host.settle();
        assertTrue(host.top() instanceof LicenseActivity);
        assertEquals(context.getString(R.string.app_license_expired), message());
    }

    @Test
    public void trialStartInTheFutureCountsAsExpired() {
        long future = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
        prefs.edit().putLong(context.getString(R.string.kTrialStart), future).commit();
        start();
        assertFalse(host.find("freetrialbutton").isEnabled());
    }

    @Test
    public void refusedPurchaseShowsTheLicenceScreenWithTheReason() {
        start();
        giveAccount();
        host.click("purchasebutton");
        // Waits for exactly one post, with LicenseActivity back on top and showing the refusal;
        // the 10 s limit allows for the background post.
        assertTrue(host.await(() -> server.getPosts() == 1 && host.top() instanceof LicenseActivity
                && message().contains("refused"), 10000));
        assertEquals("owner@example.com", server.getLastPost().get("account"));
        // The post carries the chosen account and the ANDROID_ID set in setUp.
        assertEquals("a1b2c3d4", server.getLastPost().get("id"));
        assertTrue(message().contains("no licence for owner@example.com"));
    }

    @Test
    public void refusedActivationPostsTheDaysAndComesBack() {
        start();
        ((EditText) host.top().findViewById(R.id.daysToExpireEditText)).setText("30");
        host.click("activatebutton");
        assertTrue(host.await(() -> server.getPosts() == 1 && host.top() instanceof LicenseActivity
                && message().contains("refused"), 10000));
        // The days from the edit field arrive in the post as the text "30".
        assertEquals("30", server.getLastPost().get("days"));
    }

    @Test
    public void unreachableServerBringsTheLicenceScreenBack() {
        // The server is stopped before launch, so the post cannot connect.
        server.stop();
        start();
        giveAccount();
        host.click("purchasebutton");
        // A longer limit of 20 s, since the failure must come back from the attempt to connect.
        assertTrue(host.await(() -> host.top() instanceof LicenseActivity
                && message().startsWith("License not confirmed"), 20000));
    }

    @Test
    public void tooManyPurchasePostsEndInTheTooManyMessage() {
        start();
        // Five refused purchases, each awaited, so the count rises from 1 to 5 in order.
        for (int i = 1; i <= 5; i++) {
            giveAccount();
            host.click("purchasebutton");
            final int posts = i;
            assertTrue(host.await(() -> server.getPosts() == posts && host.top() instanceof LicenseActivity
                    && message().contains("refused"), 10000));
        }
        // The sixth attempt, here through activate, is refused by the app itself, so no post
        // reaches the server and the count stays at 5.
        host.click("activatebutton");
        assertEquals(5, server.getPosts());
        assertEquals(context.getString(R.string.license_too_many_posts), message());
    }

    @Test
    public void purchaseWithoutAccountOpensTheAccountChooser() {
        start();
        ((LicenseActivity) host.top()).authAccount = null;
        host.click("purchasebutton");
        assertTrue(host.top() instanceof LicenseActivity);
        assertEquals(0, server.getPosts());
        // The system's account chooser, outside the app, is asked for.
        assertEquals(1, host.outside.size());
        assertFalse(host.outside.get(0).getComponent().getPackageName().equals(context.getPackageName()));
    }

    @Test
    public void withoutNetworkActivateOpensWifiSettingsInstead() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the mobile, Wi-Fi and Ethernet info leaves the device with no network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
        start();
        host.click("activatebutton");
        assertTrue(host.top() instanceof WifiSettingsActivity);
        assertEquals(0, server.getPosts());
    }

    @Test
    public void exitEndsTheApp() {
        start();
        host.click("exitbutton");
        // A null top means no activity is left, so the app has ended.
        assertNull(host.top());
    }
}
