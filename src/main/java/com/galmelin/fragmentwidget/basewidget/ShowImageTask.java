/*
 * Decodes an image file off the UI thread, subsampled against an ImageView's size, then sets it
 * and shows a companion view, or hides that view when decoding fails. Both views are held weakly,
 * and the size is fixed at construction.
 */
package com.galmelin.fragmentwidget.basewidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

// Make a new AsyncTask
public class ShowImageTask extends AsyncTask<Object,Void,Bitmap> {
  WeakReference<ImageView> mImageViewWR;
  WeakReference<View> mViewToHideWR;
  int mViewWidth;
  int mViewHeight;
  File mFile;
  String mPath;
  public ShowImageTask(ImageView imageView, View viewToHide, File imageFile)
  {
    mImageViewWR = new WeakReference<>(imageView);
    mViewToHideWR = new WeakReference<>(viewToHide);
    mFile = imageFile;
    mPath = imageFile.getAbsolutePath();
    mViewWidth = imageView.getWidth();
    mViewHeight = imageView.getHeight();
  }
  @Override
  protected Bitmap doInBackground(Object... args) {
    Bitmap bm = null;
    if(mFile.exists() && mFile.canRead()) {
      try {
        // Decode bounds to find the scale
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
        // Image-to-view ratios; a view with width or height 0 makes them infinite.
        double widthScale = (double)options.outWidth / (double) mViewWidth;
        double heightScale = (double)options.outHeight / (double) mViewHeight;
        // Decode with the scale
        options.inJustDecodeBounds = false;
        // Example: a 4000x3000 image in a 500x500 view gives scales 8 and 6; sqrt(6)-1 is about
        // 1.45, truncated to 1, so no subsampling. The max with 0 keeps an image smaller than the
        // view from giving a negative size.
        options.inSampleSize = Math.max(0,(int)(Math.sqrt(Math.min(widthScale,heightScale))-1));
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bm = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
      }
      catch (Exception e)
      {
        bm = null;
      }
    }
    return bm;
  }
  @Override
  protected void onPostExecute(Bitmap bm) {
    ImageView imageView = mImageViewWR.get();
    View viewToHide = mViewToHideWR.get();
    if(imageView==null) return;
    if(bm!=null) {
      imageView.setImageBitmap(bm);
      if(viewToHide!=null)
        viewToHide.setVisibility(View.VISIBLE);
    }
    else {
      if(viewToHide!=null)
        viewToHide.setVisibility(View.GONE);
    }
  }
}
