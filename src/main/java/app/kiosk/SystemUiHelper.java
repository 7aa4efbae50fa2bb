/*
 * Base of the system-bar helpers: create picks the KitKat implementation on API 19 and later and
 * the legacy one otherwise, and subclasses report visibility changes through the protected
 * listener field.
 */
package app.kiosk;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class SystemUiHelper {
    public interface VisibilityListener {
        public abstract void onVisibilityChanged(boolean pVisible);
    }

    /**
     * Shared no-op default, so subclasses can call listener without a null check.
     */
    private static VisibilityListener noOpListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean pVisible) {
        }
    };
    protected Activity activity;
    protected VisibilityListener listener = noOpListener;
    protected View view;
    protected int visibilityFlags;

    protected SystemUiHelper(Activity activity, View view, int visibilityFlags) {
        this.activity = activity;
        this.view = view;
        this.visibilityFlags = visibilityFlags;
    }

    public static SystemUiHelper create(Activity activity, View view,
                                        int visibilityFlags) {
        // KITKAT is API level 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return (new KitKatSystemUiHelper(activity, view, visibilityFlags));
        } else {
            return (new LegacySystemUiHelper(activity, view, visibilityFlags));
        }
    }

    public abstract void hide();

    public abstract void registerListener();

    public abstract void show();

    public void setListener(VisibilityListener pListener) {
        // Passing null restores the no-op listener.
        listener = pListener == null ? noOpListener : pListener;
    }
}
