/*
 * Builds the event table from parsed entries inside one transaction, so an insert that fails
 * leaves no rows and its exception reaches the caller. The instance only wraps the database, and
 * callers run their own queries on what getDatabase returns.
 */
package schedule;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * In-memory SQLite copy of a parsed schedule, queried by ScheduleManager. Table event has one row
 * per entry and day: day (1 = Sunday to 7 = Saturday), start and end (inclusive milliseconds
 * since midnight), playlist and path (either may be null).
 */
public class ScheduleDatabase
{
    private final SQLiteDatabase database;

    private ScheduleDatabase (SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * An entry covering several days is stored once for each day. Values are bound, never
     * concatenated into SQL.
     */
    public static ScheduleDatabase fromEntries (ArrayList<ScheduleEntry> entries)
    {
        SQLiteDatabase db = SQLiteDatabase.create (null);
        db.execSQL ("CREATE TABLE event (day INTEGER NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, playlist TEXT, path TEXT);");

        db.beginTransaction ();
        try {
            for (ScheduleEntry entry : entries)
            {
                // An entry for Mon,Wed gives two rows with the same start, end, playlist and path,
                // one with day 2 and one with day 4.
                for (int day : entry.days)
                {
                    ContentValues values = new ContentValues ();
                    values.put ("day", day);
                    values.put ("start", entry.start);
                    values.put ("end", entry.end);
                    values.put ("playlist", entry.playlist);
                    // A null playlist or path is stored as SQL NULL, which both columns allow.
                    values.put ("path", entry.path);
                    db.insertOrThrow ("event", null, values);
                }
            }
            db.setTransactionSuccessful ();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; otherwise it
            // rolls back every insert.
            db.endTransaction ();
        }

        return (new ScheduleDatabase (db));
    }

    public SQLiteDatabase getDatabase ()
    {
        return (database);
    }
}
