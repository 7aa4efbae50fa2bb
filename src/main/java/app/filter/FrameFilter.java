/*
 * Contract for reporting motion from one ARGB frame and its size.
 */
package app.filter;

public interface FrameFilter {       
   public boolean  detectMotion(int[] argb, int width, int height);
}
