/*
 * Reads the stream line by line, drops blank lines, comments and a leading byte order mark, and
 * passes every other line to parseLine. parseLine splits off days, start and end, then the
 * options. parseDays and parseTime turn the first fields into day numbers and milliseconds. Any
 * failure is rewrapped with the line number and stops the whole parse. Entries are only collected
 * and returned, and ScheduleDatabase loads them afterwards.
 */
package schedule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads a .schedule file: UTF-8 text, one entry per line.
 *
 * <pre>
 * # days   start  end       options
 * Mon,Wed  08:00  12:30     playlist=Morning
 * Sat      09:00  17:00:30  path=/sdcard/Weekend Videos
 * *        18:00  23:59:59  playlist=Evening path=/sdcard/Evening
 * </pre>
 *
 * <ul>
 * <li>Blank lines and lines whose first non-blank character is # are ignored.</li>
 * <li>days is a day name (Sun or Sunday up to Sat or Saturday, in English, any case), a comma
 * list of them without spaces, or * or daily for every day.</li>
 * <li>start and end are 24-hour HH:mm or HH:mm:ss times. Both are inclusive to the second, so an
 * end of 23:59:59 reaches midnight, and end may not be before start; an event crossing midnight
 * is written as two lines.</li>
 * <li>The optional playlist=name and path=folder follow in either order, each at most once. A
 * value runs to the next " playlist=" or " path=" or to the end of the line, so it may contain
 * spaces; it may not be empty. An omitted option is stored as null.</li>
 * </ul>
 *
 * Any other line makes parse throw, so one bad line rejects the whole file.
 */
public class ScheduleParser
{
    public ScheduleParser ()
    {
    }

    /**
     * Returns the entries in file order; an empty file gives an empty list. The stream is read
     * but not closed.
     */
    public ArrayList<ScheduleEntry> parse (InputStream in) throws Exception
    {
        ArrayList<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
        BufferedReader reader = new BufferedReader (new InputStreamReader (in, StandardCharsets.UTF_8));
        String line;
        // Every physical line is counted, blank and comment lines too, so a message names the line
        // as it appears in the file.
        int lineNumber = 0;

        while ((line = reader.readLine ()) != null)
        {
            lineNumber++;
            // A byte order mark left by some editors is not part of the first line.
            if (lineNumber == 1 && line.startsWith ("\uFEFF"))
                line = line.substring (1);
            // Trimming removes leading spaces, so the split in parseLine never yields an empty
            // first field.
            line = line.trim ();
            if (line.isEmpty () || line.startsWith ("#"))
                continue;

            try {
                entries.add (parseLine (line));
            } catch (Exception ex) {
                throw new ParseException ("Line " + lineNumber + ": " + ex.getMessage (), lineNumber);
            }
        }

        return (entries);
    }

    private static ScheduleEntry parseLine (String line) throws ParseException
    {
        // The limit of 4 keeps everything after the end time together as the options, spaces
        // included. "Sat 09:00 17:00:30 path=/sdcard/Weekend Videos" gives four fields, the last
        // being "path=/sdcard/Weekend Videos".
        String[] fields = line.split ("\\s+", 4);
        if (fields.length < 3)
            throw new ParseException ("expected days, start and end", 0);

        int[] days = parseDays (fields[0]);
        long start = parseTime (fields[1]);
        long end = parseTime (fields[2]);
        // An end equal to start is accepted.
        if (end < start)
            throw new ParseException ("end is before start", 0);

        String playlist = null, path = null;
        if (fields.length == 4)
        {
            // Splits only where whitespace is followed by a known key, so values keep their spaces.
            for (String option : fields[3].split ("\\s+(?=(?i:playlist|path)=)"))
            {
                // "playlist=Evening path=/sdcard/Evening" splits into "playlist=Evening" and
                // "path=/sdcard/Evening", and keys match in any case.
                int eq = option.indexOf ('=');
                String key = eq > 0 ? option.substring (0, eq) : option;
                String value = option.substring (eq + 1).trim ();
                // eq <= 0 catches both a missing "=" and an empty key such as "=x".
                if (eq <= 0 || value.isEmpty ())
                    throw new ParseException ("expected key=value: " + option, 0);
                // A repeated option falls through to the last branch. Text such as " size=2" after
                // a value is not split off and stays part of that value, so an unknown key is
                // caught only when it begins the options.
                if (key.equalsIgnoreCase ("playlist") && playlist == null)
                    playlist = value;
                else if (key.equalsIgnoreCase ("path") && path == null)
                    path = value;
                else
                    throw new ParseException ("unknown or repeated option: " + key, 0);
            }
        }

        return (new ScheduleEntry (days, start, end, playlist, path));
    }

    /**
     * DateFormatSymbols arrays are indexed by Calendar.DAY_OF_WEEK, so a match's index is the day
     * value. A day named twice is kept once.
     */
    private static int[] parseDays (String text) throws ParseException
    {
        if (text.equals ("*") || text.equalsIgnoreCase ("daily"))
            return (new int[] {1, 2, 3, 4, 5, 6, 7});

        // Locale.US fixes the English names whatever the device's language is.
        DateFormatSymbols symbols = DateFormatSymbols.getInstance (Locale.US);
        String[] longNames = symbols.getWeekdays ();
        String[] shortNames = symbols.getShortWeekdays ();
        // Index 0 is unused, so seen is indexed by the day value directly.
        boolean[] seen = new boolean[8];
        int count = 0;

        // A limit of -1 keeps empty pieces, so a trailing or doubled comma gives a name that
        // matches no day and throws.
        for (String name : text.split (",", -1))
        {
            int day = 1;
            // Each name is tried against both forms for days 1 to 7 in turn. "wed" matches the
            // short name at index 4, so day is 4.
            while (day <= 7 && !name.equalsIgnoreCase (longNames[day]) && !name.equalsIgnoreCase (shortNames[day]))
                day++;
            if (day > 7)
                throw new ParseException ("unknown day: " + name, 0);
            if (!seen[day])
                count++;
            seen[day] = true;
        }

        // Days come out in ascending order however they were written: "Fri,Mon,Fri" gives {2, 6}.
        int[] days = new int[count];
        for (int day = 1, i = 0; day <= 7; day++)
            if (seen[day])
                days[i++] = day;
        return (days);
    }

    /**
     * HH:mm or HH:mm:ss, hours 0 to 23, to milliseconds since midnight.
     */
    private static long parseTime (String text) throws ParseException
    {
        // The pattern allows a one-digit hour but needs two-digit minutes and seconds, so "8:05"
        // passes and "8:5" does not.
        if (!text.matches ("\\d{1,2}:\\d{2}(:\\d{2})?"))
            throw new ParseException ("expected HH:mm[:ss]: " + text, 0);

        String[] parts = text.split (":");
        int hours = Integer.parseInt (parts[0]);
        int minutes = Integer.parseInt (parts[1]);
        int seconds = parts.length == 3 ? Integer.parseInt (parts[2]) : 0;
        if (hours > 23 || minutes > 59 || seconds > 59)
            throw new ParseException ("time out of range: " + text, 0);

        // "17:00:30" gives ((17*60 + 0)*60 + 30)*1000 = 61230000, and 23:59:59 gives 86399000.
        return (((hours * 60L + minutes) * 60 + seconds) * 1000);
    }
}
