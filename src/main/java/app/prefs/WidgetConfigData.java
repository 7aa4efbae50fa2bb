/*
 * Holds one widget's parsed settings as fixed values. The constructor is package-private, so only
 * code in this package, such as WidgetXmlParser, can build one. The parser passes the type already
 * lower-cased, and the getters return the values unchanged.
 */
package app.prefs;

/**
 * One widget of an area's XML list, as WidgetXmlParser reads it from its settings file.
 */
public class WidgetConfigData {
    private final String type;
    private final int sortOrder;
    private final float timeout;
    private final String overlayUrlApp;
    private final String interactionKey;
    private final String info;

    WidgetConfigData(String type, int sortOrder, float timeout, String overlayUrlApp, String interactionKey, String info) {
        this.type = type;
        this.sortOrder = sortOrder;
        this.timeout = timeout;
        this.overlayUrlApp = overlayUrlApp;
        this.interactionKey = interactionKey;
        this.info = info;
    }

    /** dateandtime, imagefolder, rss, url, or another name. */
    public String getType() { return type; }

    /**
     * Zero when the settings file gives no sortorder.
     */
    public int getSortOrder() { return sortOrder; }

    /** Seconds the widget shows before the next one of its area; -1 when not given. */
    public float getTimeout() { return timeout; }

    /**
     * Null when the settings file has no overlayurlapp element; getInteractionKey behaves the same
     * way for interactionkey.
     */
    public String getOverlayUrlApp() { return overlayUrlApp; }

    public String getInteractionKey() { return interactionKey; }

    /** The path of the widget's settings file, which its provider fragment reads too. */
    public String getInfo() { return info; }
}
