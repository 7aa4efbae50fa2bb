/*
 * Names the title, text and channel-name strings of the sync services' notification.
 */
package res;

import com.galmelin.premiervideokiosk.R;

/** The strings of the sync services' notification (see app.storage.CommonHandlers.createNotification). */
public final class StringIds {
    /**
     * The title reads the notificationStyleTitle string.
     */
    public static final int notificationTitle = R.string.notificationStyleTitle;
    public static final int notificationText = R.string.notificationText;
    public static final int notificationChannel = R.string.notificationChannelName;
}
