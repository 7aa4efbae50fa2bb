package app.resid.ui;

public final class ResIdsString {
    /**
     * Compile-time constants, so callers inline them and must be recompiled if they change.
     */
    public static final int resourceOne = 2131886886;
    public static final int resourceTwo = 2131886915;
    public static final int resourceThree = 2131886916;
    public static final int resourceFour = 2131886917;
}
