/*
 * Manages the widgets of the kiosk's three areas, B, C and D. Each area's widget ids are stored as
 * a string set in the default preferences under "kArea<area>Widgets", and each widget's settings
 * in a FragmentWidgetConfig named by its id; showArea rebuilds the list from a WidgetRepository
 * for the chosen area. Adding a widget is a chain of screens. A built-in widget goes through its
 * own configure screen, while an Android widget goes through binding and then the provider's
 * configure screen if it has one. onActivityResult continues the chain until addWidget records the
 * widget.
 */
package com.galmelin.premiervideokiosk;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.util.HashSet;
import java.util.List;

/**
 * The widget management screen, opened from the settings: each area's widgets, whose rows edit
 * their settings, and the adding of a built-in or an Android widget to the area shown.
 */
public class ManageWidgetsActivity extends Activity {

    static final int REQUEST_BUILTIN = 1;
    static final int REQUEST_BIND = 2;
    static final int REQUEST_CONFIGURE = 3;

    private static final String[] AREAS = { "B", "C", "D" };

    /**
     * The area shown; every key and repository lookup uses it, so it also decides which area a new
     * widget joins.
     */
    private String area = "B";
    private AppWidgetHost appWidgetHost;
    /** The Android widget being added while its binding or configuring screen is open. */
    private int pendingAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_widgets);
        appWidgetHost = new AppWidgetHost(this, VideoKioskActivity.APPWIDGET_HOST_ID);
        ((RadioGroup) findViewById(R.id.widget_areas)).setOnCheckedChangeListener((group, checkedId) -> {
            // The checked button's position within the group selects the area; for example, the
            // second child gives "C". The buttons must therefore stay in the order of AREAS.
            area = AREAS[group.indexOfChild(group.findViewById(checkedId))];
            showArea();
        });
        findViewById(R.id.widget_add).setOnClickListener(v -> chooseWidget());
        showArea();
    }

    private String areaKey() {
        return "kArea" + area + "Widgets";
    }

    private int xmlKey() {
        // Any area other than B and C maps to D's XML settings key.
        return area.equals("B") ? R.string.kWidgetBXMLSettings : area.equals("C") ? R.string.kWidgetCXMLSettings : R.string.kWidgetDXMLSettings;
    }

    void showArea() {
        WidgetRepository repository = new WidgetRepository(areaKey(), getString(xmlKey()), this);
        ((ListView) findViewById(R.id.widget_list)).setAdapter(new ManageWidgetAdapter(this, repository.getWidgets()));
    }

    /** Offers the built-in widgets, then, on request, the Android widget providers. */
    private void chooseWidget() {
        String[] names = getResources().getStringArray(R.array.builtin_widget_names);
        // One extra choice after the built-ins leads to the Android providers: with three names,
        // positions 0 to 2 are built-ins and 3 opens the provider list.
        String[] choices = new String[names.length + 1];
        System.arraycopy(names, 0, choices, 0, names.length);
        choices[names.length] = getString(R.string.widget_android);
        new AlertDialog.Builder(this).setTitle(R.string.widget_add).setItems(choices, (dialog, which) -> {
            if (which < names.length) {
                // The types array is indexed by the names' position, so both arrays must list the
                // widgets in the same order.
                addBuiltin(getResources().getStringArray(R.array.builtin_widget_types)[which], names[which]);
            } else {
                chooseProvider();
            }
        }).show();
    }

    /** A built-in widget is configured on its own screen, which returns its id, name and package. */
    private void addBuiltin(String type, String name) {
        String fragmentPackage = "com.galmelin.fragmentwidget." + type;
        // The class is ConfigureActivity in the type's package, and it receives a fresh id from
        // WidgetIdStore. onActivityResult reads the id, name and package from the returned result,
        // not from these extras.
        Intent configure = new Intent().setClassName(this, fragmentPackage + ".ConfigureActivity")
                .putExtra("kWidgetID", WidgetIdStore.getInstance(this).allocateId())
                .putExtra("kWidgetName", name)
                .putExtra("kWidgetPackage", fragmentPackage);
        startActivityForResult(configure, REQUEST_BUILTIN);
    }

    private void chooseProvider() {
        List<AppWidgetProviderInfo> providers = VideoKioskActivity.appWidgetManager.getInstalledProviders();
        new AlertDialog.Builder(this).setTitle(R.string.widget_android)
                .setAdapter(new ProviderInfoAdapter(this, providers), (dialog, which) -> bindProvider(providers.get(which)))
                .show();
    }

    private void bindProvider(AppWidgetProviderInfo provider) {
        // The id is held in pendingAppWidgetId across the binding and configure screens, and
        // onActivityResult releases it if either screen is cancelled.
        pendingAppWidgetId = appWidgetHost.allocateAppWidgetId();
        // When binding is allowed without asking, configuration follows directly; otherwise the
        // system's bind screen asks the user, and REQUEST_BIND resumes the chain.
        if (VideoKioskActivity.appWidgetManager.bindAppWidgetIdIfAllowed(pendingAppWidgetId, provider.provider)) {
            configureAppWidget();
        } else {
            Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, provider.provider);
            startActivityForResult(bind, REQUEST_BIND);
        }
    }

    /** Opens the provider's configuring screen when it has one, else adds the widget at once. */
    private void configureAppWidget() {
        AppWidgetProviderInfo provider = VideoKioskActivity.appWidgetManager.getAppWidgetInfo(pendingAppWidgetId);
        if (provider != null && provider.configure != null) {
            Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(provider.configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingAppWidgetId);
            startActivityForResult(configure, REQUEST_CONFIGURE);
        } else {
            // An Android widget gets its own kiosk id from WidgetIdStore besides its AppWidgetHost
            // id, which addWidget stores as type 0.
            addWidget(WidgetIdStore.getInstance(this).allocateId(), 0, null, null);
        }
    }

    /** Saves the new widget's keys and puts its id into the area's set. */
    private void addWidget(int widgetId, int type, String name, String fragmentPackage) {
        FragmentWidgetConfig widget = new FragmentWidgetConfig(String.valueOf(widgetId), this);
        widget.setType(type);
        widget.setName(name);
        widget.setFragmentPackage(fragmentPackage);
        if (type == 0) widget.setAndroidWidgetId(pendingAppWidgetId);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored set is copied before it is changed, because the set returned by getStringSet
        // must not be modified in place.
        HashSet<String> ids = new HashSet<>(prefs.getStringSet(areaKey(), new HashSet<>()));
        // After the area's widgets, which the repository numbers 0, 10, 20...
        widget.setSortOrder(ids.size() * 10);
        // The order is computed before the id is added, so with three widgets present the new one
        // gets 30.
        widget.save();
        ids.add(String.valueOf(widgetId));
        prefs.edit().putStringSet(areaKey(), ids).commit();
        showArea();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // A cancelled built-in screen allocated no AppWidgetHost id, so only bind and
            // configure cancellations release pendingAppWidgetId.
            if (requestCode != REQUEST_BUILTIN) appWidgetHost.deleteAppWidgetId(pendingAppWidgetId);
            return;
        }
        switch (requestCode) {
            case REQUEST_BUILTIN:
                // Built-in widgets are stored as type 2 with the id, name and package their
                // configure screen returned.
                addWidget(data.getIntExtra("kWidgetID", 0), 2, data.getStringExtra("kWidgetName"), data.getStringExtra("kWidgetPackage"));
                break;
            case REQUEST_BIND:
                configureAppWidget();
                break;
            case REQUEST_CONFIGURE:
                addWidget(WidgetIdStore.getInstance(this).allocateId(), 0, null, null);
                break;
        }
    }
}
