/*
 * Paints a bitmap of one colour at an ImageView's size off the UI thread, then shows it, or hides
 * the view when no bitmap could be made. The view is held weakly, so a view collected before the
 * task finishes is skipped.
 */
package com.galmelin.fragmentwidget.basewidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

// Make a new AsyncTask
public class ShowBackgroundTask extends AsyncTask<Object,Void,Bitmap> {
    WeakReference<ImageView> mImageViewWR;
    int mViewWidth;
    int mViewHeight;
    int mColor;

    public ShowBackgroundTask(ImageView imageView, int color)
    {
        mImageViewWR = new WeakReference<>(imageView);
        mColor = color;
        // Read at construction: a view not yet laid out reports 0, and the bitmap then cannot be
        // made.
        mViewWidth = imageView.getWidth();
        mViewHeight = imageView.getHeight();
    }

    public static Bitmap getBackground(int color, int width, int height) {
        Bitmap bitmap = null;
        try {
            // ARGB_4444 takes two bytes per pixel; a zero size makes createBitmap throw, which
            // ends as null.
            bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);
        }
        catch(Exception e)
        {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(Object... args) {
        return getBackground(mColor,mViewWidth, mViewHeight);
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        ImageView imageView = mImageViewWR.get();
        if(imageView==null) return;
        if(bm!=null) {
            imageView.setImageBitmap(bm);
            imageView.setVisibility(View.VISIBLE);
        }
        else
            imageView.setVisibility(View.GONE);
    }
}
