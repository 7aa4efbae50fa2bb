package app.resid.ui;

public final class ResIdsDrawable {
    /**
     * Compile-time constants, so callers inline them and must be recompiled if they change.
     * res/values/public.xml pins these ids to the drawables file_icon and folder_icon.
     */
    public static final int fileIcon = 2131230908;
    public static final int folderIcon = 2131230911;
}
