/*
 * Lists installed apps that have a launch intent and starts the one the user taps; it also offers
 * static helpers for launching from a text string. onCreate binds an empty list to the adapter and
 * starts AppListLoader. The loader reads and sorts the installed apps on a background thread and
 * posts each launchable one to the main thread. launchApp tries a built-in screen, then an intent
 * action, then a package name, and finally launchPackage, which shows a toast if nothing starts.
 */
package com.galmelin.premiervideokiosk;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.galmelin.btswifisettings.WifiSettingsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import toast.Toaster;

public class AppListActivity extends ListActivity {
  ApplicationListAdapter adapter;
  ArrayList<ApplicationInfo> apps;

  /**
   * Example: "builtin:wifi" opens WifiSettingsActivity; "android.settings.SETTINGS" is started as
   * an action if some activity resolves it; "com.example.app" falls through to the package's
   * launch intent. launchText must not be null.
   */
  public static void launchApp(Context context, String launchText) {
    boolean didLaunch = false;
    Intent intent = null;

    // Launch any special APPS
    if (launchText.startsWith("builtin")) {
      try {
        // A "builtin" text not ending in "wifi" launches nothing here and falls through to the
        // later attempts.
        if (launchText.endsWith("wifi")) {
          intent = new Intent(context, WifiSettingsActivity.class);
          context.startActivity(intent);
          didLaunch = true;
        }
      } catch (Exception theException) {
        // Let it go
      }
    }

    // Perhaps it's a vanilla Intent?
    if (!didLaunch) {
      try {
        intent = new Intent(launchText);

        // Resolving first means an action that no installed activity handles is skipped rather
        // than started.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
          context.startActivity(intent);
          didLaunch = true;
        }
      } catch (Exception theException) {
        // Let it go
      }
    }

    // Maybe it's a real actual pkg name?
    if (!didLaunch) {
      // Unlike launchPackage, this path starts the intent without FLAG_ACTIVITY_NEW_TASK.
      intent = context.getPackageManager().getLaunchIntentForPackage(launchText);

      if (intent != null) {
        try {
          context.startActivity(intent);
          didLaunch = true;
        } catch (Exception theException) {
          // that's just not possible! This makes no sense.
          didLaunch = false;
        }
      }
    }

    if (!didLaunch) {
      // Last attempt: it retries the package launch with FLAG_ACTIVITY_NEW_TASK and reports
      // failure with a toast.
      launchPackage(context, launchText);
    }
  }

  public static void launchPackage(Context context, String launchText) {
    boolean didLaunch = false;

    Intent intent = context.getPackageManager().getLaunchIntentForPackage(launchText);

    if (intent != null) {
      try {
        // Needed because callers such as onListItemClick pass the application context, which
        // cannot start an activity outside a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        didLaunch = true;
      } catch (Exception theException) {
        // that's just not possible! This makes no sense.
      }
    }

    if (!didLaunch) {
      showLaunchError(context, launchText);
    }
  }

  private static void showLaunchError(Context context, String launchText) {
    Toaster.makeText(context, "Could not launch: " + launchText, Toast.LENGTH_SHORT).show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Passes whatever result a started activity returned on to this activity's caller, then closes
    // the list.
    setResult(resultCode, intent);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    apps = new ArrayList<>();
    adapter = new ApplicationListAdapter(this, apps);
    setListAdapter(adapter);

    AppListLoader loader = new AppListLoader(apps, adapter, this);

    // Runs on the thread pool rather than the default serial executor, so it does not queue behind
    // other AsyncTasks.
    loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    ApplicationInfo app = (ApplicationInfo) getListAdapter().getItem(position);
    launchPackage(getApplicationContext(), app.packageName);
  }

  /**
   * Holds the activity and adapter weakly so a pending load does not keep a closed activity alive;
   * if either has been collected, nothing is added.
   */
  static class AppListLoader extends AsyncTask<Void, Void, Void> {
    ArrayList<ApplicationInfo> apps;
    private WeakReference<AppListActivity> activityRef;
    private WeakReference<ApplicationListAdapter> adapterRef;

    AppListLoader(ArrayList<ApplicationInfo> apps, ApplicationListAdapter adapter, AppListActivity activity) {
      this.apps = apps;
      this.activityRef = new WeakReference<>(activity);
      this.adapterRef = new WeakReference<>(adapter);
    }

    private static void addAndNotify(
            ArrayList apps,
            ApplicationInfo info,
            ApplicationListAdapter adapter
    ) {
      // Runs on the main thread, because the list backs the adapter and must change on the same
      // thread that calls notifyDataSetChanged.
      apps.add(info);
      adapter.notifyDataSetChanged();
    }

    @Override
    protected Void doInBackground(Void... unused) {
      AppListActivity activity = activityRef.get();
      if (activity == null) return null;

      PackageManager pm = activity.getPackageManager();
      List<ApplicationInfo> infoList = pm.getInstalledApplications(PackageManager.GET_META_DATA);

      // Sorting by display name before posting keeps the rows alphabetical, since posted tasks run
      // in the order they were posted.
      Collections.sort(infoList, new ApplicationInfo.DisplayNameComparator(pm));

      ApplicationListAdapter adapter = adapterRef.get();
      ArrayList<ApplicationInfo> apps = this.apps;

      for (ApplicationInfo info : infoList) {
        // Only show the launchable packages
        if (pm.getLaunchIntentForPackage(info.packageName) == null) continue;
        if (adapter == null) continue;
        // Each launchable app is posted separately, so rows appear one by one while the scan goes
        // on.
        new Handler(Looper.getMainLooper()).post(() -> addAndNotify(apps, info, adapter));
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
      // nothing I need to do..
    }
  }
}
