/*
 * A one-method callback that hands the finished view back to whoever started the load.
 */
package listeners;

import com.galmelin.premiervideokiosk.DrawOnImageView;

/**
 * Told when a BitmapLoadTask has finished with its view, whether or not the image loaded.
 */
public interface BitmapLoadListener {

    void onBitmapLoaded(DrawOnImageView imageView);
}
