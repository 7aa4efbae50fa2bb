package app.resid.ui;

public final class ResIdsRaw {

    /**
     * A compile-time constant, so callers inline it and must be recompiled if it changes.
     */
    public static final int resource = 2131689472;
}
