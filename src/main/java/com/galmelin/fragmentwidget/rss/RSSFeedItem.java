/*
 * Holds one RSS item's title, description, link, date, image URL and error flag. An item is either
 * read by index from the preferences file named by its feed's URL MD5, using keys such as title_3,
 * or built from parsed values. A null title marks the end of the stored items for the scans in
 * RSSFeed. When an item gets an image URL and has a live context, it points at a cache file named
 * by that URL's MD5. The image is downloaded on the shared AsyncTask pool when the file is
 * unreadable or older than eight days, after waiting for the pool's queue to shrink.
 */
package com.galmelin.fragmentwidget.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galmelin.fragmentwidget.MD5Hash;
import com.galmelin.fragmentwidget.basewidget.DownloadImageTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

public class RSSFeedItem {
    public static final String kDate          = "date";
    public static final String kDescription   = "description";
    public static final String kEnclosure     = "enclosure";
    public static final String kImgURL        = "imgurl";
    public static final String kIsErrorItem   = "kIsErrorItem";
    public static final String kLink          = "link";
    public static final String kPubDate       = "pubDate";
    public static final String kTitle         = "title";

    /**
     * Queue length above which waitForThreadPool holds back new image downloads.
     */
    public static final int MAXQUEUESIZE = 16;
    /**
     * Polling interval in milliseconds used by waitForThreadPool.
     */
    public static final int SLEEPTIME    = 100;

    /**
     * Weak, so an item does not keep its feed alive; getContext returns null after the feed is
     * collected.
     */
    private WeakReference<RSSFeed>    mRSSFeedWR;

    private String  mTag;
    private int     mItemIndex;
    private String  mTitle;
    private String  mDescription;
    private String  mLink;
    private String  mDate;
    private String  mImgURL;
    /**
     * Boxed, and saveToSharedPreferences unboxes it when storing, so it is expected to be
     * non-null.
     */
    private Boolean mIsErrorItem = Boolean.FALSE;
    
    /**
     * Path where the image is or will be cached; it is set even while a download is still pending.
     */
    private File    mPathToCachedImage = null;

    /**
     * Reads stored item itemIndex from the file named by the parent's URL hash.
     */
    public RSSFeedItem(RSSFeed rssfParent, int itemIndex) {
        feedItemFor(rssfParent, itemIndex, rssfParent.getURLMD5());
    }

    public RSSFeedItem(RSSFeed rssfParent, int itemIndex, String URLMD5) {
        feedItemFor(rssfParent, itemIndex, URLMD5);
    }

    /**
     * Builds an item from parsed values without writing it to preferences; it is stored only
     * through saveToSharedPreferences. The image cache check runs here as well.
     */
    public RSSFeedItem(RSSFeed rssfParent, int itemIndex, String title, String description, String link, String date, String imgurl, Boolean errorItem) {
        mRSSFeedWR = new WeakReference<>(rssfParent);
        mTag = rssfParent.getWidgetID();

        mItemIndex = itemIndex;

        setTitle(title);
        setDescription(description);
        setLink(link);
        setDate(date);
        setImgURL(imgurl);
        setIsErrorItem(errorItem);

        getAndCacheImage(rssfParent, imgurl);
    }

    /**
     * Blocks the calling thread until the pool queue is short enough, then has the image written
     * to destinationFile on the shared pool.
     */
    private void downloadAndCacheImage(String imgURL, Context c, File destinationFile) {
        waitForThreadPool();

        new DownloadImageTask(c, destinationFile)
                .executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        new String[] { imgURL }
                );
    }

    /**
     * The fields stay null when the feed or its context is gone. A key absent from the file reads
     * as null, so an index past the stored items gives a null title, which callers use to end
     * their scans.
     */
    public void feedItemFor(RSSFeed rssfParent, int itemIndex, String URLMD5) {
        mTag = rssfParent.getWidgetID();
        mRSSFeedWR = new WeakReference<RSSFeed>(rssfParent);

        Context c = getContext();

        if (c == null)
            return;

        SharedPreferences fsp = c.getSharedPreferences(URLMD5, Context.MODE_PRIVATE);

        mItemIndex  = itemIndex;

        mTitle      = fsp.getString(getTitleKey(), null);
        mDescription= fsp.getString(getDescriptionKey(), null);
        mLink       = fsp.getString(getLinkKey(), null);
        mDate       = fsp.getString(getDateKey(), null);
        mImgURL     = fsp.getString(getImgURLKey(), null);

        mIsErrorItem= fsp.getBoolean(getIsErrorItemKey(), false);

        getAndCacheImage(rssfParent, mImgURL);
    }

    /**
     * Downloads only when needed but always records the cache path, so getImageCache returns the
     * file location even before the file exists. The file name is the image URL's MD5 plus .png,
     * so items that share an image share one file.
     */
    private void getAndCacheImage(RSSFeed rssfParent, String imgURL) {
        if (imgURL == null)
            return;

        Context c = rssfParent.getContext();
        String fileName = MD5Hash.md5(imgURL) + ".png";
        File dstFile = new File(c.getCacheDir(), fileName);

        boolean download = false;
        // Starting at 24 makes an unreadable file count as stale. Days are truncated, so a file 8
        // days and 23 hours old gives 8, which is not above 8, and the file is kept.
        long ageDays = 24;

        // a missing or unreadable cache file is always downloaded
        if (dstFile.exists() && dstFile.canRead()) {
            Date d = new Date();
            long ageMillis = (d.getTime() - dstFile.lastModified());

            // ageDays is whole days: a file 10 days old gives 10 and is fetched again.
            ageDays = ((((ageMillis / 1000) / 60) / 60) / 24);
        }

        if (ageDays > 8) {
            download = true;
        }

        if (download) {
            downloadAndCacheImage(imgURL, c, dstFile);
        }

        setImageCache(dstFile);
    }

    public Context getContext() {
        RSSFeed rssFeed = getRSSFeed();

        if (rssFeed != null) {
            return rssFeed.getContext();
        }

        return null;
    }

    private String getCachedWidgetID()                          { return mTag; }

    public String getDate()                                     { return mDate; }
    private String getDateKey()                                 { return getDateKeyForIndex(mItemIndex); }
    /**
     * The static forms let the parser read and remove keys for an index without building an item.
     * Each key is the field name, an underscore and the index.
     */
    public static String getDateKeyForIndex(int index)          { return RSSFeedItem.kDate + "_" + index; }

    public String getDescription()                              { return mDescription; }
    private String getDescriptionKey() { return getDescriptionKeyForIndex(mItemIndex); }
    public static String getDescriptionKeyForIndex(int index)   { return RSSFeedItem.kDescription + "_" + index; }

    public File getImageCache()                                 { return mPathToCachedImage; }

    public String getImgURL()                                   { return mImgURL; }
    private String getImgURLKey()                               { return getImgURLKeyForIndex(mItemIndex); }
    public static String getImgURLKeyForIndex(int index)        { return RSSFeedItem.kImgURL + "_" + index; }

    public Boolean getIsErrorItem()                             { return mIsErrorItem; }
    private String getIsErrorItemKey()                          { return getIsErrorItemKeyForIndex(mItemIndex); }
    public static String getIsErrorItemKeyForIndex(int index)   { return RSSFeedItem.kIsErrorItem + "_" + index; }

    public String getLink()                                     { return mLink; }
    private String getLinkKey()                                 { return getLinkKeyForIndex(mItemIndex); }
    public static String getLinkKeyForIndex(int index)          { return RSSFeedItem.kLink + "_" + index; }

    public RSSFeed getRSSFeed()                                 { return mRSSFeedWR.get(); }

    public String getTitle()                                    { return mTitle; }
    private String getTitleKey()                                { return getTitleKeyForIndex(mItemIndex); }
    public static String getTitleKeyForIndex(int index)         { return RSSFeedItem.kTitle + "_" + index; }

    /**
     * Only queues the removals; the caller must commit or apply the editor.
     */
    public void removeFromSharedPreferences(SharedPreferences.Editor spe) {
        spe.remove(getTitleKey());
        spe.remove(getDescriptionKey());
        spe.remove(getLinkKey());
        spe.remove(getDateKey());
        spe.remove(getImgURLKey());
        spe.remove(getIsErrorItemKey());
    }

    /**
     * Queues the writes without committing them. A null image URL removes the key, so a later read
     * also gets null.
     */
    public void saveToSharedPreferences(SharedPreferences.Editor spe) {
        spe.putString(getTitleKey(), getTitle());
        spe.putString(getDescriptionKey(), getDescription());
        spe.putString(getLinkKey(), getLink());
        spe.putString(getDateKey(), getDate());

        spe.putBoolean(getIsErrorItemKey(), getIsErrorItem());

        if (getImgURL() != null) {
            spe.putString(getImgURLKey(), getImgURL());
        } else {
            spe.remove(getImgURLKey());
        }
    }

    public void setDate(String d)                               {  mDate = d; }

    public void setDescription(String d)                        { mDescription = d; }

    public void setImageCache(File cache)                       { mPathToCachedImage = cache; }

    public void setImgURL(String i)                             { mImgURL = i; }

    public void setIsErrorItem(Boolean e)                       { mIsErrorItem = e; }

    public void setLink(String l)                               { mLink = l; }

    public void setTitle(String t)                              { mTitle = t; }

    @Override
    public String toString() {
        String rs =
                "{ " + getTitleKey() + " = " + getTitle() + ", "                                        +
                     getDescriptionKey() + " = " + getDescription() + ", "                              +
                     getLinkKey() + " = " + getLink() + ", "                                            +
                     getDateKey() + " = " + getDate() + ", "                                            +
                     getImgURLKey() + " = " + getImgURL() + ", "                                        +
                     getIsErrorItemKey() + " = " + getIsErrorItem()                                     +
                " }";

        return rs;
    }

    /**
     * Polls the AsyncTask pool's queue every SLEEPTIME ms until it holds at most MAXQUEUESIZE
     * tasks; with 20 queued, it waits until 16 remain. Interruptions are swallowed and polling
     * continues.
     */
    private void waitForThreadPool() {
        int qs = ((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();

        while (qs > MAXQUEUESIZE) {
            try {
                Thread.sleep(SLEEPTIME);
            } catch (InterruptedException exception) {
                ;
            }

            qs = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue().size();
        }
    }
}
