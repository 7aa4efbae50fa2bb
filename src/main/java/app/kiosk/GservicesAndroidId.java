/*
 * Reads the Google services Android ID from a content provider and returns it as an uppercase
 * hexadecimal string, or the notFound text on any failure.
 */
package app.kiosk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class GservicesAndroidId{

    private static final Uri gservicesUri = Uri.parse("content://com.google.android.gsf.gservices");
    private static String notFound = "Not found";

    public static String getAndroidId(Context context) {
        // attempts to get gservices android ID
        // if it fails, will return the "not found" string
        try {
            // "android_id" is passed as a selection argument, and the value is read from the
            // second column of the first row.
            Cursor cursor = context.getContentResolver().query(gservicesUri, null, null, new String[] { "android_id" }, null);

            if (cursor == null) {
                return notFound;
            } else if (!cursor.moveToFirst() || (cursor.getColumnCount() < 2)) {
                cursor.close();
                return notFound;
            } else {
                String stringAndroidId = cursor.getString(1);
                cursor.close();
                // The value is parsed as a decimal long and re-encoded as hex, so "255" becomes
                // "FF". A non-numeric value throws and returns notFound.
                stringAndroidId = Long.toHexString(Long.parseLong(stringAndroidId));
                stringAndroidId = stringAndroidId.toUpperCase();
                stringAndroidId = stringAndroidId.trim();
                return stringAndroidId;
            }
        }catch (Exception e){
            return notFound;
        }
    }
}
