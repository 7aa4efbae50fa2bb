/*
 * Downloads a feed's URL in the background, parses the body into a DOM Document and hands the
 * result to the feed. doInBackground fetches the URL, follows redirects and parses the body. It
 * then updates the feed through RSSFeedParser and saves it to shared preferences. onPostExecute
 * passes the document, or null, to the feed on the main thread together with the last response
 * code and message. The feed is held weakly, so if it has been collected both steps do nothing.
 */
package com.galmelin.fragmentwidget.rss;

import android.os.AsyncTask;
import android.os.Build;

import app.util.TlsSocketFactory;
import com.galmelin.fragmentwidget.MD5Hash;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class DownloadFeedFromURLTask extends AsyncTask<Void, Void, Document> {
    private WeakReference<RSSFeed> mRSSFeedWR;
    /**
     * Stays 0 until a response is read; the failure path uses this to tell a connection error from
     * an HTTP error.
     */
    private int mResponseCode;
    private String mResponseText;

    DownloadFeedFromURLTask(RSSFeed feed) {
        mRSSFeedWR = new WeakReference<>(feed);
    }

    @Override
    protected Document doInBackground(Void... params) {
        Document document = null;
        RSSFeed feed = mRSSFeedWR.get();
        if (feed == null)
            return null;
        String urlstr = feed.getURL();
        // The URL's MD5 is set before any network work, so it is present even when the download
        // fails.
        feed.setURLMD5(MD5Hash.md5(urlstr));
        Boolean failed = false;
        InputStream inputStream = null;
        // With a bound of 1 the loop makes a single attempt. The sleep below only delays the
        // finish when that attempt yields neither a document nor a failure.
        for (int retries = 0; retries < 1; retries++) {
            if (isCancelled()) {
                break;
            }
            try {
                URL url = new URL(urlstr);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                // Automatic redirects are off for the first request, so 3xx codes reach the loop
                // below.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                mResponseCode = conn.getResponseCode();
                int heedRedirectionCount = 0;
                // Follow up to 5 redirects by hand
                while (mResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                        mResponseCode <= HttpURLConnection.HTTP_USE_PROXY
                        && heedRedirectionCount < 5) {
                    String redirect = conn.getHeaderField("Location");
                    // A relative location is resolved against the URL that answered.
                    url = new URL(url, redirect);
                    conn = (HttpURLConnection) url.openConnection();
                    // On KitKat and older, each HTTPS connection opened for a redirect gets a
                    // TlsSocketFactory.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT &&
                            url.getProtocol().equalsIgnoreCase("https")) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(new TlsSocketFactory());
                    }
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(15000);
                    conn.setInstanceFollowRedirects(true);
                    mResponseCode = conn.getResponseCode();
                    heedRedirectionCount++;
                }
                mResponseText = conn.getResponseMessage();
                inputStream = conn.getInputStream();
                DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                // Entity references are not expanded while the feed body is parsed.
                domFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = domFactory.newDocumentBuilder();
                document = builder.parse(inputStream);
            } catch (Exception e) {
                // A code of 0 means no response was read, so the exception message becomes the
                // reported text.
                if (mResponseCode == 0) {
                    mResponseText = e.getLocalizedMessage();
                }
                failed = true;
            } finally {

                // The stream is closed after parsing, whether or not parsing succeeded.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (document != null || failed) {
                break;
            }
            try {
                Thread.sleep(retries * 10000 + 10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On success the parsed items go into the feed, and it returns to idle with no download
        // pending. Otherwise the response code and text are passed on to handle the empty feed.
        if (document != null) {
            RSSFeedParser.parseDocument(document, feed);
            feed.setState(RSSFeed.state.idle.ordinal());
            feed.setDownloadRequired(false);
        } else {
            RSSFeedParser.handleEmptyFeedDocument(feed, mResponseCode, mResponseText);
        }
        // Saved on both paths, so the stored feed reflects a failure as well.
        feed.saveToSharedPreferences();
        return document;
    }

    @Override
    protected void onPostExecute(Document document) {
        RSSFeed feed = mRSSFeedWR.get();
        if (feed != null) {
            feed.setDocument(document, feed, mResponseCode, mResponseText);
        }
    }
}
