/*
 * On each call of applySchedule, works out whether the kiosk screen should be on and which
 * playlist, media directory and overlay apply, from either a schedule file or a device calendar. A
 * readable file is parsed and cached as a ScheduleDatabase tied to its modification time, then
 * queried for the current day and time. Any other source is looked up as a calendar whose active
 * all-day and timed event instances carry key=value settings. All state is static and shared
 * between calls: setDisplayMode and resetScheduleState set the default screen state and the
 * remembered result, and the getters expose what the last evaluation chose.
 */
package app.kiosk;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Html;

import com.galmelin.premiervideokiosk.R;

import util.PasswordHasher;

import schedule.ScheduleEntry;
import schedule.ScheduleDatabase;
import schedule.ScheduleParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleManager
{
    /**
     * Modification time of the schedule file last loaded; resetting it to 0 makes the next file
     * evaluation reload.
     */
    private static long lastModified = 0;
    private static ArrayList<ScheduleEntry> scheduleEntries = null;
    /**
     * Rebuilt only when a reload yields at least one entry; while it is null, applyFileSchedule
     * takes its screen-on path.
     */
    private static ScheduleDatabase scheduleData = null;
    /**
     * Hash of the last event whose settings were applied; empty means none yet.
     */
    private static String lastSignature = "";

    /**
     * Set through setDisplayMode: 1 forces the screen on at the end of each evaluation, and 3
     * makes displayOn false. Any other number behaves like 2, since only those two checks read it.
     */
    private static int displayMode = 2;

    /**
     * Result of the last evaluation; applyEvents reuses it as the screen state while an already
     * applied event stays active.
     */
    private static boolean stateApplied = true;
    private static boolean screenOn = true;
    /**
     * Screen state used inside events; evaluations start from its opposite, so with displayOn true
     * the screen is off when no event is active.
     */
    private static boolean displayOn = true;

    /**
     * Outputs read through the getters after an evaluation; event settings and the setters below
     * write them.
     */
    private static boolean clearOverlay = false;
    private static File overlayFile = null;
    private static File displayDirectory = null;
    private static String playlistName = null;

    /**
     * Directory against which the schedule source is resolved when it is not readable as given.
     */
    private static String basePath = null;

    /**
     * Returns null when the file is missing or unreadable, cannot be opened, or the parser throws;
     * once opened, the stream is closed either way.
     */
    private static ArrayList<ScheduleEntry> loadEntries (File scheduleFile)
    {
        ArrayList<ScheduleEntry> entries = null;

        if (scheduleFile.exists() && scheduleFile.isFile() && scheduleFile.canRead())
        {
            InputStream in = null;

            try {
                in = new FileInputStream(scheduleFile);
            } catch (IOException ex) {
                in = null;
            }

            if (in != null)
            {

                try {
                    ScheduleParser reader = new ScheduleParser();
                    entries = reader.parse(in);
                } catch (Exception ex) {
                    entries = null;
                }

                try { in.close(); }
                catch (Exception ex) {}
            }
        }

        return (entries);
    }

    /**
     * Appends to the caller's list without clearing it, using each calendar's name or, when that
     * is null, its display name; rows with neither are skipped.
     */
    public static void listCalendars (Context context, ArrayList<String> calendars)
    {
        ContentResolver cr = context.getContentResolver();
        String [] proj = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        Cursor cursor = null;

        cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, proj, null, null, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Indices 1 and 2 follow the projection order, NAME then CALENDAR_DISPLAY_NAME.
                String name = cursor.getString (1);
                String displayName = cursor.getString (2);
                if (name != null)
                    calendars.add (name);
                else if (displayName != null)
                    calendars.add (displayName);
            }

            cursor.close();
        }
    }

    private static boolean applyCalendarSchedule (Context context, String calendarName) throws ParseException
    {
        Cursor cur = null;
        long calendarID = -1;
        Calendar now = Calendar.getInstance();
        Calendar start = null, end = null;
        ContentResolver cr = context.getContentResolver();
        String [] proj = new String[] {CalendarContract.Calendars._ID};
        Uri.Builder builder = null;
        Uri uri = null;

        // A calendar matches on either its name or its display name; when several match, the loop
        // keeps the last row's ID.
        cur = cr.query(CalendarContract.Calendars.CONTENT_URI, proj, "((name = ?) OR (calendar_displayName = ?))", new String [] {calendarName, calendarName}, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                calendarID = cur.getLong(0);
            }

            cur.close();
        }

        // An unknown calendar leaves the screen on and returns true without touching the playlist,
        // directory or overlay.
        if (-1 == calendarID) {
            screenOn = true;
            return (stateApplied = screenOn);
        }
        else
            screenOn = displayOn;

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
        String date = dateFormat.format(now.getTime());

        dateFormat = new SimpleDateFormat("hh:mm:ss MM/dd/yy", Locale.US);
        start = Calendar.getInstance();
        end = Calendar.getInstance();
        // Today's date is parsed back with fixed times of day to get the bounds of the query
        // window in milliseconds.
        Date startDate = dateFormat.parse("00:00:00 " + date);
        Date endDate = dateFormat.parse("23:59:59 " + date);
        end.setTime(endDate);
        start.setTime(startDate);

        // Instances of today's events, from midnight to the end of the day
        builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId (builder, start.getTimeInMillis());
        ContentUris.appendId (builder, end.getTimeInMillis());

        uri = builder.build();

        cur = cr.query(uri, new String[] {
                        CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY},
                        "("
                                + CalendarContract.Instances.CALENDAR_ID + " = " + calendarID + " and "
                                + CalendarContract.Instances.ALL_DAY + " = 1)",
                        null,
                        CalendarContract.Instances.BEGIN + " ASC");

        if (cur != null)
        {
            // All-day instances go first; their settings may change displayOn, lastSignature and
            // the outputs, but the screen state they set is replaced below.
            applyEvents(cur, true, context);
            cur.close();
        }

        // Timed events then start from the opposite of displayOn, so with no active timed event
        // this value is the result.
        screenOn = !displayOn;

        cur = cr.query(uri, new String[] {
                        CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END, CalendarContract.Instances.ALL_DAY},
                "("
                        + CalendarContract.Instances.CALENDAR_ID + " = " + calendarID + " and "
                        + CalendarContract.Instances.ALL_DAY + " = 0)",
                null,
                CalendarContract.Instances.BEGIN + " ASC");

        if (cur != null)
        {
            applyEvents(cur, false, context);
            cur.close();
        }

        // Mode 1 overrides whatever the events chose.
        if (1 == displayMode)
            screenOn = true;

        return (stateApplied = screenOn);
    }

    private static boolean applyFileSchedule (File scheduleFile)
    {
        // Reloads only when the file's modification time has advanced since the last load.
        reloadSchedule (scheduleFile);

        // Without a usable database the screen is left on and true is returned.
        if (scheduleData == null)
        {
            screenOn = true;
            return (stateApplied = screenOn);
        }
        else
            screenOn = !displayOn;

        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7 and is compared directly with the
        // stored day.
        int dayOfWeek = calendar.get (Calendar.DAY_OF_WEEK);
        int hours = calendar.get (Calendar.HOUR_OF_DAY);
        int minutes = calendar.get (Calendar.MINUTE);
        int seconds = calendar.get (Calendar.SECOND);
        // Milliseconds since midnight
        long msecs = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000) + (seconds * 1000);

        // At 14:30:15, msecs is 52215000 with the sub-second part dropped; an event matches on
        // today's day when start <= msecs <= end, with both bounds inclusive.
        Cursor cursor = scheduleData.getDatabase ().rawQuery(String.format(Locale.US,"SELECT day,start, end, playlist, path FROM event WHERE day=%d AND start <= %d and end >= %d ORDER BY start ASC;", dayOfWeek, msecs, msecs), null);

        // With no event now, the screen follows !displayOn, or is on in mode 1, and the playlist
        // and directory keep their previous values.
        if ((cursor == null) || (cursor.getCount() == 0))
        {
            if (cursor != null)
                cursor.close ();
            if (1 == displayMode)
                screenOn = true;
            return (stateApplied = screenOn);
        }
        else
            screenOn = displayOn;

        // The latest starting event wins
        cursor.moveToLast ();
        // Columns 3 and 4 are playlist and path in the SELECT list.
        String playlist = cursor.getString (3);
        String path = cursor.getString (4);

        cursor.close ();

        // The playlist is set even when null, while an unreadable or non-directory path keeps the
        // previous directory.
        playlistName = playlist;
        if (path != null) {
            try {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead())
                    displayDirectory = dir;
            } catch (Exception ex) {}
        }

        if (1 == displayMode)
            screenOn = true;

        return (stateApplied = screenOn);
    }

    /**
     * Makes one pass over instances sorted by begin, reading and writing the static screen state,
     * settings and lastSignature; preferences are committed only for a newly applied event.
     */
    @SuppressLint("ApplySharedPref")
    private static void applyEvents (Cursor cur, Boolean allDay, Context context)
    {
        // For a device at UTC+2 with now at 10:00 UTC, localNow reads as 12:00 UTC, inside an
        // all-day instance of the local date that spans that date's UTC midnights.
        long now = Calendar.getInstance().getTimeInMillis();
        // All-day instances run from UTC midnight to UTC midnight, so they are compared with the
        // local time read as UTC.
        long localNow = now + TimeZone.getDefault().getOffset(now);

        while (cur.moveToNext())
        {
            long begin = 0, end = 0;
            String title, description;
            int all =  0;

            title = cur.getString (0);
            description = cur.getString (1);
            begin = cur.getLong (2);
            end = cur.getLong (3);
            all = cur.getInt (4);

            // Placeholder strings keep the signature input non-null when an event has no title or
            // description.
            if (title == null)
                title = "mTitle";
            if (description == null)
                description = "mPackage";

            // Times are formatted in the default time zone only to build the signature.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            String startTime = df.format(new java.util.Date(begin));
            String endTime = df.format(new java.util.Date(end));

            // Timed instances are active strictly between begin and end; all-day ones use localNow
            // with an inclusive begin and an exclusive end.
            if (((now > begin) && (now < end)) || ((0 != all) && (localNow >= begin) && (localNow < end)))
            {
                // Settings of an event are only applied again when the event changes
                String signature = PasswordHasher.hash(startTime+endTime+title+description);
                // An event already applied keeps the previous evaluation's result, and its
                // settings are not read again.
                screenOn = stateApplied;
                if (!lastSignature.equals(signature))
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (context);
                    SharedPreferences.Editor prefsEditor = prefs.edit();

                    // Every applied event records its signature, so an all-day event applied again
                    // makes the timed event that followed it apply again too.
                    if (!allDay)
                    {
                        // A newly applied timed event starts from displayOn, while a new all-day
                        // event keeps stateApplied.
                        screenOn = displayOn;
                    }
                    lastSignature = signature;

                    try {
                        // Converts HTML to plain text, keeping the line breaks of plain text; if
                        // conversion throws, the raw text is used.
                        description = Html.fromHtml (description.replace("\n", "<br>")).toString();
                    } catch (Exception ex) {}

                    // The description holds one key=value setting per line
                    String[] lines = description != null ? description.split("\n") : null;
                    if (lines != null)
                    {
                        for (String line : lines) {
                            // A line must split into exactly two parts: "playlist=News" applies,
                            // while "key=" (split drops the trailing empty part) and values
                            // holding another '=' are skipped.
                            String ary[] = line.split("=");
                            if (2 != ary.length)
                                continue;

                            // The first three keys match case-insensitively and the remaining ones
                            // exactly; values are compared case-insensitively against resource
                            // strings.
                            if (ary[0].equalsIgnoreCase(context.getString(R.string.videokiosk_display_default))) {
                                // Sets both the current and the default screen state, and stores
                                // "2" or "3" as the display-state preference.
                                screenOn = displayOn = ary[1].equalsIgnoreCase(context.getString(R.string.on));
                                if (screenOn == true)
                                    prefsEditor.putString(context.getString(R.string.kScheduleDisplayState), "2");
                                else
                                    prefsEditor.putString(context.getString(R.string.kScheduleDisplayState), "3");
                            } else if (ary[0].equalsIgnoreCase(context.getString(R.string.videokiosk_display_state))) {
                                // Stores "1", "2" or "3"; an unrecognised value stores nothing and
                                // leaves displayOn as it was, but screenOn is still reset to
                                // displayOn below.
                                if (ary[1].equalsIgnoreCase(context.getString(R.string.videokiosk_display_state_alwayson))) {
                                    prefsEditor.putString(context.getString(R.string.kScheduleDisplayState), "1");
                                    displayOn = true;
                                } else if (ary[1].equalsIgnoreCase(context.getString(R.string.videokiosk_display_state_eventon))) {
                                    prefsEditor.putString(context.getString(R.string.kScheduleDisplayState), "2");
                                    displayOn = true;
                                } else if (ary[1].equalsIgnoreCase(context.getString(R.string.videokiosk_display_state_eventoff))) {
                                    prefsEditor.putString(context.getString(R.string.kScheduleDisplayState), "3");
                                    displayOn = false;
                                }
                                screenOn = displayOn;
                            } else if (ary[0].equalsIgnoreCase(context.getString(R.string.videokiosk_display)))
                                screenOn = ary[1].equalsIgnoreCase(context.getString(R.string.on));
                            else if (ary[0].equals(context.getString(R.string.videokiosk_path))) {
                                try {
                                    // Only a readable directory replaces displayDirectory;
                                    // anything else keeps the previous one.
                                    File dir = new File(ary[1]);
                                    if (dir.isDirectory() && dir.canRead())
                                        displayDirectory = dir;
                                } catch (Exception ex) {}
                            } else if (ary[0].equals(context.getString(R.string.videokiosk_overlay_path))) {
                                try {
                                    File file = new File(ary[1]);
                                    // A readable file that is not an image keeps the previous
                                    // overlay, while a missing or unreadable one clears it.
                                    if (file.isFile() && file.canRead()) {
                                        if (BitmapLoadTask.isImageFile(ary[1]))
                                            overlayFile = file;
                                    } else
                                        overlayFile = null;
                                } catch (Exception ex) {
                                    overlayFile = null;
                                }
                            } else if (ary[0].equals(context.getString(R.string.videokiosk_clear_overlay))) {
                                // Only sets the flag; in this class, only setClearOverlay sets it
                                // back to false.
                                if (ary[1].equalsIgnoreCase(context.getString(R.string.istrue)))
                                    clearOverlay = true;
                            } else if (ary[0].equals(context.getString(R.string.videokiosk_playlist))) {
                                playlistName = ary[1];
                            } else if (ary[0].equals(context.getString(R.string.videokiosk_clear_playlist))) {
                                // Clears the playlist only for a true value; other values leave it
                                // as it is.
                                if (ary[1].equalsIgnoreCase(context.getString(R.string.istrue)))
                                    playlistName = null;
                            }
                        }
                    }

                    // Committed synchronously, once per newly applied event, even if no setting
                    // line matched.
                    prefsEditor.commit();
                }
            }

            // Rows are sorted by begin, so after the first timed instance that starts in the
            // future no later one can be active; all-day passes scan every row.
            if (!allDay && (begin > now))
                break;
        }
    }

    private static void reloadSchedule (File scheduleFile)
    {
        // Only a strictly newer time triggers a reload, so an unchanged file is not parsed again.
        long currentModified = scheduleFile.lastModified();

        if (currentModified > lastModified)
        {
            lastModified = currentModified;
            scheduleEntries = loadEntries (scheduleFile);
            if ((scheduleEntries != null) && (scheduleEntries.size() > 0))
                scheduleData = ScheduleDatabase.fromEntries (scheduleEntries);
        }
    }

    public static boolean applySchedule (Context context, String scheduleSource) throws ParseException
    {
        // The source is tried as a path, then relative to basePath, then as the default calendar
        // keyword, and finally as a calendar name, in that order.
        boolean fileValid = false;
        File file = null;

        try {
            file = new File (scheduleSource);
            if (file.isFile() && file.canRead())
                fileValid = true;
        } catch (Exception ex) {}

        if ((fileValid == false) && (basePath != null))
        {
            file = new File (basePath, scheduleSource);
            if (file.isFile() && file.canRead())
                fileValid = true;
        }

        // The default calendar keyword returns true at once and changes no state.
        if ((fileValid == false) && scheduleSource.equalsIgnoreCase(context.getString(R.string.DefaultCalendar)))
            return (true);

        if (fileValid)
            return (applyFileSchedule (file));
        else
        {
            // Clearing the file cache makes a later switch back to a file reload it, even if the
            // file is unchanged.
            lastModified = 0;
            scheduleEntries = null;
            scheduleData = null;

            return (applyCalendarSchedule (context, scheduleSource));
        }
    }

    public static void setBasePath (String path)
    {
        basePath = path;
        // Forces the next file evaluation to reload, since a relative source may now resolve to a
        // different file.
        lastModified = 0;
    }

    public static void setDisplayMode (String display)
    {
        // Clearing the signature makes the next active event apply its settings again.
        lastSignature = "";
        try {
            displayMode = Integer.parseInt (display);
        } catch (Exception ex) {
            // A non-numeric value falls back to 2.
            displayMode = 2;
        }

        // Only mode 3 starts with displayOn false.
        displayOn = (3 != displayMode);
    }

    public static boolean isClearOverlay ()
    {
        return (clearOverlay);
    }

    public static File getOverlayFile ()
    {
        return (overlayFile);
    }

    public static File getDisplayDirectory ()
    {
        return (displayDirectory);
    }

    public static String getPlaylistName ()
    {
        return (playlistName);
    }

    public static void setClearOverlay (boolean value)
    {
        clearOverlay = value;
    }

    public static void setOverlayFile (File path)
    {
        overlayFile = path;
    }

    public static void setDisplayDirectory (File path)
    {
        displayDirectory = path;
    }

    public static void setPlaylistName (String name)
    {
        playlistName = name;
    }

    public static void resetScheduleState ()
    {
        // The next evaluation that meets an already applied event returns displayOn instead of the
        // previous result.
        stateApplied = displayOn;
    }
}
