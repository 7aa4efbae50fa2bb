/*
 * Passes straight through to Toast.makeText, so the caller must still call show() on the returned
 * toast.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the short messages the kiosk shows over whatever is on screen.
 */
public class Toaster {

    public static Toast makeText(Context context, String text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
