/*
 * Abstract layer between SystemUiHelper and the two concrete helpers; its constructor only
 * forwards the activity, view and flags.
 */
package app.kiosk;

import android.app.Activity;
import android.view.View;

public abstract class BaseSystemUiHelper extends SystemUiHelper {
    private boolean enabled = true;

    protected BaseSystemUiHelper(Activity activity, View view,
                                 int visibilityFlags) {
        super(activity, view, visibilityFlags);
    }
}
