/*
 * Points the sync notification's icon at the raw notification_icon resource, as res.IntegerIds
 * does.
 */
package resources;

import com.galmelin.premiervideokiosk.R;

/** The sync services' notification icon, that of app.resid.ui.ResIdsRaw. */
public final class ImageResources {
    public static final int notificationIcon = R.raw.notification_icon;
}
