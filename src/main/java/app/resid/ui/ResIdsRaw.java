package app.resid.ui;

public final class ResIdsRaw {

    /**
     * A compile-time constant, so callers inline it and must be recompiled if it changes.
     * res/values/public.xml pins this id to res/raw/notification_icon.png.
     */
    public static final int notificationIcon = 2131689472;
}
