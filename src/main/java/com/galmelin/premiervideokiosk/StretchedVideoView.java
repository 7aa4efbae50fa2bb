/*
 * A platform VideoView that, when the stretched flag is set, replaces its measured size with the
 * values of the incoming measure specs. After a layout change it also sizes its surface from the
 * layout. It records the last path passed to setVideoPath so that callers can read it back.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.VideoView;

public class StretchedVideoView extends VideoView {

    private String videoPath;

    boolean stretched = false;

    public StretchedVideoView(Context context,
                              AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a changed layout resizes the surface, so repeated layouts at the same size do no
        // extra work.
        if (stretched && changed) {
            SurfaceHolder holder = getHolder();
            if (holder != null) {
                holder.setSizeFromLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (stretched) {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        videoPath = path;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Takes effect on the next measure and layout, because no relayout is requested here.
     */
    public void setStretched(boolean stretched) {
        this.stretched = stretched;
    }
}
