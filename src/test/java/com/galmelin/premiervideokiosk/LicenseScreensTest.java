/*
 * Tests that drive the licence screen into each screen it opens and check what comes back.
 * licenseScreen launches LicenseActivity through KioskHost with the extra mFreeTrialState set to
 * 14. Each test then clicks a view id, acts on whatever screen is on top, and asserts that control
 * returns to LicenseActivity with the expected effect. The effects checked are a stored licence
 * URI and account, nothing stored, a web page closed by a timeout, or a saved Wi-Fi network. The
 * default SharedPreferences, external storage and the WifiManager shadow carry the state from one
 * step to the next.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.btswifisettings.WifiSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The screens the licence screen opens: licence file chooser, web pages and Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class LicenseScreensTest {

    /**
     * The application context is shared with the screens under test, so preferences and system
     * services read here are the ones they write.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance; top() always answers with the screen launched or returned to
     * last.
     */
    private final KioskHost host = new KioskHost();

    /**
     * Every test starts from this screen, so each test's path begins at the licence screen with
     * the same extra.
     */
    private LicenseActivity licenseScreen() {
        Intent intent = new Intent(context, LicenseActivity.class).putExtra("mFreeTrialState", 14);
        return (LicenseActivity) host.launch(intent);
    }

    @Test
    public void chosenLicenseFileIsStoredAndItsAccountRead() throws Exception {
        // All three entries sit in the top of external storage, the folder the chooser lists
        // first.
        File folder = Environment.getExternalStorageDirectory();
        Files.writeString(new File(folder, "device.license").toPath(), "owner@example.com\n");
        Files.writeString(new File(folder, "notes.txt").toPath(), "not a licence");
        new File(folder, "sub").mkdir();
        licenseScreen();
        host.click("licensefilebutton");
        ListView list = host.top().findViewById(R.id.chooser_list);
        // "..", then the licence file and the folder in name order; notes.txt is filtered out.
        assertEquals(3, list.getCount());
        assertEquals("sub/", list.getItemAtPosition(2));
        // Row 1 is device.license: row 0 is "..", and the folder sorts after the file.
        host.click("chooser_list:1");
        assertTrue(host.top() instanceof LicenseActivity);
        // The chooser's pick reaches the preferences as a file URI string, compared here with
        // Uri.fromFile of the same path.
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString("kLicenseFileURI", null);
        assertEquals(Uri.fromFile(new File(folder, "device.license")).toString(), stored);
        // The account is the file's first line without the newline written above, so the licence
        // screen reads the chosen file after returning.
        assertEquals("owner@example.com", ((LicenseActivity) host.top()).authAccount);
    }

    @Test
    public void clearingTheChooserReturnsTwoAndStoresNothing() {
        licenseScreen();
        host.click("licensefilebutton");
        assertTrue(host.top() instanceof FileChooserActivity);
        // chooser_clear sends the user back without a pick.
        host.click("chooser_clear");
        assertTrue(host.top() instanceof LicenseActivity);
        // Null from getString with a null default means no URI was written on the clear path.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("kLicenseFileURI", null));
    }

    @Test
    public void privacyPolicyShowsItsPageAndClosesAfterTheTimeout() {
        licenseScreen();
        host.click("privacypolicybutton");
        WebViewActivity web = (WebViewActivity) host.top();
        // The web view loaded exactly the privacy policy URL from the string resources.
        assertEquals(context.getString(R.string.privacypolicy_url), shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(host.find("webnavigation").isShown());
        // Advancing the main looper clock by 121 s lets the page's timed close run; the test
        // expects it to fire within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        host.settle();
        assertTrue(host.top() instanceof LicenseActivity);
    }

    @Test
    public void wifiScreenListsNetworksAndConnectsToThePickedOne() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult office = new ScanResult();
        office.SSID = "office";
        ScanResult lobby = new ScanResult();
        lobby.SSID = "lobby";
        // The Wi-Fi screen lists these scan results in this order: office first, lobby second.
        shadowOf(wifi).setScanResults(Arrays.asList(office, lobby));
        licenseScreen();
        host.click("setupwifi");
        WifiSettingsActivity screen = (WifiSettingsActivity) host.top();
        assertEquals(2, ((ListView) screen.findViewById(R.id.wifi_list)).getCount());
        // Row 1 is lobby, the network the loop below must find among the saved configurations.
        host.click("wifi_list:1");
        assertTrue(host.top() instanceof LicenseActivity);
        boolean found = false;
        // Saved configurations keep the SSID in double quotes, as Android's WifiConfiguration
        // does, hence the quoted compare.
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            // Or-assigning keeps found true once any configuration matches, whatever their order.
            found |= "\"lobby\"".equals(config.SSID);
        }
        assertTrue(found);
    }
}
