/*
 * Tests how a schedule file, the device calendar and location fences choose the playlist and
 * whether the display is on. setUp resets the static state of FolderLocator, FenceMonitor,
 * LocationTracker and PlaylistLoader. It points movie_folder_path at a temporary media folder
 * holding a.mp4 and b.mp4, and writes two playlists that each list only b.mp4. So a chosen
 * playlist plays one item, while no choice plays both. The tests start the kiosk through its
 * launch intent and the free trial button, then read items, playing and displayOn; tearDown clears
 * ScheduleManager's playlist name and display directory.
 */
package com.galmelin.premiervideokiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import app.kiosk.ScheduleManager;

import geofence.FenceMonitor;
import geofence.LocationTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** A schedule file or calendar, and location fences, pick what plays and when. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScheduleLocationTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final KioskHost host = new KioskHost();
    /**
     * The media folder; file() places schedule, playlist and location files beside it in its
     * parent.
     */
    private File media;

    /**
     * The device calendar: one calendar, "Kiosk", with one event from an hour before the test's start
     * to an hour after it, and the all-day events of allDay that overlap the asked window, as Android
     * lists instances.
     */
    public static class CalendarProvider extends ContentProvider {
        /**
         * These statics are set by each test and read by the provider at query time, so they must
         * be set before the kiosk starts.
         */
        static String description;
        static long now;
        /**
         * Each row holds title, description, start, end and the all-day flag, as allDayEvent
         * builds them.
         */
        static final List<Object[]> allDay = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Without READ_CALENDAR granted the query throws, so tests can exercise the kiosk's
            // denied path.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no READ_CALENDAR");
            }
            MatrixCursor rows = new MatrixCursor(projection);
            // A calendars query matches only when unfiltered or asked for the name Kiosk. With a
            // one-column projection it returns just id 7, otherwise id and both name columns.
            if (uri.getPath().startsWith("/calendars")) {
                if (args == null || args[0].equals("Kiosk")) rows.addRow(projection.length == 1 ? new Object[] {7} : new Object[] {7, "Kiosk", "Kiosk"});
            } else if (selection.contains("calendar_id = 7") && selection.contains("allDay = 0")) {
                // The timed event spans now minus to now plus 3,600,000 ms, so it covers the
                // present for an hour either side.
                rows.addRow(new Object[] {"Show", description, now - 3_600_000, now + 3_600_000, 0});
            } else if (selection.contains("calendar_id = 7") && selection.contains("allDay = 1")) {
                // Path segments 2 and 3 are the window's start and end in milliseconds, the
                // instances query's begin and end.
                long from = Long.parseLong(uri.getPathSegments().get(2));
                long to = Long.parseLong(uri.getPathSegments().get(3));
                for (Object[] row : allDay) {
                    // The overlap test includes both ends: an event ending at 86,400,000 still
                    // matches a window starting at 86,400,000.
                    if ((long) row[2] <= to && (long) row[3] >= from) rows.addRow(row);
                }
            }
            return rows;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // Singletons and PlaylistLoader's remembered timestamp and name survive between tests, so
        // each is reset here.
        ReflectionHelpers.setStaticField(FolderLocator.class, "instance", null);
        ReflectionHelpers.setStaticField(FenceMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaylistLoader.class, "lastModified", 0L);
        ReflectionHelpers.setStaticField(PlaylistLoader.class, "lastSelectedName", null);
        CalendarProvider.allDay.clear();
        // Fixed once per test, so the timed event stays centred on the test's start however long
        // the test runs.
        CalendarProvider.now = System.currentTimeMillis();
        media = new File(Files.createTempDirectory("kiosk").toFile(), "media");
        media.mkdir();
        prefs.edit().putString("movie_folder_path", media.getAbsolutePath()).commit();
        file("media/a.mp4", "video");
        file("media/b.mp4", "video");
        // Each playlist is one line holding b.mp4's path, so picking it narrows the two videos to
        // one.
        file("playlist/show.m3u", new File(media, "b.mp4") + "\n");
        file("playlist/inner.m3u", new File(media, "b.mp4") + "\n");
    }

    @After
    public void tearDown() {
        ScheduleManager.setPlaylistName(null);
        ScheduleManager.setDisplayDirectory(null);
    }

    /** A file beside the media folder: "schedule/x.schedule" lands in the schedule folder. */
    private File file(String path, String text) throws Exception {
        File file = new File(media.getParentFile(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private VideoKioskActivity startKiosk() {
        // The launch intent opens the licence screen; the free trial button then leads into the
        // kiosk.
        host.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        host.click("freetrialbutton");
        return (VideoKioskActivity) host.top();
    }

    private String playing(VideoKioskActivity kiosk) {
        // Gives "off" while not playing, so assertions compare one string.
        return kiosk.playing ? kiosk.items.toString() : "off";
    }

    private static String otherDay() {
        // DAY_OF_WEEK runs from 1 for Sunday to 7, and today % 7 + 1 is tomorrow: Saturday 7 gives
        // 1, Sunday; Monday 2 gives 3, Tuesday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Short weekday names are indexed 1 to 7, and Locale.US gives "Sun", "Mon" and so on
        // whatever the device language.
        return DateFormatSymbols.getInstance(Locale.US).getShortWeekdays()[today % 7 + 1];
    }

    /** An all-day event `days` after today's local date: Android keeps it from UTC midnight to UTC midnight. */
    private static Object[] allDayEvent(int days, String description) {
        Calendar local = Calendar.getInstance();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the time fields, so the start is UTC midnight.
        utc.clear();
        // Calendar rolls over overflowing days, so day 31 plus 1 lands on the next month's first.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH) + days);
        // The end is exactly 24 hours after the start.
        return new Object[] {"Day", description, utc.getTimeInMillis(), utc.getTimeInMillis() + 86_400_000L, 1};
    }

    @Test
    public void anEventOfTheScheduleFilePlaysItsPlaylist() throws Exception {
        // Only the "*" line applies today, choosing show, so the kiosk plays b.mp4 alone.
        file("schedule/week.schedule", otherDay() + " 00:00 23:59:59 playlist=other\n* 00:00 23:59:59 playlist=show\n");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(Arrays.asList(new File(media, "b.mp4").getAbsolutePath()), kiosk.items);
        assertTrue(kiosk.playing);
    }

    @Test
    public void aMalformedScheduleIsNoSchedule() throws Exception {
        // The end, 07:00, is before the start, 08:00, so the whole file is ignored: both videos
        // play and the display stays on.
        file("schedule/week.schedule", "* 08:00 07:00 playlist=show\n");
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(2, kiosk.items.size());
        assertTrue(kiosk.displayOn);
    }

    @Test
    public void outsideEventsTheDisplayFollowsTheDisplayState() throws Exception {
        // The only event is on another day, so now lies outside events.
        File schedule = file("schedule/week.schedule", otherDay() + " 00:00 23:59:59 playlist=show\n");
        // As a settings import stores it.
        prefs.edit().putString(context.getString(R.string.kScheduleCheckSeconds), "1.0").commit();
        VideoKioskActivity kiosk = startKiosk();
        // 2 (the default): on only during events.
        assertFalse(kiosk.displayOn);
        assertEquals("off", playing(kiosk));
        // Off also sets the window brightness to the override-off value.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, kiosk.getWindow().getAttributes().screenBrightness, 0);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // An unlocked screen does not bring playback back while outside events.
        host.play(3500);
        assertEquals("off", playing(kiosk));

        // With state 1 and a check every second, the next check within 1,100 ms turns the display
        // on and plays.
        prefs.edit().putString(context.getString(R.string.kScheduleDisplayState), "1").commit();
        host.play(1100);
        assertTrue(kiosk.displayOn && kiosk.playing);

        // 3: off during events.
        Files.writeString(schedule.toPath(), "* 00:00 23:59:59 playlist=show\n");
        // The modification time moves 2 s ahead, so the rewrite reads as newer even within the
        // same second.
        schedule.setLastModified(schedule.lastModified() + 2000);
        prefs.edit().putString(context.getString(R.string.kScheduleDisplayState), "3").commit();
        host.play(1100);
        assertFalse(kiosk.displayOn);
    }

    @Test
    public void aCalendarEventDescriptionPicksThePlaylist() {
        // Registered under com.android.calendar, the provider answers the kiosk's calendar
        // queries.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        CalendarProvider.description = "videokiosk_playlist=show";
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The calendar name must match the provider's one calendar, Kiosk.
        prefs.edit().putString(context.getString(R.string.kScheduleCalendar), "Kiosk").commit();
        VideoKioskActivity kiosk = startKiosk();
        assertEquals(Arrays.asList(new File(media, "b.mp4").getAbsolutePath()), kiosk.items);
    }

    @Test
    public void aTimedEventsSettingsOutlastTheAllDayEventsOnEveryCheck() throws Exception {
        // day.m3u lists a.mp4, so its items differ from show's b.mp4.
        file("playlist/day.m3u", new File(media, "a.mp4") + "\n");
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        CalendarProvider.allDay.add(allDayEvent(0, "videokiosk_playlist=day"));
        // Plain text, one setting a line.
        CalendarProvider.description = "videokiosk_display=on\nvideokiosk_playlist=show";
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        prefs.edit().putString(context.getString(R.string.kScheduleCalendar), "Kiosk").commit();
        VideoKioskActivity kiosk = startKiosk();
        List<String> show = Arrays.asList(new File(media, "b.mp4").getAbsolutePath());
        // The timed event's show wins over the all-day event's day, and keeps winning on a later
        // check.
        assertEquals(show, kiosk.items);
        kiosk.checkSchedule();
        assertEquals(show, kiosk.items);
    }

    @Test
    public void yesterdaysAllDayEventIsOverInAnyTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9: an event on yesterday's date spans 09:00 yesterday to 09:00 today local
        // time. Before 09:00 its span still covers now, so it must be judged by its date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
            CalendarProvider.allDay.add(allDayEvent(-1, "videokiosk_playlist=show"));
            // The timed event carries no description, leaving only the all-day event as a
            // candidate.
            CalendarProvider.description = null;
            shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
            prefs.edit().putString(context.getString(R.string.kScheduleCalendar), "Kiosk").commit();
            VideoKioskActivity kiosk = startKiosk();
            assertEquals(2, kiosk.items.size());
        } finally {
            // The default zone is process-wide, so it is restored even if an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anUnknownOrUnreadableCalendarLeavesTheDisplayOn() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        CalendarProvider.description = "videokiosk_playlist=show";
        prefs.edit().putString(context.getString(R.string.kScheduleCalendar), "Kiosk").commit();
        // No permission: the provider refuses, as Android's does.
        VideoKioskActivity kiosk = startKiosk();
        // Refused by the provider, the kiosk asks for READ_CALENDAR.
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(kiosk).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(kiosk.displayOn);
        assertEquals(2, kiosk.items.size());

        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR);
        // No calendar named Lobby exists, so the permitted query finds nothing.
        prefs.edit().putString(context.getString(R.string.kScheduleCalendar), "Lobby").commit();
        kiosk.checkSchedule();
        assertTrue(kiosk.displayOn);
        assertEquals(2, kiosk.items.size());
    }

    private static String square(String playlist, int from, int to) {
        // A square uses the same bounds for longitude and latitude.
        return rectangle(playlist, from, to, from, to);
    }

    /** GeoJSON positions are longitude first. */
    private static String rectangle(String playlist, int west, int east, int south, int north) {
        // The ring repeats its first corner last, closing the polygon.
        return "{\"type\":\"Feature\",\"properties\":{\"playlist\":\"" + playlist + "\"},\"geometry\":{\"type\":\"Polygon\","
                + "\"coordinates\":[[[" + west + "," + south + "],[" + east + "," + south + "],[" + east + "," + north + "],["
                + west + "," + north + "],[" + west + "," + south + "]]]}}";
    }

    private void locate(double latitude, double longitude) {
        host.step("location:" + latitude + "," + longitude);
    }

    @Test
    public void theSmallestFenceAroundTheFixPicksThePlaylist() throws Exception {
        file("location/zones.geojson", "{\"type\":\"FeatureCollection\",\"features\":["
                + square("other", 0, 30) + "," + rectangle("inner", 9, 11, 19, 21) + "]}");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A check every second makes each play(1100) run at least one check.
        prefs.edit().putString(context.getString(R.string.kScheduleCheckSeconds), "1").commit();
        VideoKioskActivity kiosk = startKiosk();
        // Latitude 20, longitude 10 lies in the inner fence only if the two are not mixed up.
        locate(20.0, 10.0);
        host.play(1100);
        assertEquals("inner", ScheduleManager.getPlaylistName());
        assertEquals(Arrays.asList(new File(media, "b.mp4").getAbsolutePath()), kiosk.items);

        // The location manager hands on a new fix 30 s after the last.
        host.play(30_000);
        locate(40.0, 40.0);
        host.play(1100);
        // Outside every fence the playlist name is "none" and both videos play.
        assertEquals("none", ScheduleManager.getPlaylistName());
        assertEquals(2, kiosk.items.size());
    }

    @Test
    public void noFixOrANonPolygonFenceSelectsNoFence() throws Exception {
        File zones = file("location/zones.geojson", "{\"type\":\"FeatureCollection\",\"features\":[" + square("inner", 9, 11) + "]}");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        VideoKioskActivity kiosk = startKiosk();
        // Before any fix no fence is selected, so the name is "none".
        assertEquals("none", ScheduleManager.getPlaylistName());

        Files.writeString(zones.toPath(), "{\"type\":\"FeatureCollection\",\"features\":[" + square("inner", 9, 11)
                + ",{\"type\":\"Feature\",\"properties\":{\"playlist\":\"show\"},\"geometry\":{\"type\":\"Point\",\"coordinates\":[10,10]}}]}");
        zones.setLastModified(zones.lastModified() + 2000);
        // Cleared first, so null afterwards shows that no check stored a name.
        ScheduleManager.setPlaylistName(null);
        locate(10.0, 10.0);
        kiosk.checkSchedule();
        // The file is rejected whole: no fence picks a playlist.
        assertEquals(null, ScheduleManager.getPlaylistName());
        assertEquals(2, kiosk.items.size());
    }

    @Test
    public void theLocationTextTakesTheNetworkFixWhenGpsHasNone() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on but has no last fix; only the network provider has one.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(47.375);
        fix.setLongitude(8.545);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The text is latitude then longitude, joined by a comma.
        assertEquals("47.375,8.545", LocationTracker.getInstance(context).getLocationText());
    }
}
