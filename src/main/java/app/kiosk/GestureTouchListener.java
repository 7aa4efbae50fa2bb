/*
 * Turns raw touch events on a view into swipe, single-tap and double-tap calls. onTouch hands each
 * event to a GestureDetector built once in the constructor. Its inner listener sorts flings by
 * their dominant axis and passes confirmed taps to the outer object's hook methods.
 */
package app.kiosk;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gesture listener surface; this consumes all touch events on a view.
 */
public class GestureTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public GestureTouchListener(Context ctx) {
        detector = new GestureDetector(ctx, new GestureListener());
    }

    public void onSwipeUp() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeDown() {
        throw null;
    }

    public void onSingleTap(MotionEvent e) {
        throw null;
    }
    
    public void onDoubleTapAction(MotionEvent e) {
        throw null;
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Returns what the detector reports, so a down event counts as handled because onDown
        // returns true.
        return detector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * The minimum travel in pixels along the dominant axis for a fling to count as a swipe.
         * The velocity limit below is in pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true lets the detector keep tracking the gesture, so fling and tap callbacks
         * can follow.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float fVelocityX, float fVelocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger displacement decides the direction. For example, diffX
                // = -150 and diffY = 40 with an X velocity of -800 passes both limits and calls
                // onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(fVelocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(fVelocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                // The fling is reported as handled even when it falls short of the limits; only an
                // exception leaves the result false.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
        
        /**
         * Fires only after the detector has ruled out a second tap, so a double tap does not also
         * trigger a single tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
        
        	GestureTouchListener.this.onSingleTap(event);
        	
        	return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent event) {
        
        	GestureTouchListener.this.onDoubleTapAction(event);
        	
        	return true;
        }
    }
}
