/*
 * Converts a luma plane followed by interleaved Cr and Cb bytes into opaque ARGB ints, one per
 * pixel, using fixed-point integer arithmetic.
 */
package app.yuv;

public abstract class YuvConverter {

    public static int[] yuvToRgb(byte[] frameData, int width, int height) {
        int[] rgb = new int[width * height];
        int Y, Cb = 0, Cr = 0, i = 0;
        int pr = width * height;

        for (int y = 0; y < height; y++) {
            // Each pair of rows shares one chroma row that is width bytes long; for a 4x4 frame,
            // rows 0 and 1 start reading at index 16 and rows 2 and 3 at index 20.
            int uvp = pr + (y >> 1) * width;

            for (int x = 0; x < width; x++) {
                Y = frameData[i] & 0xff;

                Y -= 16;
                if (Y < 0) Y = 0;

                if ((x & 1) == 0) {
                    Cr = (frameData[uvp++] & 0xff) - 128;
                    Cb = (frameData[uvp++] & 0xff) - 128;
                }


                int R = 1634 * Cr;
                int G = 833 * Cr + 400 * Cb;
                int B = 2066 * Cb;

                R = Y * 1192 + R;
                G = Y * 1192 - G;
                B = Y * 1192 + B;

                // Clamping to 18 bits lets the shifts below take bits 10 to 17 of each channel as
                // its 8-bit value.
                R = R < 0 ? 0 : ((R > 262143) ? 262143 : R);
                G = G < 0 ? 0 : ((G > 262143) ? 262143 : G);
                B = B < 0 ? 0 : ((B > 262143) ? 262143 : B);

                rgb[i++] = 0xff000000 | ((R << 6) & 0xff0000) | ((G >> 2) & 0xff00) | ((B >> 10) & 0xff);
            }
        }
        return rgb;
    }

}
