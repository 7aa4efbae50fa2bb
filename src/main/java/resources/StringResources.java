/*
 * Names the strings of the sync services' notification, including its channel name.
 */
package resources;

import com.galmelin.premiervideokiosk.R;

/** The strings of the sync services' notification, those of app.resid.ui.ResIdsString. */
public final class StringResources {
    public static final int notificationTitle = R.string.notificationStyleTitle;
    /**
     * The body and the headline read different strings, notificationStyleText and
     * notificationText. res.StringIds calls the second one notificationText.
     */
    public static final int notificationBody = R.string.notificationStyleText;
    public static final int notificationHeadline = R.string.notificationText;
    public static final int channelName = R.string.notificationChannelName;
}
