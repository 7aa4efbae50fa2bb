/*
 * Runs the kiosk with widget areas beside playback: setUp puts a URL widget, id 5, in area B's
 * preferences and a clock, described by an XML file, in area B's XML list, and places an image
 * with a hotspot file in the movie folder. The tests check that an area's widgets take turns by
 * their timeouts, that the image keeps its hotspot, that the management screen lists, edits and
 * adds widgets, and that unreadable or unknown entries show nothing without breaking the rest. XML
 * widgets get negative ids in list order, so the first entry of a list is -1.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import app.hotspot.InteractionStore;

import com.galmelin.fragmentwidget.basewidget.ConfigureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

/** Widget areas beside playback, and the widget management screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final KioskHost host = new KioskHost();
    private File media;

    @Before
    public void setUp() throws Exception {
        // Clears the cached FolderLocator and WidgetIdStore and zeroes each area's XML id offset,
        // so the ids handed out, such as -1 for area B's first XML entry, do not depend on earlier
        // tests.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        ReflectionHelpers.setStaticField(WidgetIdStore.class, "instance", null);
        for (String area : new String[] {"B", "C", "D"}) {
            ReflectionHelpers.setStaticField(WidgetIdStore.XmlIdOffsets.class, "widget" + area + "Offset", 0);
        }
        media = Files.createTempDirectory("media").toFile();
        // A 160 by 90 PNG and its hotspot list: the one hotspot covers the right half, from 0.5 to
        // 1 across and the full height, and carries the interaction key info.
        Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(media, "c.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.writeString(new File(media, "c.xml").toPath(), "<hotspots><hotspot><left>0.5</left><top>0</top><right>1</right>"
                + "<bottom>1</bottom><url>http://127.0.0.1:1/info</url><interactionkey>info</interactionkey></hotspot></hotspots>");
        // Widget 5 (the store has handed out ids up to 5): the URL widget, five seconds; the clock
        // from area B's XML list, five seconds.
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath()).putInt("PRIVATEVKWIDGETID", 5)
                .putBoolean(context.getString(R.string.kEnableWidget), true)
                .putString(context.getString(R.string.kPadAButton), "50")
                .putStringSet("kAreaBWidgets", new HashSet<>(Arrays.asList("5")))
                .putString("kFRAGMENTPACKAGE5", "com.galmelin.fragmentwidget.url").putInt("kTYPE5", 2)
                .putString("kNAME5", "URL").putFloat("TIMEOUTF5", 5)
                .putString(context.getString(R.string.kWidgetBXMLSettings), "[\"clock.xml\"]").commit();
        // Widget 5's own settings sit in a preferences file named by its id.
        context.getSharedPreferences("5", 0).edit().putString("kURL", "http://127.0.0.1:1/widget").commit();
        xmlWidget("clock.xml", "<settings><type>dateandtime</type><timeout>5</timeout></settings>");
    }

    private static void xmlWidget(String name, String text) throws Exception {
        // The XML files go in the configure activity's default widget folder, whose parent folders
        // may not exist yet.
        File file = new File(ConfigureActivity.DEFAULT_WIDGET_FOLDER, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private VideoKioskActivity startKiosk() {
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    private static Fragment shown(VideoKioskActivity kiosk, String tag) {
        // A fragment found by tag but not added counts as not shown, so a widget taken off screen
        // reads as null.
        Fragment fragment = kiosk.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    @Test
    public void areaWidgetsShowInTurnBesidePlaybackAndHotspotsStillHit() {
        VideoKioskActivity kiosk = startKiosk();
        assertTrue(kiosk.findViewById(R.id.kiosk_area_b).isShown());
        // On this 800 by 480 mdpi screen one dp is one pixel, and area A must be 600 pixels wide,
        // with area B shown beside it.
        assertEquals(600, kiosk.findViewById(R.id.kiosk_area_a).getWidth());
        assertTrue(shown(kiosk, "5") instanceof com.galmelin.fragmentwidget.url.ProviderFragment);
        // After 5100 ms the URL widget's 5-second timeout has passed and the clock, tagged -1 as
        // the first XML entry, replaces it, pointed at its XML file; after 5000 ms more the
        // clock's own timeout ends and widget 5 returns.
        host.play(5100);
        assertNull(shown(kiosk, "5"));
        Fragment clock = shown(kiosk, "-1");
        assertTrue(clock instanceof com.galmelin.fragmentwidget.dateandtime.ProviderFragment);
        assertEquals(new File(ConfigureActivity.DEFAULT_WIDGET_FOLDER, "clock.xml").getAbsolutePath(),
                clock.getArguments().getString("kXMLFile"));
        host.play(5000);
        assertTrue(shown(kiosk, "5") != null);

        // The image sits inside area A's padding; its right half is the hotspot.
        assertTrue(host.await(() -> kiosk.imageView.isShown(), 5000));
        // The tap at 0.65 across and halfway down must land in the hotspot and count one
        // interaction for info.
        host.step("tap:0.65,0.5");
        assertEquals("{info=1}", InteractionStore.describe());
    }

    @Test
    public void managementListsTheWidgetsSavesEditsAndAddsOne() {
        VideoKioskActivity kiosk = startKiosk();
        host.step("doubletap");
        host.step("pref:manage_widgets");
        ListView list = host.top().findViewById(R.id.widget_list);
        // The list holds widget 5 and the clock; the XML row is labelled X1 and its timeout field
        // cannot be edited there.
        assertEquals(2, list.getCount());
        View urlRow = list.getAdapter().getView(0, null, list);
        View xmlRow = list.getAdapter().getView(1, null, list);
        assertEquals("X1", ((android.widget.TextView) xmlRow.findViewById(R.id.vkwid)).getText().toString());
        assertFalse(xmlRow.findViewById(R.id.widgetinstancetimeout).isEnabled());
        EditText timeout = urlRow.findViewById(R.id.widgetinstancetimeout);
        // Pressing done on the edited field saves the new timeout for widget 5 at once, read back
        // through a new FragmentWidgetConfig.
        timeout.setText("3");
        timeout.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3f, new FragmentWidgetConfig("5", context).getTimeout(), 0);

        // Adding opens a type list whose entry 2 leads to the URL widget's configure screen;
        // confirming it returns to the management list, now with three rows.
        host.click("widget_add");
        host.step("item:2");
        assertTrue(host.top() instanceof com.galmelin.fragmentwidget.url.ConfigureActivity);
        ((EditText) host.find("urlTV")).setText("http://127.0.0.1:1/added");
        host.click("configureokBN");
        assertEquals(3, ((ListView) host.top().findViewById(R.id.widget_list)).getCount());
        host.step("back");
        host.step("back");
        assertTrue(host.top() == kiosk);
        // Returning to the kiosk rebuilds area B with all three widgets.
        assertEquals(3, kiosk.widgetAreas.get(0).widgets.size());
        // The added widget follows widget 5.
        FragmentWidgetConfig added = kiosk.widgetAreas.get(0).widgets.get(1);
        assertEquals("com.galmelin.fragmentwidget.url", added.getFragmentPackage());
        // The added widget's URL is in a preferences file named by its new id, as widget 5's is.
        assertEquals("http://127.0.0.1:1/added", context.getSharedPreferences(String.valueOf(added.getWidgetId()), 0).getString("kURL", null));
    }

    @Test
    public void unreadableListsUnknownTypesAndMissingAndroidWidgetsShowNothing() throws Exception {
        // odd.xml has a type the kiosk does not know and the overlay app builtin.wifi; area B
        // lists a missing file before it, area C's setting is not a JSON list, and area D holds
        // Android widget 7 with id 99, which must show nothing.
        xmlWidget("odd.xml", "<settings><type>gauge</type><overlayurlapp>builtin.wifi</overlayurlapp></settings>");
        prefs.edit().putString(context.getString(R.string.kWidgetBXMLSettings), "[\"missing.xml\", \"odd.xml\"]")
                .putString(context.getString(R.string.kWidgetCXMLSettings), "not a list")
                .putStringSet("kAreaDWidgets", new HashSet<>(Arrays.asList("7")))
                .putInt("kANDROIDWIDGETID7", 99).putFloat("TIMEOUTF7", 1).commit();
        VideoKioskActivity kiosk = startKiosk();
        // An unreadable entry is skipped but keeps its place: odd.xml is -2.
        assertEquals(-2, kiosk.widgetAreas.get(0).widgets.get(1).getWidgetId());
        // Area C's unparsable list leaves it empty, and area D's container holds no views.
        assertTrue(kiosk.widgetAreas.get(1).widgets.isEmpty());
        assertEquals(0, ((android.view.ViewGroup) ((android.view.ViewGroup) kiosk.findViewById(R.id.kiosk_area_d)).getChildAt(0)).getChildCount());
        // Once widget 5's 5 seconds pass, the next widget is -2, since missing.xml was skipped.
        host.play(5100);
        // The unknown type falls back to the base widget; its tap still opens its app.
        assertTrue(shown(kiosk, "-2") != null);
        // The tap in the upper right, over the widget area rather than area A, must open the Wi-Fi
        // settings screen named by overlayurlapp.
        host.step("tap:0.85,0.2");
        assertTrue(host.top() instanceof com.galmelin.btswifisettings.WifiSettingsActivity);
    }
}
