/*
 * Hides and restores the system bars on devices older than KitKat. It builds the same show and
 * hide flag sets as the KitKat helper, except that hiding never adds the immersive sticky flag.
 * After registerListener, each platform visibility change goes to the listener, and the show flags
 * are applied again whenever the bits in listenMask are cleared.
 */
package app.kiosk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi (Build.VERSION_CODES.HONEYCOMB)
public class LegacySystemUiHelper extends BaseSystemUiHelper
{
    private boolean visible = true;
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener()
    {
        public void onSystemUiVisibilityChange (final int visibility)
        {
            // A change counts as hidden while any bit of listenMask remains set, so visible is
            // reported only when every one of those bits is cleared.
            if ((visibility & listenMask) != 0)
            {
                listener.onVisibilityChanged (false);
                visible = false;
            }
            else
            {
                view.setSystemUiVisibility (showFlags);
                listener.onVisibilityChanged (true);
                visible = true;
            }
        }
    };
    private int showFlags = 0;
    private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int listenMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    protected LegacySystemUiHelper (Activity activity, View view, int visibilityFlags)
    {
        super(activity, view, visibilityFlags);
        // hide the status bar
        if ((this.visibilityFlags & 2) != 0)
        {
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // also hide the navigation bar
        if ((this.visibilityFlags & 6) != 0)
        {
            // Either bit 2 or bit 4 of the caller's flags enables this block; flags of 4 alone
            // skip the status-bar block and hide only the navigation bar.
            showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            listenMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    @Override
    public void hide()
    {
        view.setSystemUiVisibility (hideFlags);
    }

    @Override
    public void registerListener() {
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(showFlags);
    }
}
