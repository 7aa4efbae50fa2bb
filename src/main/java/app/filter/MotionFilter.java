package app.filter;

import android.graphics.Color;

public class MotionFilter implements FrameFilter {

    /**
     * These fields are static, so every instance shares one reference frame.
     */
    private static int[] previousFrame;
    private static int frameWidth;
    private static int frameHeight;

    //Reference frame subclass has access to previous frame and dimensions
    protected static boolean markChanged(int[] currentFrame, int width, int height) {
        // Until a reference exists, no change is reported.
        int[] refFrame = previousFrame;
        if (refFrame == null) {
            return false;
        }
        //We want both frames to be the same size. If not, it is automatically counted as changed
        if (currentFrame.length != refFrame.length) {
            return true;
        }
        if ((frameWidth != width) || (frameHeight != height)) {
            return true;
        }
        //actual comparing of frame pixels to reference frame pixels
        int prevLum,lum;
        int countDifferent = 0;
        int sliderBar = 50; //50
        int threshold = 10000; //10000
        int idx = 0;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++, idx++) {
                int rgb = currentFrame[idx];
                // Only the low byte of each pixel is compared.
                lum = rgb & 0xff;
                prevLum = refFrame[idx] & 0xff;
                if(lum < 0){lum = 0;};
                if(lum > 255){lum = 255;};
                if(prevLum < 0){prevLum = 0;};
                if(prevLum > 255){prevLum = 255;};
                if (Math.abs(lum - prevLum) >= sliderBar){
                    countDifferent++;
                    // This mutates the caller's array. detectMotion keeps a clone taken before
                    // marking, so red pixels never enter the reference.
                    currentFrame[idx] = Color.RED; // mark pixel as red
                }
            }
        }
        if (countDifferent <= 0) { countDifferent = 1; }
        // Motion needs more than 10000 pixels that differ by 50 or more. At 640x480 (307200
        // pixels), that is about 3.3 percent.
        return (countDifferent > threshold);
    } //end markChanged()

    @Override
    public boolean detectMotion(int[] currentFrame, int width, int height) {
        int [] clone = currentFrame.clone();
        // The first frame only seeds the reference and reports no motion.
        if (previousFrame == null) { //allows for a setup to grab the previous frame
            previousFrame = clone;
            frameWidth = width;
            frameHeight = height;
            return false;
        }
        boolean changed = markChanged(currentFrame,  width,  height);
        // The reference advances on every call, so frames are compared to their immediate
        // predecessor.
        previousFrame = clone;
        frameWidth = width;
        frameHeight = height;
        return changed;
    }
}
