/*
 * Carries one parsed schedule line from ScheduleParser to ScheduleDatabase, which stores it once
 * for each listed day.
 */
package schedule;

/**
 * One line of a schedule file: the days it applies to and the inclusive time window on each of
 * them, with the playlist and display directory to use then. Either of those may be null.
 */
public class ScheduleEntry
{
    /**
     * Calendar.DAY_OF_WEEK values, 1 (Sunday) to 7 (Saturday), each listed once.
     */
    final int[] days;
    /**
     * Milliseconds since midnight; start is never after end.
     */
    final long start;
    final long end;
    /**
     * The values written after playlist= and path=, trimmed and never empty, or null when that
     * option was left out.
     */
    final String playlist;
    final String path;

    ScheduleEntry (int[] days, long start, long end, String playlist, String path)
    {
        this.days = days;
        this.start = start;
        this.end = end;
        this.playlist = playlist;
        this.path = path;
    }
}
