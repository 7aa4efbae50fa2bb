package app.resid.ui;

public final class ResIdsString {
    /**
     * Compile-time constants, so callers inline them and must be recompiled if they change.
     * res/values/public.xml pins these ids to the strings of the same names.
     */
    public static final int notificationChannelName = 2131886886;
    public static final int notificationStyleText = 2131886915;
    public static final int notificationStyleTitle = 2131886916;
    public static final int notificationText = 2131886917;
}
