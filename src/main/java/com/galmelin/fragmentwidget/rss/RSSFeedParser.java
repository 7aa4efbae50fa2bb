/*
 * Turns a downloaded RSS DOM into a feed's item list and queues cleanup of the feed's cache file.
 * parseDocument reads item elements up to the feed's item limit, flattens their text, chooses an
 * image URL and hands the new list to the feed with setFeedItems. It then deletes stored keys for
 * indices past the document's item count. handleEmptyFeedDocument handles a download that produced
 * no document, falling back to the cached items or, through putErrorDocument, to a single error
 * item. Every method is static and no state is kept between calls.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses RSS documents into the items of a feed.
 */

public class RSSFeedParser {
    /**
     * Decodes XML entities. &amp; is replaced first, so "&amp;lt;" ends as "<".
     */
    private static String fixHTML(String html) {
        html = html.replace("&amp;",  "&");
        html = html.replace("&lt;",   "<");
        html = html.replace("&gt;",   ">");
        html = html.replace("&quot;", "\"");
        html = html.replace("&apos;", "'");
        html = html.replace("&#039;", "'");

        return html;
    }

    /**
     * Reduces markup to one line of plain text. img tags are removed first so they never reach
     * Html.fromHtml, then remaining entities are decoded, &#064; becomes a space and line breaks
     * become spaces. Example: "<b>Hi</b><img src='x'>\n" ends as "Hi".
     */
    private static String flattenHTML(String html) {
        html = html.replaceAll("[<](/)?img[^>]*[>]", "");

        html = Html.fromHtml(html).toString();

        html = RSSFeedParser.fixHTML(html);

        html = html.replace("&#064;", " ");

        html = html.replaceAll("[\n\r]", " ");
        // No newline or carriage return is left after the previous line, so these two replacements
        // find nothing.
        html = html.replaceAll("\n", "");
        html = html.replaceAll("\r", "");

        html = html.trim();

        return html;
    }

    /**
     * A missing element reads as empty text, so flattenHTML never receives null.
     */
    private static String textOf(Element element) {
        return element == null ? "" : element.getTextContent();
    }

    /**
     * Keeps the cached items when a download yields no document. If cached item 0 is missing or is
     * an error item, an error item becomes the only item. Otherwise the cache is restored and the state set to
     * idle.
     */
    public static void handleEmptyFeedDocument(RSSFeed feedHost, int responseCode, String responseMessage) {
        Context c = feedHost.getContext();
        String URLMD5 = feedHost.getURLMD5();
        // The result is discarded; the call is made for its side effect of resetting an
        // out-of-range current index.
        feedHost.getCurrentRSSFeedItem();

        SharedPreferences fsp = c.getSharedPreferences(URLMD5, Context.MODE_PRIVATE);

        String title =
                fsp.getString(
                        RSSFeedItem.getTitleKeyForIndex(0),
                        null
                );

        Boolean errorItem =
                fsp.getBoolean(
                        RSSFeedItem.getIsErrorItemKeyForIndex(0),
                        false
                );

        // Only item 0 is checked, and a stored error item counts as having no cache.
        if ((title == null) || errorItem) {
            RSSFeedParser.putErrorDocument(feedHost, responseCode, responseMessage);
        } else {
            feedHost.restoreFeedItemsListFromCache(URLMD5);
            feedHost.setState(RSSFeed.state.idle.ordinal());
        }
    }

    /**
     * Builds a fresh item list from the document and queues edits to the file named by the feed's
     * URL hash.
     */
    @SuppressLint("ApplySharedPref")
    public static void parseDocument(Document document, RSSFeed feedHost) {
        Context c = feedHost.getContext();

        String URLMD5 = feedHost.getURLMD5();

        SharedPreferences fsp = c.getSharedPreferences(URLMD5, Context.MODE_PRIVATE);
        SharedPreferences.Editor fspe = fsp.edit();

        SharedPreferences gsp = c.getSharedPreferences(ProviderFragment.GLOBALRSSFEEDCACHEPREF, Context.MODE_PRIVATE);
        // A non-empty value stored under this feed's hash overrides the description of every item
        // parsed below.
        String cachedDescription = gsp.getString(URLMD5, "");

        int maxDocumentItems = feedHost.getMaxFeedItems();

        NodeList nList = document.getElementsByTagName("item");

        // Only queued: the clear and the key removals below take effect together at the final
        // commit, and reads through fsp still see the old contents until then.
        fspe.clear();

        // The download's items replace the feed's list once all are read.
        ArrayList<RSSFeedItem> items = new ArrayList<>();

        // Item indices follow document order, and elements beyond the feed's maximum are skipped:
        // a 30-item document with a maximum of 10 gives indices 0 to 9.
        for (int i = 0; i < nList.getLength() && i < maxDocumentItems; i++) {
            Element e = (Element) nList.item(i);

            // A missing title, description, link or pubDate element reads as "". enclosure is
            // optional.
            Element xmlElementTitle = (Element) e.getElementsByTagName(RSSFeedItem.kTitle).item(0);
            Element xmlElementDescription = (Element) e.getElementsByTagName(RSSFeedItem.kDescription).item(0);
            Element xmlElementEnclosure = (Element) e.getElementsByTagName(RSSFeedItem.kEnclosure).item(0);
            Element xmlElementLink = (Element) e.getElementsByTagName(RSSFeedItem.kLink).item(0);
            Element xmlElementPubDate = (Element) e.getElementsByTagName(RSSFeedItem.kPubDate).item(0);

            String title = RSSFeedParser.flattenHTML(textOf(xmlElementTitle));
            String rawDescription = textOf(xmlElementDescription);

            String descriptionText = RSSFeedParser.flattenHTML(rawDescription);

            // The title is cut out of the description and non-breaking spaces become plain spaces.
            // Example: title "Rain" and description "Rain: heavy today" give ": heavy today".
            descriptionText = descriptionText.replace(title, "");
            descriptionText = descriptionText.replace(String.valueOf((char)160), " ");

            descriptionText = descriptionText.trim();

            if (cachedDescription.length() > 0) {
                descriptionText = cachedDescription;
            }

            // the last src or href found in the raw description is used as the image
            String imgURL = null;

            // The patterns are tried in order: src with double quotes, src with single quotes,
            // href with double quotes, then href with single quotes. Each is tried only when the
            // earlier ones found nothing. Within one pattern the last match wins, so src="a.png"
            // followed by src="b.png" gives b.png.
            try {
                String pattern = "src=\"([^\"]+)";

                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(rawDescription);

                while (m.find()) {
                    imgURL = m.group(1);
                }

                if (imgURL == null) {
                    pattern = "src='([^']+)";

                    p = Pattern.compile(pattern);
                    m = p.matcher(rawDescription);

                    while (m.find()) {
                        imgURL = m.group(1);
                    }
                }

                if (imgURL == null) {
                    pattern = "href=\"([^\"]+)";

                    p = Pattern.compile(pattern);
                    m = p.matcher(rawDescription);

                    while (m.find()) {
                        imgURL = m.group(1);
                    }
                }

                if (imgURL == null) {
                    pattern = "href='([^']+)";

                    p = Pattern.compile(pattern);
                    m = p.matcher(rawDescription);

                    while (m.find()) {
                        imgURL = m.group(1);
                    }
                }
            }
            catch (Exception ee) {
                ;
            }

            // For example, "a.png?w=1&amp;h=2" becomes "a.png?w=1&h=2".
            if (imgURL != null)
                imgURL = RSSFeedParser.fixHTML(imgURL);

            String link = textOf(xmlElementLink);
            String pubDate = textOf(xmlElementPubDate);
            String enclosureURL = imgURL;

            // An enclosure element always overrides the URL found in the description, and DOM
            // getAttribute returns an empty string when url is absent.
            if (xmlElementEnclosure != null) {
                enclosureURL = xmlElementEnclosure.getAttribute("url");
            }

            // Constructing the item also starts its image caching.
            RSSFeedItem rfi = new RSSFeedItem(feedHost, i, title, descriptionText, link, pubDate, enclosureURL, false);

            items.add(rfi);
        }
        feedHost.setFeedItems(items);

        // Starts at the document's item count and walks upward while the old file still has a
        // title at that index, queuing removal of all six keys for each index. Example: an old
        // cache of 12 items and a 10-item document remove indices 10 and 11 and stop at 12.
        for (int i = nList.getLength(); true; i++) {
            String key = RSSFeedItem.getTitleKeyForIndex(i);

            boolean doBreak = true;

            if (fsp.contains(key)) {
                doBreak = false;
            }

            if (doBreak)
                break;

            try {
                fspe.remove(RSSFeedItem.getTitleKeyForIndex(i));
                fspe.remove(RSSFeedItem.getDescriptionKeyForIndex(i));
                fspe.remove(RSSFeedItem.getLinkKeyForIndex(i));
                fspe.remove(RSSFeedItem.getDateKeyForIndex(i));
                fspe.remove(RSSFeedItem.getImgURLKeyForIndex(i));
                fspe.remove(RSSFeedItem.getIsErrorItemKeyForIndex(i));
            } catch (Exception ee) {
            }
        }

        // Synchronous, so the file is updated before the method returns.
        fspe.commit();
    }

    /**
     * Makes an error item at index 0 the feed's only item. It is flagged as an error so that, once
     * stored, handleEmptyFeedDocument does not treat it as cached content.
     */
    private static void putErrorDocument(RSSFeed feedHost, int responseCode, String responseMessage) {
        // The message falls back to a fixed text when none was given, and a 200 response gets its
        // own text. Example: 404 with "Not Found" gives the title "Code 404" and the description
        // "Not Found (" followed by the feed URL and ")".
        String URL = feedHost.getURL();
        String message = null;

        if (responseMessage == null) {
            message = "An unknown error occurred";
        } else if (responseMessage.length() == 0) {
            message = "An unknown error occurred";
        } else {
            message = responseMessage;
        }

        if (HttpURLConnection.HTTP_OK == responseCode) {
            message = "The host replied OK but the document was empty";
        }

        RSSFeedItem feedItem = new RSSFeedItem(feedHost, 0, "Code " + responseCode, message + " (" + URL + ")", "", "", "error.png", true);

        // The singleton list is copied into an ArrayList because setFeedItems takes an ArrayList
        // and addFeedItem may later append to it.
        feedHost.setFeedItems(new ArrayList<>(Collections.singletonList(feedItem)));
    }
}
