/*
 * Displays an image, and when drawHotspots is true and a hotspot list is set, paints each
 * hotspot's rectangle over it in translucent green with a label. Each rectangle comes from the
 * hotspot scaled to the canvas width and height, so the overlay follows the view's drawn size. The
 * other fields (auto-resize, dithering, megapixel limit, display time, EXIF orientation and name)
 * are only stored here; all but name can be read back through getters.
 */
package com.galmelin.premiervideokiosk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.hotspot.Hotspot;

import java.net.URI;
import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DrawOnImageView extends androidx.appcompat.widget.AppCompatImageView {
    private ArrayList<Hotspot> hotSpots = null;
    private Boolean drawHotspots = false;
    private String name = "Not Set";
    private Boolean autoResize = true, ditherJpg = true;
    private int maxMegapixels = 16;
    private int displayTime = -1;
    private Boolean useExifOrientation = true;

    public DrawOnImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawOnImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas theCanvas) {
        // The image is drawn first, so the hotspots show on top of it.
        super.onDraw(theCanvas);
        // Both conditions must hold, so turning the flag on without a list adds nothing.
        if (drawHotspots && hotSpots != null) {
            // The full canvas size is what hotspot bounds are scaled against.
            float bottom = theCanvas.getHeight();
            float right  = theCanvas.getWidth();

            // Fill Color
            int fillColor = Color.argb(60, 0, 255, 0);
            // Labels are opaque green, while the fill uses alpha 60 of 255, about 24% opacity, so
            // the image stays visible under each rectangle.
            int labelColor = Color.GREEN;
            Paint paint = new Paint();

            paint.setTextAlign(Align.LEFT);
            paint.setStyle(Style.FILL_AND_STROKE);
            paint.setStrokeWidth(1);
            // Each hotspot below sets the text size to 45 before its label is drawn.
            paint.setTextSize(14);

            for (Hotspot hotSpot : hotSpots) {
                // scaleBounds takes the canvas width first, then the height.
                RectF fRectangle = new RectF(hotSpot.scaleBounds(right, bottom));

                paint.setColor(fillColor);
                // The fill is drawn before the label so the text stays on top of it.
                theCanvas.drawRect(fRectangle, paint);
                paint.setColor(labelColor);
                paint.setTextSize(45.0f);

                URI uri = hotSpot.getUrl();
                String component = hotSpot.getComponent();
                String boundCommand = hotSpot.getCommand();
                String widgetArea = hotSpot.getWidgetArea();

                // One label is chosen by priority: widget area, then command, then URL, then
                // component. A hotspot with none of these gets only its rectangle. Example: area
                // "b" is drawn as "Area B".
                if (widgetArea != null) {
                    // The text baseline sits 4 pixels in from the rectangle's left and bottom
                    // edges, which puts the label inside its lower-left corner.
                    theCanvas.drawText(
                            "Area " + widgetArea.toUpperCase(),
                            fRectangle.left + 4,
                            fRectangle.bottom - 4,
                            paint
                    );
                } else
                if (boundCommand != null) {
                    theCanvas.drawText(
                            boundCommand,
                            fRectangle.left + 4,
                            fRectangle.bottom - 4,
                            paint
                    );
                } else
                if (uri != null) {
                    theCanvas.drawText(
                            uri.toString(),
                            fRectangle.left + 4,
                            fRectangle.bottom - 4,
                            paint
                    );
                } else
                if (component != null) {
                    theCanvas.drawText(
                            component,
                            fRectangle.left + 4,
                            fRectangle.bottom - 4,
                            paint
                    );
                }
            }
        }
    }

    public Boolean getAutoResize() {
        return autoResize;
    }

    public int getDisplayTime() {
        return displayTime;
    }

    public Boolean getDitherJpg() {
        return ditherJpg;
    }

    public Boolean getDrawHotspots() {
        return drawHotspots;
    }

    public ArrayList<Hotspot> getHotSpots() {
        return hotSpots;
    }

    public int getMaxMegapixels() {
        return maxMegapixels;
    }

    public Boolean getUseExifOrientation() {
        return useExifOrientation;
    }

    @Override
    public boolean performClick() {
        // super.performClick runs the click listener and sends the accessibility event; this
        // override always reports the click as handled.
        super.performClick();
        return true;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    public void setDitherJpg(boolean ditherJpg) {
        this.ditherJpg = ditherJpg;
    }

    public void setDrawHotspots(Boolean drawHotspots) {
        // Nothing here calls invalidate, so the change shows on the view's next redraw.
        this.drawHotspots = drawHotspots;
    }

    public void setHotSpots(ArrayList<Hotspot> hotSpots) {
        // The list is kept by reference, so later changes to it appear on the next redraw.
        this.hotSpots = hotSpots;
    }

    public void setMaxMegapixels(int maxMegapixels) {
        this.maxMegapixels = maxMegapixels;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUseExifOrientation(boolean useExifOrientation) {
        this.useExifOrientation = useExifOrientation;
    }
}
