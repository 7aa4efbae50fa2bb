/*
 * Robolectric tests for the app list. They install fake packages through the shadow package
 * manager, only one of them with a launcher activity, open AppListActivity, wait for its list to
 * fill, and check that only launchable packages appear and that picking one sends its launch
 * intent out through the host. A separate check calls launchApp with a package that was never
 * installed and reads the toast it shows.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app list that hotspots and the launcher helper open apps from. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final KioskHost host = new KioskHost();

    /**
     * Installs a package. Only when launchable is true does it also get a Main activity with a
     * MAIN/LAUNCHER filter; without that filter the package has no launcher entry.
     */
    private void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void listsLaunchableAppsAndLaunchesThePickedOne() throws Exception {
        install("org.example.player", true);
        install("org.example.service", false);
        AppListActivity list = (AppListActivity) host.launch(new Intent(context, AppListActivity.class));
        ListView view = list.getListView();
        // The list fills some time after launch, so the test waits up to five seconds for the
        // player entry.
        assertTrue(host.await(() -> containsPlayer(view), 5000));
        int position = -1;
        for (int i = 0; i < view.getCount(); i++) {
            // The list items are ApplicationInfo objects, matched here by package name.
            String name = ((ApplicationInfo) view.getItemAtPosition(i)).packageName;
            if (name.equals("org.example.player")) position = i;
            // The package without a launcher activity must never be listed.
            assertFalse(name.equals("org.example.service"));
        }
        host.click("list:" + position);
        // The host records intents that leave the app in outside; the last entry is the launch
        // just triggered.
        Intent launched = host.outside.get(host.outside.size() - 1);
        assertEquals("org.example.player", launched.getComponent().getPackageName());
    }

    private static boolean containsPlayer(ListView view) {
        for (int i = 0; i < view.getCount(); i++) {
            if (((ApplicationInfo) view.getItemAtPosition(i)).packageName.equals("org.example.player")) return true;
        }
        return false;
    }

    @Test
    public void unknownLaunchTextShowsWhyNothingStarted() {
        AppListActivity.launchApp(context, "org.example.absent");
        // The text names the package that could not be launched.
        assertEquals("Could not launch: org.example.absent", ShadowToast.getTextOfLatestToast());
    }
}
