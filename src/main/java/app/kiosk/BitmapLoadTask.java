package app.kiosk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galmelin.premiervideokiosk.DrawOnImageView;

import listeners.BitmapLoadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes an image file off the UI thread, downsampled to fit maxWidth × maxHeight, and places it
 * in the view when done.
 */
public class BitmapLoadTask extends AsyncTask<Object, Void, Bitmap> {

    private BitmapLoadListener callback;
    private DrawOnImageView imageView;
    private String path;
    private int maxWidth;
    private int maxHeight;
    private boolean useExifOrientation = true;
    private boolean autoResize = true;
    private boolean ditherJpg = true;
    private int maxMegapixels = 16;
    private boolean skipScaling = false;

    public BitmapLoadTask(DrawOnImageView imageView, String path, int maxWidth, int maxHeight, BitmapLoadListener callback) {
        this.callback = callback;
        this.imageView = imageView;
        this.path = path;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.autoResize = imageView.getAutoResize();
        this.ditherJpg = imageView.getDitherJpg();
        this.maxMegapixels = imageView.getMaxMegapixels();
        this.useExifOrientation = imageView.getUseExifOrientation();
    }

    /**
     * A case-insensitive check against a wider list than ImageFilter, including gif, bmp and webp.
     * A dot at index 0 is not an extension.
     */
    public static boolean isImageFile(String path) {
        if (path != null) {
            int idx = path.lastIndexOf('.');
            String ext = (idx > 0) ? path.substring(idx+1) : "";
            if (ext.equalsIgnoreCase("jpg") ||
                    ext.equalsIgnoreCase("jpeg") ||
                    ext.equalsIgnoreCase("gif") ||
                    ext.equalsIgnoreCase("png") ||
                    ext.equalsIgnoreCase("bmp") ||
                    ext.equalsIgnoreCase("webp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * On success src is recycled and must not be used again. Returns null on out-of-memory,
     * leaving src intact. UNDEFINED and unknown values return src unchanged.
     */
    public static Bitmap applyExifOrientation(Bitmap src, int exifOrientation) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                // No rotation, just take used bitmap
                return src;
            case ExifInterface.ORIENTATION_ROTATE_90:
                // Rotate right
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Flip top to bottom
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Rotate right and flip left to right
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // Rotate 180 degrees
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Flip left to right
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Rotate left and flip left to right
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Rotate left
                matrix.setRotate(-90);
                break;
            default:
                // GIF or PNG can't apply orientation, just take the bitmap as is
                return src;
        }
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
            return result;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Create resized bitmap from this path
        File f = new File(path);
        Bitmap bitmap = null;
        try {
            if (f.exists()) {

                // First just get bounds
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // Now compute the sample size
                float sampleSize = 1.0f;
                if (!skipScaling && autoResize && (options.outWidth > maxWidth || options.outHeight > maxHeight)) {
                    float widthSamples = (float)options.outWidth / (float)maxWidth;
                    float heightSamples = (float)options.outHeight / (float)maxHeight;
                    // The larger ratio wins so that both sides fit, e.g. 4000×3000 into 1920×1080
                    // gives 2.08 and 2.78, so 2.78.
                    sampleSize = widthSamples < heightSamples ? heightSamples : widthSamples;
                }
                // Use sample size
                options.inJustDecodeBounds = false;
                // The cast truncates, so 2.78 becomes 2.
                options.inSampleSize = (int)sampleSize;
                // Scale down further if the image is too big, to save RAM
                if (!skipScaling && ((options.outHeight * options.outWidth) / 1000000) > maxMegapixels) options.inSampleSize++;
                // This may be bad but it results in the large alpha buffer being allocated for every bitmap, even
                // though most of the time the alpha data is not used in the graphic.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Dither jpg images when enabled
                if ((path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("jpeg")) &&
                    !skipScaling &&
                    ditherJpg) {
                    options.inDither = true;
                }
                // Load the bitmap
                FileInputStream fis = new FileInputStream(f);
                Bitmap decoded;
                try {
                    // Reuses the bounds-pass options with inJustDecodeBounds off, so this pass
                    // allocates the bitmap.
                    decoded = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                } catch (IOException e) {
                    e.printStackTrace();
                    decoded = null;
                }
                finally {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Kept when reading the orientation fails.
                bitmap = decoded;
                if (decoded != null) {
                    // Apply exif orientation correction - gif and png can not store exif data,
                    // and don't indicate orientation adjustment is required!
                    if (useExifOrientation) {
                        ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        return applyExifOrientation(decoded, exifOrientation);
                    }
                }
            }
        } catch (Exception e) {

        }
        // A missing file or an exception before the decode gives null.
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null && imageView != null) {

            Drawable drawable = imageView.getDrawable();
            // Assumes the view's drawable is a BitmapDrawable. Any other type throws
            // ClassCastException here.
            Bitmap currentBitmap = drawable != null ? ((BitmapDrawable) drawable).getBitmap() : null;

            // Place the loaded bitmap
            imageView.clearAnimation();
            // The new bitmap is set before the old one is recycled, so the view never draws a
            // recycled bitmap.
            imageView.setImageBitmap(result);

            // If we had one, release the resources for that bitmap
            if (currentBitmap != null) {
                // Remove the drawable
                drawable.setCallback(null);
                // Remove the current bitmap
                currentBitmap.recycle();
                // Maybe do a garbage collection to free the memory now
                System.gc();
            }
        }

        // The listener is notified even when loading failed and result is null.
        this.callback.onBitmapLoaded(this.imageView);
    }
}
