/*
 * Turns one widget settings file into a WidgetConfigData. A relative name is resolved in the
 * default widget folder, and the XML is pulled event by event. The text of each direct child of
 * the root is kept under its lower-cased tag name. Numbers are converted only at the end, and any
 * read, parse or number error ends in null.
 */
package app.prefs;

import com.galmelin.fragmentwidget.basewidget.ConfigureActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads one widget of an area's XML list (kWidgetBXMLSettings...): the name of a widget settings
 * file, a path or a name in the widget folder. Beside the settings its provider fragment reads,
 * the file's root holds the widget's own: type (required), sortorder, timeout (seconds),
 * overlayurlapp and interactionkey, e.g.
 *
 * <pre>
 * &lt;settings&gt;&lt;type&gt;url&lt;/type&gt;&lt;timeout&gt;20&lt;/timeout&gt;&lt;url&gt;http://example.com/&lt;/url&gt;&lt;/settings&gt;
 * </pre>
 */
public class WidgetXmlParser {

    /** The widget, or null when the file cannot be read or names no type. */
    public WidgetConfigData parse(String settingsFile) {
        File file = new File(settingsFile);
        // A relative name such as "clock.xml" resolves inside
        // ConfigureActivity.DEFAULT_WIDGET_FOLDER; an absolute path is used as given.
        if (!file.isAbsolute()) file = new File(ConfigureActivity.DEFAULT_WIDGET_FOLDER, settingsFile);
        String type = null, sortOrder = null, timeout = null, overlayUrlApp = null, interactionKey = null;
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, null);
            String text = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Clearing the text at every start tag means an empty element such as
                    // <timeout></timeout> yields null, rather than the text of the element before
                    // it.
                    text = null;
                } else if (event == XmlPullParser.TEXT) {
                    text = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2) {
                    switch (parser.getName().toLowerCase()) {
                        case "type": type = text; break;
                        case "sortorder": sortOrder = text; break;
                        case "timeout": timeout = text; break;
                        case "overlayurlapp": overlayUrlApp = text; break;
                        case "interactionkey": interactionKey = text; break;
                    }
                }
            }
            // Example: timeout "20" with no sortorder gives sortOrder 0 and timeout 20.0. Text
            // that is not a number throws and lands in the catch below.
            return type == null || type.isEmpty() ? null : new WidgetConfigData(type.toLowerCase(),
                    sortOrder == null ? 0 : Integer.parseInt(sortOrder), timeout == null ? -1 : Float.parseFloat(timeout),
                    overlayUrlApp, interactionKey, file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
