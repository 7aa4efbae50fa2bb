/*
 * Robolectric tests that drive the kiosk through KioskHost: launch it, click past the free trial
 * button, and then either add a built-in widget from widget management and fill in its configure
 * screen, or point area B at an XML settings file, before asserting on the views in
 * VideoKioskActivity. Time moves only when a test idles the main looper, through within and pass,
 * so polling, rotation and reload intervals run in simulated seconds. A loopback HttpServer serves
 * the feeds array and records each requested path in requested. Both are shared between the server
 * thread and the test thread, and a test may replace a feed between requests.
 */
package com.galmelin.fragmentwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.premiervideokiosk.FolderLocator;
import com.galmelin.premiervideokiosk.KioskHost;
import com.galmelin.premiervideokiosk.VideoKioskActivity;
import com.galmelin.premiervideokiosk.WidgetIdStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each built-in widget configured from its screen, reached from the kiosk's widget
 * management, then shown in the kiosk's widget area B; or listed in area B's XML list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltInWidgetsTest {

    /**
     * Robolectric's application; it is also the source of the launch intent and of the per-widget
     * SharedPreferences files that the tests read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final KioskHost host = new KioskHost();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * feeds[0] is served at /news.xml and feeds[1] at every other path. The handler reads the
     * array on each request, so assigning a new entry changes what the next load gets.
     */
    private final String[] feeds = new String[2];
    /**
     * The server thread appends to this list while the test thread reads it in await, so a
     * copy-on-write list is used and neither side needs a lock.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /**
     * Created lazily by serve and stopped after each test; it stays null in tests that serve
     * nothing.
     */
    private HttpServer server;

    @Before
    public void kioskWithWidgetAreas() throws IOException {
        // Clears the static singletons so that each test builds fresh instances. Otherwise an
        // instance made by an earlier test in the same JVM would keep that test's folder and ids.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        ReflectionHelpers.setStaticField(WidgetIdStore.class, "instance", null);
        // An empty temporary movie folder. With kEnableWidget set, the kiosk starts with the
        // widget areas shown; commit writes synchronously, so the activity sees both values when
        // it launches.
        File media = Files.createTempDirectory("media").toFile();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("movie_folder_path", media.getPath())
                .putBoolean("kEnableWidget", true).commit();
    }

    @After
    public void stopServer() {
        // Only tests that called serve have a server; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    private VideoKioskActivity kiosk() {
        // Launches the app's launcher intent, clicks the free trial button, and returns the
        // activity that is then on top.
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    /** The kiosk showing area B's XML list: the widget settings file given, the widget's id -1. */
    private VideoKioskActivity kiosk(File xmlList) {
        // Stores a one-element array string, for example ["/sdcard/lobby/url.xml"], as area B's
        // XML list. The kiosk is launched only after the commit, so it reads this list at start.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("kWidgetBXMLSettings", "[\"" + xmlList.getPath() + "\"]").commit();
        return kiosk();
    }

    /**
     * Adds a built-in widget (its place in the management screen's list) to area B; its configure
     * screen is then on top. The first widget added gets the id 1.
     */
    private VideoKioskActivity configure(int builtin) {
        // Steps run in order: double-tap opens the settings, then widget management, the add
        // button, and the chosen built-in at that list position.
        VideoKioskActivity kiosk = kiosk();
        host.step("doubletap");
        host.step("pref:manage_widgets");
        host.click("widget_add");
        host.step("item:" + builtin);
        return kiosk;
    }

    /** OK on the configure screen, then back from the management screen and the settings. */
    private void done() {
        // OK saves the configure screen. The two backs leave management and then settings, so the
        // kiosk with area B is on top again.
        host.click("configureokBN");
        host.step("back");
        host.step("back");
    }

    private void type(String field, String text) {
        ((EditText) host.find(field)).setText(text);
    }

    private static void image(File file, int color) throws IOException {
        // Creates missing parent folders so that nested paths such as photos/a.png can be written.
        file.getParentFile().mkdirs();
        // An 8 by 8 bitmap filled with one opaque colour, saved as PNG, so any pixel read back
        // equals that colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int shown(ImageView view) {
        // A missing drawable returns 0, transparent black, which never equals the opaque colours
        // the tests compare against. The cast expects a BitmapDrawable.
        if (view.getDrawable() == null) return 0;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Reads the centre pixel; for the 8 by 8 images this is (4, 4).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Lets up to the given seconds pass on the kiosk's clock until the condition holds. */
    private boolean within(int seconds, BooleanSupplier condition) {
        // Runs seconds + 1 checks. Each check waits up to 250 ms through host.await, then advances
        // the looper clock by one second. within(2) therefore checks at 0, 1 and 2 seconds, and
        // after a failure 3 seconds have passed.
        for (int s = 0; s <= seconds; s++) {
            if (host.await(condition, 250)) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return false;
    }

    /** Lets the given seconds pass on the kiosk's clock at once. */
    private void pass(int seconds) {
        // Advances the whole span in one step; settle then lets the host process whatever that
        // span made due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.settle();
    }

    /**
     * The caller sets the modification time, so a later write can be given a newer time than an
     * earlier one. For example, now - 10000 is followed by now.
     */
    private static void write(File file, String text, long modified) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        file.setLastModified(modified);
    }

    /**
     * Serves feeds[0] at /news.xml, a relative redirect to it at /moved.xml and feeds[1] at any
     * other path, from 127.0.0.1; each path asked for goes into requested.
     */
    private String serve(String path) throws IOException {
        if (server == null) {
            // Binds to the loopback address on port 0, so the system picks a free port. Backlog 0
            // uses the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The path is recorded before any branch, so redirected requests such as
                // /moved.xml are listed too.
                requested.add(exchange.getRequestURI().getPath());
                if (exchange.getRequestURI().getPath().equals("/moved.xml")) {
                    exchange.getResponseHeaders().add("Location", "/news.xml");
                    // A 302 status with length -1 sends no body. The Location value is relative,
                    // so the client must resolve it against the original URL.
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                // Chooses the feed when the request arrives, not when the context is created, so
                // later changes to feeds take effect.
                String feed = feeds[exchange.getRequestURI().getPath().equals("/news.xml") ? 0 : 1];
                byte[] body = feed.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        // Every call after the first reuses the same server; only the path in the returned URL
        // changes.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static String rss(String... titles) {
        // Each title also becomes the description "About <title>" and a link on 127.0.0.1.
        // rss("First", "Second") thus yields two items in one channel named News.
        StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>News</title>");
        for (String title : titles) {
            // Only the first item has a pubDate.
            feed.append("<item><title>").append(title).append("</title><description>About ").append(title)
                .append("</description><link>http://127.0.0.1/").append(title).append("</link>")
                .append(feed.indexOf("<item>") < 0 ? "<pubDate>Fri, 02 Jan 2026 10:00:00 GMT</pubDate>" : "")
                .append("</item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    @Test
    public void clockShowsTimeAndDateOverTheImagesOfTheChosenFolder() throws Exception {
        // Only the photos folder is an image folder. The text file at the storage root sits beside
        // it and must not turn up in the chooser.
        File folder = new File(root, "photos");
        image(new File(folder, "a.png"), Color.RED);
        write(new File(root, "notes.txt"), "not listed when a folder is chosen", 0);
        VideoKioskActivity area = configure(0);
        // This host has no document tree picker: the app's chooser picks the folder.
        host.click("choosepathimagesBN");
        host.click("chooser_list:1");
        host.click("chooser_select");
        // The chosen folder's path must arrive in the path field.
        assertEquals(folder.getPath(), ((TextView) host.find("pathimagesET")).getText().toString());
        type("colortextET", "#FFFF00");
        done();

        TextView time = area.findViewById(R.id.time_tv);
        TextView date = area.findViewById(R.id.date_tv);
        // The time pattern accepts one or two hour digits, a colon and two minute digits, followed
        // by anything, so both 24-hour text and 12-hour text with AM/PM match.
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d{1,2}:\\d{2}.*"));
        assertFalse(date.getText().toString().isEmpty());
        // The colour typed as #FFFF00 is Color.YELLOW.
        assertEquals(Color.YELLOW, time.getCurrentTextColor());
        assertTrue(within(2, () -> shown(area.findViewById(R.id.wid_iv)) == Color.RED));
    }

    @Test
    public void imageFolderWaitsForImagesThenCyclesThem() throws Exception {
        File folder = new File(root, "slides");
        folder.mkdirs();
        // Built-in 1, the image folder widget, with five seconds per image.
        VideoKioskActivity area = configure(1);
        type("pathimagesET", folder.getPath());
        type("secondsimageET", "5");
        done();

        ImageView view = area.findViewById(R.id.wid_iv);
        // With the folder empty, nothing is shown for seven simulated seconds.
        assertFalse(within(6, () -> view.getDrawable() != null));
        // Unlike the clock widget, this widget hides the time view.
        assertEquals(View.GONE, area.findViewById(R.id.time_tv).getVisibility());
        image(new File(folder, "a.png"), Color.RED);
        image(new File(folder, "b.png"), Color.BLUE);
        assertTrue(within(5, () -> view.getDrawable() != null));
        int first = shown(view);
        // The image must change within the five-second interval.
        assertTrue(within(5, () -> shown(view) != first));
        // Both images were shown if the second differs from the first and the two pixels sum to
        // RED + BLUE, in either order. The int sum wraps the same way on both sides.
        assertEquals(Color.RED + Color.BLUE, first + shown(view));
    }

    @Test
    public void urlWidgetShowsTheChosenLocalPage() throws Exception {
        File page = new File(root, "page.html");
        write(page, "<html><body>Welcome</body></html>", System.currentTimeMillis());
        // Built-in 2, the URL widget, with a local file picked through the chooser instead of a
        // typed address.
        VideoKioskActivity area = configure(2);
        host.click("chooseLocalFileButton");
        host.click("chooser_list:1");
        done();
        WebView web = area.findViewById(R.id.widgetView);
        assertEquals("file://" + page.getPath(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void badXmlSettingsLeaveTheDefaultsUntilTheFileIsMended() throws Exception {
        File xml = new File(root, "lobby/url.xml");
        long now = System.currentTimeMillis();
        // A <widget> root is rejected. The file is dated ten seconds back, so the mended copy
        // written later is newer.
        write(xml, "<widget><type>url</type><url>http://127.0.0.1/lobby</url></widget>", now - 10000);
        VideoKioskActivity area = kiosk(xml);
        WebView web = area.findViewById(R.id.widgetView);
        // While the settings cannot be read, the default page stays loaded.
        assertEquals("http://google.com/", shadowOf(web).getLastLoadedUrl());
        write(xml, "<settings><type>url</type><url>http://127.0.0.1/lobby</url></settings>", now);
        // Within 61 seconds the kiosk notices the newer file and loads the URL it names.
        pass(61);
        assertEquals("http://127.0.0.1/lobby", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rssWidgetRotatesTheServedItemsAndKeepsRotatingAfterItsXmlChanges() throws Exception {
        feeds[0] = rss("First", "Second");
        feeds[1] = rss("Elsewhere");
        image(new File(root, "back.png"), Color.GREEN);
        // Built-in 3, the RSS widget. Being the first widget added, its id is 1 and its
        // preferences file is named "1".
        VideoKioskActivity area = configure(3);
        // Settings page: a background image through the chooser, five seconds per item.
        host.click("chooseimage1BN");
        host.click("chooser_list:1");
        EditText seconds = (EditText) host.find("secondsperitemET");
        seconds.setText("5");
        // Fires the focus-loss listener directly, as leaving the field would. The test depends on
        // this to hand the five seconds to the screen.
        seconds.getOnFocusChangeListener().onFocusChange(seconds, false);
        // Feeds page: two feeds added, the second selected, then removed.
        for (String path : new String[] {"/news.xml", "/other.xml"}) {
            type("newfeedurltext", serve(path));
            host.click("addfeed");
        }
        // Selects /other.xml, the second feed. The long press at position 1 enables delete, which
        // then removes it, so only /news.xml remains.
        host.click("list:1");
        ListView list = (ListView) host.find("list");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        host.click("deleteselected");
        done();

        TextView title = area.findViewById(R.id.titleTV);
        // Up to ten seconds are allowed for the first load; after that each item shows for five
        // seconds.
        assertTrue(within(10, () -> "First".equals(title.getText().toString())));
        assertTrue(within(5, () -> "Second".equals(title.getText().toString())));
        assertEquals(Color.GREEN, shown(area.findViewById(R.id.backgroundIV)));

        // The widget polls the XML file its screen read: a change reloads the feed, rotation goes on.
        feeds[0] = rss("Third", "Fourth");
        // The widget's own preferences, named by its id "1", hold the path of the XML file that
        // its configure screen wrote.
        File xml = new File(context.getSharedPreferences("1", 0).getString("kXMLFile", null));
        // Only seconds per item is set here, so the newer file is a change that the widget's poll
        // reloads from.
        write(xml, "<settings><secondsperitem>6</secondsperitem></settings>", System.currentTimeMillis());
        pass(60);
        assertTrue(within(15, () -> title.getText().toString().matches("Third|Fourth")));
        Set<String> shown = new HashSet<>();
        // Three samples six seconds apart, the new per-item time, must include both new titles, so
        // rotation keeps going after the reload.
        for (int tick = 0; tick < 3; tick++) {
            shown.add(title.getText().toString());
            pass(6);
        }
        assertEquals(Set.of("Third", "Fourth"), shown);
    }

    @Test
    @Config(instrumentedPackages = "com.galmelin.fragmentwidget.rss") // the feed's clock is the device's
    public void anUnreachableFeedShowsItsErrorAfterTheLoadTimeout() throws Exception {
        File xml = new File(root, "lists/gone.xml");
        // Port 1 on loopback normally refuses connections, so the feed can never load.
        write(xml, "<settings><type>rss</type><urlfeed>http://127.0.0.1:1/gone.xml</urlfeed></settings>", System.currentTimeMillis());
        VideoKioskActivity area = kiosk(xml);
        // The XML is read at start; the 61 seconds carry the widget past its first poll.
        pass(61);
        ImageView image = area.findViewById(R.id.imageIV);
        TextView title = area.findViewById(R.id.titleTV);
        // Loading, until the load has taken two minutes: then the feed's error item shows.
        assertEquals(R.drawable.ic_loading, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Up to 150 simulated seconds, which covers the two-minute load timeout.
        assertTrue(within(150, () -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.ic_error));
        // An error item for a load with no HTTP response shows code 0.
        assertEquals("Code 0", title.getText().toString());
    }

    @Test
    public void xmlListedRssWidgetWaitsForFeedsAndStoresAMalformedFeedAsAnErrorItem() throws Exception {
        feeds[0] = rss("First");
        // Truncated XML. It is served at /bad.xml and at any other path except /news.xml.
        feeds[1] = "<rss><channel><item><title>Broken";
        String bad = serve("/bad.xml");
        File xml = new File(root, "lists/rss.xml");
        // At first no feed is listed, so the widget has nothing to load. The date ten seconds back
        // lets the next write be newer.
        write(xml, "<settings><type>rss</type></settings>", System.currentTimeMillis() - 10000);
        kiosk(xml);
        pass(10);
        String news = serve("/news.xml");
        write(xml, "<settings><type>rss</type><urlfeed>" + bad + "</urlfeed><urlfeed>" + news + "</urlfeed></settings>",
                System.currentTimeMillis() - 5000);
        pass(61);
        // Items are stored per feed in a preferences file named by the MD5 of the feed URL.
        SharedPreferences items = context.getSharedPreferences(MD5Hash.md5(bad), 0);
        assertTrue(within(5, () -> items.getBoolean("kIsErrorItem_0", false)
                && context.getSharedPreferences(MD5Hash.md5(news), 0).contains("title_0")));
        // The HTTP status was 200, yet parsing failed, so the error item carries "Code 200".
        assertEquals("Code 200", items.getString("title_0", null));

        // A feed dropped from the list is loaded no more.
        SharedPreferences widget = context.getSharedPreferences("-1", 0);
        assertTrue(widget.contains("kFeedURL_-11"));
        write(xml, "<settings><type>rss</type><urlfeed>" + bad + "</urlfeed></settings>", System.currentTimeMillis());
        pass(60);
        assertEquals(bad, widget.getString("kFeedURL_-10", null));
        // Rewritten with one feed, the list keeps index 0 and drops index 1.
        assertFalse(widget.contains("kFeedURL_-11"));
    }

    @Test
    public void rssScreenKeepsItsFeedButtonsSelectionAndDownloadHoursInStep() {
        configure(3);
        EditText hours = (EditText) host.find("hoursperdownloadET");
        // 0.1 is below the bound. Firing focus loss commits it, and 0.25 is stored.
        hours.setText("0.1");
        hours.getOnFocusChangeListener().onFocusChange(hours, false);
        // Update and remove wait for a long-pressed feed.
        assertFalse(host.find("updatefeed").isEnabled());
        assertFalse(host.find("deleteselected").isEnabled());
        // Of two feeds the first is selected, then renamed: it stays the one selected.
        for (String path : new String[] {"/old.xml", "/other.xml"}) {
            // Port 1 is unreachable, so these feeds are only listed and never loaded during the
            // test.
            type("newfeedurltext", "http://127.0.0.1:1" + path);
            host.click("addfeed");
        }
        host.click("list:0");
        ListView list = (ListView) host.find("list");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        type("newfeedurltext", "http://127.0.0.1:1/new.xml");
        host.click("updatefeed");
        done();
        SharedPreferences widget = context.getSharedPreferences("1", 0);
        assertEquals("http://127.0.0.1:1/new.xml", widget.getString("kFeedURL_10", null));
        // Only the selected feed is stored, under index 0 ("1" + "0"); the unselected second feed
        // gets no key.
        assertFalse(widget.contains("kFeedURL_11"));
        // The download hours are kept within their bounds, as the other settings are.
        assertEquals("0.25", widget.getString("kHoursPerDownload", null));
    }

    @Test
    public void aFeedBehindARelativeRedirectLoadsAndAnImageCachedAnHourAgoIsNotFetchedAgain() throws Exception {
        String image = serve("/image.png");
        feeds[0] = rss("First").replace("</item>", "<enclosure url=\"" + image + "\"/></item>");
        // Empty, so a request for the image path, which is served from feeds[1], would receive no
        // data.
        feeds[1] = "";
        // The cache file is named by the MD5 of the image URL with .png. It is dated an hour back,
        // and the test expects no new fetch for a copy of that age.
        File cached = new File(context.getCacheDir(), MD5Hash.md5(image) + ".png");
        image(cached, Color.RED);
        cached.setLastModified(System.currentTimeMillis() - 3600 * 1000);
        String moved = serve("/moved.xml");
        File xml = new File(root, "lists/moved.xml");
        write(xml, "<settings><type>rss</type><urlfeed>" + moved + "</urlfeed></settings>", System.currentTimeMillis());
        kiosk(xml);
        // Items are stored under the MD5 of the URL the widget was given, /moved.xml, not of the
        // redirect target.
        SharedPreferences items = context.getSharedPreferences(MD5Hash.md5(moved), 0);
        assertTrue(within(5, () -> "First".equals(items.getString("title_0", null))));
        // No request for the image within two seconds means the cached file was used.
        assertFalse(host.await(() -> requested.contains("/image.png"), 2000));
    }

    @Test
    public void anRssWidgetTurnedFromMarqueeToTallShowsItsDescriptionOnSeveralLines() throws Exception {
        // The marquee draws every frame: frames 16 ms apart let the kiosk's clock settle between.
        ShadowChoreographer.setPostFrameCallbackDelay(16);
        File xml = new File(root, "lists/kind.xml");
        long now = System.currentTimeMillis();
        write(xml, "<settings><type>rss</type><kindofwidget>marquee</kindofwidget></settings>", now - 10000);
        VideoKioskActivity area = kiosk(xml);
        TextView description = area.findViewById(R.id.descriptionTV);
        // The marquee kind shows its description on a single line.
        assertTrue(description.isSingleLine());
        write(xml, "<settings><type>rss</type><kindofwidget>tall</kindofwidget></settings>", now);
        // The poll reads the newer XML and switches the kind to tall.
        pass(60);
        assertFalse(description.isSingleLine());
    }
}
