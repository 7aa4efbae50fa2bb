/*
 * Makes a view visible and opaque when an animation starts and hidden and transparent when it
 * ends, each only if its flag is set; both flags default to false.
 */
package app.kiosk;

import android.view.View;
import android.view.animation.Animation;

public class VisibilityAnimationListener implements Animation.AnimationListener
{

    private boolean showOnStart;
    private boolean hideOnEnd;
    /**
     * Must be set before an animation runs whenever either flag is true.
     */
    private View target;

    public void onAnimationStart(Animation animation)
    {
        if (showOnStart)
        {
            target.setAlpha(1f);
            target.setVisibility(View.VISIBLE);
        }
    }

    public void onAnimationEnd(Animation animation) {
        if (hideOnEnd) {
            target.setAlpha(0f);
            target.setVisibility(View.GONE);
        }
    }

    public void onAnimationRepeat(Animation animation) {

    }

    void setHideOnEnd(boolean hideOnEnd) {
        this.hideOnEnd = hideOnEnd;
    }

    void setShowOnStart(boolean showOnStart) {
        this.showOnStart = showOnStart;
    }

    public void setTarget(View target) {
        this.target = target;
    }
}
