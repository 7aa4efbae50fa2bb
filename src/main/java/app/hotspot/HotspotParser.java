/*
 * Reads hotspot XML with a pull parser and builds one Hotspot per hotspot element. A hotspot start
 * tag creates the current Hotspot and its bounds rectangle, and each text event stores the latest
 * text. Each child end tag then copies that text into the current Hotspot, converting numbers and
 * URIs where needed, and the hotspot end tag appends the finished object to the result list. All
 * of this state lives in instance fields, and the list is created only once in the constructor, so
 * calling parse again on the same instance appends to and returns the same list.
 */
package app.hotspot;

import android.graphics.RectF;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse a hotspot XML file into a list of link hotspots.
 */
public class HotspotParser {
    private ArrayList<Hotspot> hotspots;
    private Hotspot current;
    /**
     * Shared with current: setBounds keeps this same rectangle, so the edge assignments below
     * change the hotspot's bounds directly.
     */
    private RectF currentBounds;
    private String text;
    /**
     * Becomes true once any pinned tag reads true and is not reset for each hotspot, so after
     * that, builtin components of later hotspots in this parser are no longer pinned
     * automatically.
     */
    private boolean pinnedSet = false;

    public HotspotParser() {
        hotspots = new ArrayList<Hotspot>();
    }

    /**
     * Any exception outside the per-field catches stops parsing and returns only the hotspots
     * completed so far. This includes a child tag outside a hotspot.
     */
    public ArrayList<Hotspot> parse(InputStream in) {
        XmlPullParserFactory parserFactory;
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();

            parser.setInput(in, null);
            int eventType = parser.getEventType();
            String name;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events; it is only read in the tag
                // branches.
                name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // ignore
                        break;
                    case XmlPullParser.START_TAG:
                        // An element with no text at all keeps this "".
                        text = "";
                        if (name.equalsIgnoreCase("hotspot")) {
                            current = new Hotspot();
                            currentBounds = new RectF();
                            current.setBounds(currentBounds);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (parser.isWhitespace()) {
                            // Whitespace-only text becomes "", so numeric fields fail to parse and
                            // keep their defaults.
                            text = "";
                        } else {
                            text = parser.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equalsIgnoreCase("hotspot")) {
                            // A hotspot is only kept once its end tag is reached, so one cut off
                            // by the end of the input is dropped.
                            hotspots.add(current);
                        } else if (name.equalsIgnoreCase("left")) {
                            // Before the first hotspot, currentBounds and current are null; for
                            // the edge, url, keycode and depth tags the resulting exception is
                            // swallowed by these per-field catches, while the other field tags end
                            // parsing.
                            try {
                                currentBounds.left = Float.parseFloat(text);
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("top")) {
                            try {
                                currentBounds.top = Float.parseFloat(text);
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("right")) {
                            try {
                                currentBounds.right = Float.parseFloat(text);
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("bottom")) {
                            try {
                                currentBounds.bottom = Float.parseFloat(text);
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("url")) {
                            try {
                                current.setUrl(new URI(text));
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("keycode")) {
                            try {
                                current.setKeyCode(Integer.parseInt(text));
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("app") || name.equalsIgnoreCase("activity")) {
                            // Assume builtin hotspots are pinned, unless pinning has already been set
                            if (text.startsWith("builtin")) {
                                if (!pinnedSet) {
                                    current.setPinned(true);
                                }
                            }
                            // The same field holds the text of either tag, so a hotspot with both
                            // app and activity keeps whichever end tag came last.
                            current.setComponent(text);
                        } else if (name.equalsIgnoreCase("command")) {
                            current.setCommand(text);
                        } else if (name.equalsIgnoreCase("depth")) {
                            try {
                                current.setDepth(Integer.parseInt(text));
                            } catch (Exception ex) {
                            }
                        } else if (name.equalsIgnoreCase("password")) {
                            // Passwords are stored lowercased, so a password tag containing AbC is
                            // kept as abc.
                            current.setPassword(text.toLowerCase());
                        } else if (name.equalsIgnoreCase("interactionkey")) {
                            current.setInteractionKey(text);
                        } else if (name.equalsIgnoreCase("widgetarea")) {
                            current.setWidgetArea(text);
                        } else if (name.equalsIgnoreCase("pinned")) {
                            // Only true changes anything; a false or empty pinned tag leaves
                            // pinned and pinnedSet as they were, so a builtin component stays
                            // pinned.
                            if (text.equalsIgnoreCase("true")) {
                                current.setPinned(true);
                                pinnedSet = true;
                            }
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception ex) {
            // The trace is printed and the partial list is returned instead of the error reaching
            // the caller.
            ex.printStackTrace();
        }

        return this.hotspots;
    }
}
