/*
 * Tracks one feed of a widget: its URL, its load state, its items and which item is shown.
 * Per-feed values go into the widget's preferences file under keys built from the widget ID and
 * feed index, while items are read from a file named by the URL's MD5. After construction,
 * downloadFeedFromURL marks the feed loading and starts DownloadFeedFromURLTask. The item list is
 * then replaced through setFeedItems or restoreFeedItemsListFromCache, and bumpFeedItem and
 * getCurrentRSSFeedItem step through and read the shown item. getState turns a load that has
 * stalled into an error.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.galmelin.fragmentwidget.MD5Hash;
import com.galmelin.fragmentwidget.basewidget.ProviderFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A single RSS feed belonging to a widget. The feed state, URL and current item
 * are kept in the widget's shared preferences, the items in a cache keyed by the URL's MD5.
 */

public class RSSFeed {

    /**
     * Values are persisted by ordinal, so reordering or inserting constants changes the meaning of
     * states already saved.
     */
    public enum state {
        unknown, idle, loading, error
    }

    /**
     * Held weakly; methods that need the context return early or give an empty result once it is
     * collected.
     */
    private WeakReference<Context> mContextWR;

    private static final String kFeedCurrentItem = "kFeedCurrentItem";
    private static final String kFeedState       = "kFeedState";
    private static final String kFeedURL         = "kFeedURL";

    /**
     * Converts the two-minute load timeout in getState into System.nanoTime units.
     */
    private static final long NANOSECONDS_PER_SECOND = 1000000000L;

    /**
     * Checked by downloadFeedFromURL; both constructors set it true so a new feed downloads on its
     * first request.
     */
    private boolean					mDownloadRequired;

    private long					mNextFeedUpdateNanos;
    /**
     * Set when a download starts; getState treats a clock reading earlier than this as an error.
     */
    private long					mLastFeedUpdateNanos;
    private long					mNextItemUpdateNanos;
    private long					mLastItemUpdateNanos;
    /**
     * Start of the current load; getState measures the timeout from here.
     */
    private long					mLoadStartNanos;

    private String          mURL;
    /**
     * Holds the widget ID, used both as the preferences file name and inside the per-feed keys.
     */
    private String          mTag;
    private WeakReference<RSSWidget>    mRSSWidgetWR;
    /**
     * Ordinal of state, mirrored to preferences by setState.
     */
    private int			    mState;
    private int             mFeedIndex;
    /**
     * Filled lazily by getURLMD5.
     */
    private String          mURLMD5;

    private ArrayList<RSSFeedItem>      mFeedItems;
    /**
     * Index of the shown item, kept below both the list size and mMaxFeedItems by the checks in
     * the constructors, bumpFeedItem and getCurrentRSSFeedItem.
     */
    private int				mCurrentFeedItem;
    private int             mMaxFeedItems;

    public void setDocument(Document document, RSSFeed host, int responseCode, String responseMessage) {
    }

    /**
     * mURL is assigned before buildFeedItemList because each RSSFeedItem built there calls
     * getURLMD5, which caches the hash of whatever URL is set at that moment. The stored current
     * index is then reset to 0 when it no longer fits the cached list or the widget's item limit,
     * for example index 7 with 5 cached items.
     */
    RSSFeed(Context context, String widgetID, RSSWidget widget, int feedIndex, String feedURL) {
        mContextWR = new WeakReference<>(context);

        SharedPreferences sp = context.getSharedPreferences(widgetID, Context.MODE_PRIVATE);

        mTag = widgetID;
        mRSSWidgetWR = new WeakReference<>(widget);

        mFeedIndex = feedIndex;

        mURL = feedURL;

        mFeedItems = buildFeedItemList(widgetID);

        mCurrentFeedItem = sp.getInt(RSSFeed.getCurrentFeedItemKey(widgetID, feedIndex), 0);

        mMaxFeedItems = widget.getMaxDocumentItems();

        if (mCurrentFeedItem >= mFeedItems.size()) {
            setCurrentFeedItem(0);
        } else if (mCurrentFeedItem >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }

        mDownloadRequired = true;
    }

    /**
     * Restores a feed from the widget's preferences, and an absent state reads as unknown. The URL
     * is loaded before the items for the same reason as in the other constructor: the cache file
     * name is derived from it.
     */
    RSSFeed(Context context, String widgetID, RSSWidget widget, int feedIndex) {
        mContextWR = new WeakReference<>(context);

        SharedPreferences sp = context.getSharedPreferences(widgetID, Context.MODE_PRIVATE);

        mTag = widgetID;
        mRSSWidgetWR = new WeakReference<>(widget);

        mFeedIndex = feedIndex;

        // URL and state are read with keys built from the widget's numeric ID
        mURL = sp.getString(ProviderFragment.getKey(RSSFeed.kFeedURL, widget.getWidgetIDInt(), feedIndex), null);

        mState = sp.getInt(ProviderFragment.getKey(RSSFeed.kFeedState, widget.getWidgetIDInt(), feedIndex), RSSFeed.state.unknown.ordinal());

        mFeedItems = buildFeedItemList(widgetID);

        mCurrentFeedItem = sp.getInt(RSSFeed.getCurrentFeedItemKey(widgetID, feedIndex), 0);

        mMaxFeedItems = widget.getMaxDocumentItems();

        if (mCurrentFeedItem >= mFeedItems.size()) {
            setCurrentFeedItem(0);
        } else if (mCurrentFeedItem >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }

        mDownloadRequired = true;
    }

    /**
     * Reads cached items by index from 0 upward and stops at the first index with no title, so a
     * gap ends the list: titles at 0, 1 and 3 give two items. The widgetID argument is not used;
     * the file name comes from getURLMD5.
     */
    private ArrayList<RSSFeedItem> buildFeedItemList(String widgetID) {
        Context context = mContextWR.get();

        ArrayList<RSSFeedItem> fil = new ArrayList<>();

        if (context == null)
            return fil;

        int index = 0;

        while (true) {
            RSSFeedItem rssfi = new RSSFeedItem(this, index++);

            if (rssfi.getTitle() == null)
                break;

            fil.add(rssfi);
        }

        return fil;
    }

    /**
     * Wraps to 0 at whichever limit comes first. With 5 items and a maximum of 3, index 2 moves to
     * 3, which is not below 3, so it becomes 0.
     */
    public void bumpFeedItem() {
        int nextFeedItem = getCurrentFeedItem() + 1;

        if (nextFeedItem >= mFeedItems.size() || nextFeedItem >= mMaxFeedItems) {
            nextFeedItem = 0;
        }

        setCurrentFeedItem(nextFeedItem);
    }

    private int getCurrentFeedItem() {
        return mCurrentFeedItem;
    }

    private static String getCurrentFeedItemKey(String widgetID, int feedIndex)					{ return ProviderFragment.getKey(RSSFeed.kFeedCurrentItem, widgetID, feedIndex); }

    private String getCurrentFeedItemKey() { return getCurrentFeedItemKey(getWidgetID(), getFeedIndex()); }

    public Context getContext() {
        return mContextWR.get();
    }

    public boolean getDownloadRequired() {
        return mDownloadRequired;
    }

    private ArrayList<RSSFeedItem> getFeedItems() {
        return mFeedItems;
    }

    public int getFeedIndex() { return mFeedIndex; }

    private static String getFeedStateKey(String widgetID, int feedIndex) {
        return ProviderFragment.getKey(RSSFeed.kFeedState, widgetID, feedIndex);
    }

    private String getFeedStateKey() { return getFeedStateKey(getWidgetID(), getFeedIndex()); }

    private static String getFeedURLKey(String widgetID, int feedIndex) {
        return ProviderFragment.getKey(RSSFeed.kFeedURL, widgetID, feedIndex);
    }

    private String getFeedURLKey() { return getFeedURLKey(getWidgetID(), getFeedIndex()); }

    private long getLastFeedUpdateNanos() { return mLastFeedUpdateNanos; }

    private long getLastItemUpdateNanos() { return mLastItemUpdateNanos; }

    private long getLoadStartNanos() {
        return mLoadStartNanos;
    }

    public int getMaxFeedItems()												{ return mMaxFeedItems; }

    private long getNextFeedUpdateNanos() {
        return mNextFeedUpdateNanos;
    }

    private long getNextItemUpdateNanos() {
        return mNextItemUpdateNanos;
    }

    public RSSWidget getRSSWidget()                                   		{ return mRSSWidgetWR.get(); }

    /**
     * Reading the state can change it, because the clock check and the timeout persist error
     * through setState before returning. Example: a load started 150 seconds ago gives 150e9 ns,
     * which is above 120e9, so loading becomes error.
     */
    public int getState() {
        long now = System.nanoTime();

        if (now < getLastFeedUpdateNanos()) {
            setState(state.error.ordinal());
        } else if (state.loading.ordinal() == mState) {
            // a load running longer than two minutes is treated as failed
            if ((now - getLoadStartNanos()) > (NANOSECONDS_PER_SECOND * (60*2))) {
                setState(state.error.ordinal());;
            }
        }

        return mState;
    }

    public String getURL() { return mURL; }

    /**
     * The hash is computed once and kept. A null URL gives null, and the hash is tried again on
     * the next call.
     */
    public String getURLMD5() {
        if (mURLMD5 == null) {
            String url = getURL();

            if (url == null) {
                mURLMD5 = null;
            } else {
                mURLMD5 = MD5Hash.md5(url);
            }
        }

        return mURLMD5;
    }

    public String getWidgetID() { return mTag; }

    /**
     * Does nothing without a URL or when no download is required. The state and both timestamps
     * are set before the task starts, so getState measures the timeout from this call.
     */
    public void downloadFeedFromURL() {
        if (mURL != null && getDownloadRequired()) {
            setState(RSSFeed.state.loading.ordinal());

            mLastFeedUpdateNanos = System.nanoTime();
            mLoadStartNanos = System.nanoTime();

            new DownloadFeedFromURLTask(this).execute();
        }
    }

    public void setFeedItems(ArrayList<RSSFeedItem> feedItems) {
        mFeedItems = feedItems;
    }

    /**
     * A null list is first rebuilt from the cache, so the new item is appended after the stored
     * ones.
     */
    public void addFeedItem(RSSFeedItem feedItem) {
        if (mFeedItems == null) {
            mFeedItems = buildFeedItemList(getWidgetID());
        }

        mFeedItems.add(feedItem);
    }

    /**
     * Queues removal of every item's keys and of the three per-feed keys in one editor, then
     * commits them synchronously. Nothing is removed once the context is gone.
     */
    public void removeFromSharedPreferences() {
        Context context = mContextWR.get();

        if (context == null)
            return;

        SharedPreferences sp = context.getSharedPreferences(getWidgetID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        for (RSSFeedItem rfi : mFeedItems) {
            rfi.removeFromSharedPreferences(spe);
        }

        spe.remove(getCurrentFeedItemKey());
        spe.remove(getFeedStateKey());
        spe.remove(getFeedURLKey());

        spe.commit();
    }

    /**
     * Returns null for a missing or empty list. Otherwise an out-of-range index is reset to 0, and
     * that reset is persisted, before the item is read.
     */
    public RSSFeedItem getCurrentRSSFeedItem() {
        if (getFeedItems() == null)
            return null;

        if (getFeedItems().size() == 0)
            return null;

        if (getCurrentFeedItem() >= getFeedItems().size()) {
            setCurrentFeedItem(0);
        } else if (getCurrentFeedItem() >= mMaxFeedItems) {
            setCurrentFeedItem(0);
        }

        return getFeedItems().get(getCurrentFeedItem());
    }

    /**
     * Unlike buildFeedItemList, reads the file named by the given hash rather than by the feed's
     * own URL hash. If the context is gone, the current list is left unchanged.
     */
    public void restoreFeedItemsListFromCache(String URLMD5) {
        Context context = mContextWR.get();

        ArrayList<RSSFeedItem> feedItems = new ArrayList<RSSFeedItem>();

        if (context == null)
            return;

        int index = 0;

        while (true) {
            RSSFeedItem rssfi = new RSSFeedItem(this, index++, URLMD5);

            if (rssfi.getTitle() == null) {
                break;
            }

            feedItems.add(rssfi);
        }

        mFeedItems = feedItems;
    }

    /**
     * Writes to two files: the widget's file gets the URL and state, and the file named by the
     * URL's MD5 gets every item. commit makes the values durable before the method returns.
     * Because getState is called here, a load that timed out is stored as error.
     */
    @SuppressLint("ApplySharedPref")
    public void saveToSharedPreferences() {
        Context c = mContextWR.get();

        if (c == null)
            return;

        SharedPreferences wsp = c.getSharedPreferences(getWidgetID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor wspe = wsp.edit();

        wspe.putString(getFeedURLKey(), getURL());
        wspe.putInt(getFeedStateKey(), getState());

        wspe.commit();

        SharedPreferences fsp = c.getSharedPreferences(getURLMD5(), Context.MODE_PRIVATE);
        SharedPreferences.Editor fspe = fsp.edit();

        for (RSSFeedItem rfi : getFeedItems()) {
            rfi.saveToSharedPreferences(fspe);
        }

        fspe.commit();
    }

    /**
     * The field and the stored value change together, and without a context neither changes. apply
     * writes in the background.
     */
    private void setCurrentFeedItem(int feedItemIndex) {
        Context context = mContextWR.get();

        if (context == null)
            return;

        SharedPreferences sp = context.getSharedPreferences(getWidgetID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        mCurrentFeedItem = feedItemIndex;
        spe.putInt(getCurrentFeedItemKey(), feedItemIndex);

        spe.apply();
    }

    public void setDownloadRequired(boolean state) { mDownloadRequired = state; }

    /**
     * Like setCurrentFeedItem, updates the field and the preferences together and does nothing
     * once the context is gone.
     */
    public void setState(int state) {
        Context context = mContextWR.get();

        if (context == null)
            return;

        SharedPreferences sp = context.getSharedPreferences(getWidgetID(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        mState = state;
        spe.putInt(getFeedStateKey(), state);

        spe.apply();
    }

    public void setURL(String url) { mURL = url; }

    public void setURLMD5(String md5) { mURLMD5 = md5; }

    /**
     * Debug text that reports the list size rather than the items themselves.
     */
    @Override
    public String toString() {
        String rs =
                "VKRSSFEED = { "                                +
                "mAppWidgetID = "                               + getWidgetID()             + ", " +
                "mFeedIndex = "                                 + mFeedIndex                + ", " +
                "mFeedURL = "                                   + mURL                      + ", " +
                "mState = "                                     + mState;

        if (getFeedItems() != null) {
            rs += ", mFeedItems.size() = " + mFeedItems.size();
        } else {
            rs += ", mFeedItems = null";
        }

        rs += ", mCurrentFeedItem = " + mCurrentFeedItem;

        return rs;
    }
}
