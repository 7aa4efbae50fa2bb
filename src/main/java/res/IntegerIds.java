/*
 * Points the sync notification's icon at the raw notification_icon resource.
 */
package res;

import com.galmelin.premiervideokiosk.R;

/** The sync services' notification icon. */
public final class IntegerIds {
    public static final int notificationIcon = R.raw.notification_icon;
}
