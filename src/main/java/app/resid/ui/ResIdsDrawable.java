package app.resid.ui;

public final class ResIdsDrawable {
    /**
     * Compile-time constants, so callers inline them and must be recompiled if they change.
     */
    public static final int resourceOne = 2131230908;
    public static final int resourceTwo = 2131230911;
}
