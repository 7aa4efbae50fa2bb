/*
 * Reads a settings XML stream event by event with an XmlPullParser and fills an XMLSettings
 * through its setters. The root start tag creates the object, and each text event is held in the
 * text field. Each known end tag then stores that held text under the matching setting, so values
 * only land once the root has opened. Tag names match regardless of case and unknown tags are
 * ignored. Any exception ends the walk and returns whatever was gathered so far, which is null if
 * no root tag was read.
 */
package com.galmelin.fragmentwidget.basewidget.xmlsettings;

import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLSettingsPullParserHandler {

    private static final String TAG = "XMLSettings";

    /**
     * Not reset when parse starts, so reusing a handler on a stream without a root tag writes into
     * the previous result.
     */
    private XMLSettings mXMLSettings;

    /**
     * Holds the most recent TEXT event and is not cleared at tags. An end tag with no text of its
     * own therefore stores the last text read before it, which between indented tags is the empty
     * string.
     */
    private String text;
    
    public XMLSettings parse(InputStream inputStream) {
        try {
            // auto-detect the encoding from the stream
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, null);
            
            int eventType = parser.getEventType();
            String name;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for TEXT and document events, but name is only dereferenced for
                // START_TAG and END_TAG.
                name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        // A second root tag replaces the object, dropping everything read so far.
                        if (name.equalsIgnoreCase(kXMLSettings)) {
                            mXMLSettings = new XMLSettings();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Whitespace-only text, such as indentation between tags, becomes the
                        // empty string.
                        if (parser.isWhitespace()) {
                            text = "";
                        } else {
                            text = parser.getText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // The root end tag stores nothing; a null object at this point is only
                        // logged.
                        if(name.equalsIgnoreCase(kXMLSettings)){
                            if (mXMLSettings == null) {
                                Log.i (TAG, "XMLSettings is null.  Something very bad happened.");
                            }
                        } else if (name.equalsIgnoreCase(kURL)) {
                            // Every other known end tag dereferences mXMLSettings; one closing
                            // before the root opens throws NullPointerException, and the outer
                            // catch turns that into a null result.
                            mXMLSettings.setURL(text);
                        } else if (name.equalsIgnoreCase(kPathImages)) {
                            mXMLSettings.setPathImages(text);
                        } else if (name.equalsIgnoreCase(kSecondsImageTime)) {
                            mXMLSettings.setSecondsImage(text);
                        } else if (name.equalsIgnoreCase(kFontSizeTime)) {
                            mXMLSettings.setFontSizeTime(text);
                        } else if (name.equalsIgnoreCase(kFontSizeDate)) {
                            mXMLSettings.setFontSizeDate(text);
                        } else if (name.equalsIgnoreCase(kFontSizeTitle)) {
                            mXMLSettings.setFontSizeTitle(text);
                        } else if (name.equalsIgnoreCase(kFontSizeDescription)) {
                            mXMLSettings.setFontSizeDescription(text);
                        } else if (name.equalsIgnoreCase(kColorText)) {
                            // Colours are upper-cased, e.g. "#ff00aa" is stored as "#FF00AA".
                            mXMLSettings.setColorText(text.toUpperCase());
                        } else if (name.equalsIgnoreCase(kColorBackground)) {
                            mXMLSettings.setColorBackground(text.toUpperCase());
                        } else if (name.equalsIgnoreCase(kPathImage1)) {
                            mXMLSettings.setPathImage1(text);
                        } else if (name.equalsIgnoreCase(kPathImage2)) {
                            mXMLSettings.setPathImage2(text);
                        } else if (name.equalsIgnoreCase(kBooleanShowTime)) {
                            // Flags and choice values are lower-cased, so "TRUE" and "True" are
                            // both stored as "true".
                            mXMLSettings.setBooleanShowTime(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kBooleanShowDate)) {
                            mXMLSettings.setBooleanShowDate(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kKindOfWidget)) {
                            mXMLSettings.setKindOfWidget(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kURLFeed)) {
                            // Each urlfeed element appends one entry in document order; the
                            // enclosing feeds element matches no branch and is ignored.
                            mXMLSettings.addFeed(text);
                        } else if (name.equalsIgnoreCase(kHoursPerDownload)) {
                            mXMLSettings.setHoursPerDownload(text);
                        } else if (name.equalsIgnoreCase(kMinutesPerFeed)) {
                            mXMLSettings.setMinutesPerFeed(text);
                        } else if (name.equalsIgnoreCase(kItemsPerFeed)) {
                            mXMLSettings.setItemsPerFeed(text);
                        } else if (name.equalsIgnoreCase(kSecondsPerItem)) {
                            mXMLSettings.setSecondsPerItem(text);
                        } else if (name.equalsIgnoreCase(kTextHidden)) {
                            mXMLSettings.setTextHidden(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kJustificationTitle)) {
                            mXMLSettings.setJustificationTitle(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kJustificationDescription)) {
                            mXMLSettings.setJustificationDescription(text.toLowerCase());
                        } else if (name.equalsIgnoreCase(kPaddingTop)) {
                            // Only integers are accepted: "12" sets top to 12, while "12px" or
                            // empty text throws NumberFormatException, which is swallowed and
                            // leaves that side unchanged (0 if never set). getPadding returns the
                            // stored Rect, so the side changes in place before setPadding stores
                            // it again.
                            try {
                                int top = Integer.parseInt(text);
                                Rect rect = mXMLSettings.getPadding();
                                rect.top = top;
                                mXMLSettings.setPadding(rect);
                            } catch (Exception e) {}
                        } else if (name.equalsIgnoreCase(kPaddingBottom)) {
                            // These plain tag names match wherever they occur in the document, not
                            // only inside a padding element.
                            try {
                                int bottom = Integer.parseInt(text);
                                Rect rect = mXMLSettings.getPadding();
                                rect.bottom = bottom;
                                mXMLSettings.setPadding(rect);
                            } catch (Exception e) {}
                        } else if (name.equalsIgnoreCase(kPaddingLeft)) {
                            try {
                                int left = Integer.parseInt(text);
                                Rect rect = mXMLSettings.getPadding();
                                rect.left = left;
                                mXMLSettings.setPadding(rect);
                            } catch (Exception e) {}
                        } else if (name.equalsIgnoreCase(kPaddingRight)) {
                            try {
                                int right = Integer.parseInt(text);
                                Rect rect = mXMLSettings.getPadding();
                                rect.right = right;
                                mXMLSettings.setPadding(rect);
                            } catch (Exception e) {}
                        }
                        break;
                    default:
                        break;
                }
                // A malformed document makes next throw, which ends the loop through the outer
                // catch.
                eventType = parser.next();
            }
         
        } catch (Exception e) {
        }
        // Returned whether the loop reached END_DOCUMENT or stopped on an exception, so the object
        // may hold only the settings read before the failure.
        return (mXMLSettings);
    }

    /**
     * Returns the last parse result without re-reading; null before any parse or when no root tag
     * was seen.
     */
    public XMLSettings getXMLSettings() {
        return (mXMLSettings);
    }


    
    // kXMLSettings is object root tag of the XML Settings file.
    private static final String kXMLSettings = "settings";
    
    // url
    private static final String kURL = "url";

    // pathImages
    private static final String kPathImages = "pathimages";

    // secondsImage
    private static final String kSecondsImageTime = "secondsperimage";

    // fontSizeTime
    private static final String kFontSizeTime = "fontsizetime";

    // fontSizeDate
    private static final String kFontSizeDate = "fontsizedate";

    // fontSizeTitle
    private static final String kFontSizeTitle = "fontsizetitle";

    // fontSizeDescription
    private static final String kFontSizeDescription = "fontsizedescription";

    // colorText
    private static final String kColorText = "colortext";

    // colorBackground
    private static final String kColorBackground = "colorbackground";

    // pathImage1
    private static final String kPathImage1 = "pathimage1";

    // pathImage2
    private static final String kPathImage2 = "pathimage2";

    // booleanShowTime
    private static final String kBooleanShowTime = "booleanshowtime";

    // booleanShowDate
    private static final String kBooleanShowDate = "booleanshowdate";

    // kindOfWidget
    private static final String kKindOfWidget = "kindofwidget";

    // urlFeed
    private static final String kURLFeed = "urlfeed";

    // hoursPerDownload
    private static final String kHoursPerDownload = "hoursperdownload";

    // listOfFeeds
    private static final String kListOfFeeds = "feeds";

    // minutesPerFeed
    private static final String kMinutesPerFeed = "minutesperfeed";

    // itemsPerFeed
    private static final String kItemsPerFeed = "itemsperfeed";

    // secondsPerItem
    private static final String kSecondsPerItem = "secondsperitem";

    // textHidden
    private static final String kTextHidden = "texthidden";

    // justificationTitle
    private static final String kJustificationTitle = "justifytitle";

    // justificationDescription
    private static final String kJustificationDescription = "justifydescription";

    // padding
    private static final String kPadding = "padding";

    // padding top
    private static final String kPaddingTop = "top";

    // padding bottom
    private static final String kPaddingBottom = "bottom";

    // padding left
    private static final String kPaddingLeft = "left";

    // padding right
    private static final String kPaddingRight = "right";
}
