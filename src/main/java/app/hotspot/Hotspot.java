/*
 * Holds one clickable region of an image map together with the action data attached to it, filled
 * by setters and read by getters. Bounds may be stored either as fractions of the image or as
 * absolute coordinates. scaleBounds turns fractional edges into pixel coordinates for a given
 * image size, working on a copy and leaving the stored rectangle unchanged.
 */
package app.hotspot;

import android.graphics.RectF;

import java.net.URI;

/**
 * Model class for part of an image map.
 */
public class Hotspot {
    private RectF bounds;
    private URI url = null;
    private String component = null;
    private String command = null;
    private int depth = 1;
    private String interactionKey = null;
    private int keyCode = 0;
    private String widgetArea = null;
    private String password = null;
    private boolean pinned = false;

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    public URI getUrl() {
        return this.url;
    }

    /**
     * Fractional sizes are truncated toward zero before scaling, so a width of 199.9 scales as
     * 199.
     */
    public RectF scaleBounds(float width, float height) {
        return scaleBounds((int) width, (int) height);
    }
    public RectF scaleBounds(int width, int height) {
        RectF scaledBounds = new RectF(this.bounds);
        // The four edges are summed to guess whether they are fractions: fractional edges each lie
        // between 0 and 1, so a rectangle such as (0, 0, 1, 1) sums to 2, well below 4.
        float sum = scaledBounds.left + scaledBounds.right + scaledBounds.bottom + scaledBounds.top;
        // If the sum reaches the threshold, assume the bounds are already scaled
        if (sum < 4) {
            // Inside this branch each edge is scaled on its own, and only if it is at most 1; for
            // left 0.1, top 0.2, right 0.5, bottom 0.6 on a 200 by 100 image the result is left
            // 20, top 20, right 100, bottom 60.
            if (scaledBounds.top <= 1) scaledBounds.top *= height;
            if (scaledBounds.bottom <= 1) scaledBounds.bottom *= height;
            if (scaledBounds.left <= 1) scaledBounds.left *= width;
            if (scaledBounds.right <= 1) scaledBounds.right *= width;
        }
        return scaledBounds;
    }

    @Override
    public String toString() {
        String urlString = (this.url != null) ? this.url.toString() : "(null)";
        String boundsString = (this.bounds != null) ? this.bounds.toString() : "(null)";
        // A missing URL or missing bounds print as "(null)" instead of failing.
        return keyCode + " = " + urlString + ": " + boundsString;
    }

    public String getComponent() {
        return this.component;
    }

    public String getCommand() {
        return this.command;
    }

    public int getDepth() {
        return this.depth;
    }

    public String getInteractionKey() {
        return this.interactionKey;
    }

    public int getKeyCode() {
        return this.keyCode;
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public String getWidgetArea() {
        return this.widgetArea;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setInteractionKey(String interactionKey) {
        this.interactionKey = interactionKey;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setWidgetArea(String widgetArea) {
        // Only the lowercased form of the given text is kept, so getWidgetArea returns it in lower
        // case.
        this.widgetArea = widgetArea.toLowerCase();
    }
}
