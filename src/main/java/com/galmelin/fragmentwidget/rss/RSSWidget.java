/*
 * Holds the settings of one RSS widget instance and the list of feeds it rotates through, all
 * stored in a SharedPreferences file named by the instance's tag. The constructor reads every
 * setting with a default, then rebuilds the feeds from stored entries numbered 0, 1, 2 and so on.
 * putFeedsToPreferences turns a configuration into a fresh feed set and writes it back. Changes to
 * the current feed or background are written at once, while other setters change only memory until
 * saveBaseToSharedPreferences runs. The Context is held weakly, and methods that need it return
 * without writing once it is gone.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.galmelin.fragmentwidget.basewidget.ProviderFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class RSSWidget 
{
	public static final String DEFAULT_FEED = "http://news.example/feed";

	/**
	 * Stored in mKind as an ordinal and saved as the constant's name.
	 */
	public enum kind 
	{
		wide,
		tall,
		marquee;
		
		/**
		 * Cached copy used to turn a stored ordinal back into a constant, since values() builds a
		 * new array on each call.
		 */
		public final static kind[] values = kind.values();
	}
	
	public enum justification
	{
		left,
		center,
		right,
		full;
		
		public final static justification[] values = justification.values();
	}
	
	static final long BACKGROUND_UPDATE_MINUTES = 60L;
	/**
	 * Defaults are ordinals because the fields that take them are ints.
	 */
	static final int DEFAULTKIND = kind.wide.ordinal();
	static final int DEFAULTITEMSECONDS = 300;	// 5 minutes
	static final int DEFAULTURLMINUTES    = 60;			// 1 hour
	static final float DEFAULTHOURSPERDOWNLOAD = 1.0F;	// 1 hour
	static final int DEFAULTMAXDOCUMENTITEMS = 50;

	static final int DEFAULTTITLEFONTSIZE = 26;
	static final int DEFAULTDESCRIPTIONFONTSIZE = 16;
	static final int DEFAULTFONTCOLOR=0xFFAAAAAA;
	static final int DEFAULTBACKGROUNDCOLOR=0xFFDDDDDD;
	static final String DEFAULTHIDETEXT="hidden";
	static final int DEFAULTTITLEJUSTIFICATION = justification.left.ordinal();
	static final int DEFAULTDESCRIPTIONJUSTIFICATION = justification.left.ordinal();
	
	/**
	 * These limits are applied only in putFeedsToPreferences, and hours per download has only a
	 * lower bound.
	 */
	static public float MINHOURSPERDOWNLOAD = (float)0.25;
	static public int MINURLMINUTES = 1;
	static public int MAXURLMINUTES = 525949;	// about 1 year
	static public int MINMAXDOCUMENTITEMS=1;
	static public int MAXMAXDOCUMENTITEMS=500;
	static public int MINITEMSECONDS=5;
	static public int MAXITEMSECONDS=60*60*24;	// 1 day
	static public int MINTITLEFONTSIZE=10;
	static public int MAXTITLEFONTSIZE=100;
	static public int MINDESCRIPTIONFONTSIZE=10;
	static public int MAXDESCRIPTIONFONTSIZE=100;

	/**
	 * getImage1 and getImage2 return null unless the path names a readable file.
	 */
	static public String DEFAULTIMAGE1  = "/sdcard/videokiosk/widget/rss/background/image1.png";
	static public String DEFAULTIMAGE2  = "/sdcard/videokiosk/widget/rss/background/image2.png";
	static public String DEFAULTEXTRATEXT = "";
	
	/**
	 * Index into kind.values; saveBaseToSharedPreferences needs it in range 0 to 2.
	 */
	private int mKind;
	private float mHoursPerDownload;
	private int mNextURLMinutes;
	private int mMaxDocumentItems;
	private int mNextItemSeconds;
	private int mTitleFontSize;
	private int mDescriptionFontSize;
	private int mFontColor;
	private int mBackgroundColor;
	private String mHideText;
	/**
	 * Indices into justification.values, with the same range rule as mKind.
	 */
	private int mTitleJustification;
	private int mDescriptionJustification;
	private String mImage1;
	private String mImage2;

	private String mTag;
	private WeakReference<Context> mContextWR;
	
	/**
	 * Alternates between 0 and 1 through bumpBackground.
	 */
	private int mCurrentBackground = 0;
	private int mCurrentFeed = 0;
	/**
	 * Set true only by putFeedsToPreferences; nothing here reads it except its getter.
	 */
	private Boolean mFirstTime = false;
	
	private ArrayList<RSSFeed> mRSSFeeds = null;
	
	static final String kCurrentFeed = "kCurrentFeed";
	static final String kCurrentBackground = "kCurrentBackground";

	/**
	 * The tag is both the preferences file name and the widget ID, and every field falls back to
	 * its DEFAULT constant when its key is absent.
	 */
	public RSSWidget(Context C, String tag)
	{
		SharedPreferences itsPrefs;
		mTag = tag;
		itsPrefs = C.getSharedPreferences(tag, Context.MODE_PRIVATE);
		mContextWR = new WeakReference<Context>(C);
		
		mKind = ProviderFragment.getKindPreference(itsPrefs, getKindKey(), DEFAULTKIND);
		mHoursPerDownload = ProviderFragment.getFloatPreference(itsPrefs, getHoursPerDownloadKey(), DEFAULTHOURSPERDOWNLOAD);
		mNextURLMinutes = ProviderFragment.getIntPreference(itsPrefs, getNextURLMinutesKey(), DEFAULTURLMINUTES);
		mMaxDocumentItems = ProviderFragment.getIntPreference(itsPrefs, getMaxDocumentItemsKey(), DEFAULTMAXDOCUMENTITEMS);
		mNextItemSeconds = ProviderFragment.getIntPreference(itsPrefs, getNextItemSecondsKey(), DEFAULTITEMSECONDS);
		
		mTitleFontSize = ProviderFragment.getIntPreference(itsPrefs, getTitleFontSizeKey(), DEFAULTTITLEFONTSIZE);
		mDescriptionFontSize = ProviderFragment.getIntPreference(itsPrefs, getDescriptionFontSizeKey(), DEFAULTDESCRIPTIONFONTSIZE);
		mFontColor = ProviderFragment.getColorPreference(itsPrefs, getFontColorKey(), DEFAULTFONTCOLOR);
		mBackgroundColor = ProviderFragment.getColorPreference(itsPrefs, getBackgroundColorKey(), DEFAULTBACKGROUNDCOLOR);
		mHideText = itsPrefs.getString(getHideTextKey(), DEFAULTHIDETEXT);
		mTitleJustification = ProviderFragment.getJustificationPreference(itsPrefs, getTitleJustificationKey(), DEFAULTTITLEJUSTIFICATION);
		mDescriptionJustification = ProviderFragment.getJustificationPreference(itsPrefs, getDescriptionJustificationKey(), DEFAULTDESCRIPTIONJUSTIFICATION);
		
		mImage1 = itsPrefs.getString(getImage1Key(),DEFAULTIMAGE1);
		mImage2 = itsPrefs.getString(getImage2Key(),DEFAULTIMAGE2);
		
		// Built before the current feed is read, so the stored index can be checked against the
		// real feed count.
		mRSSFeeds = buildFeedList();
		
		try
		{
			// saveBaseToSharedPreferences and setCurrentFeed store this value with putInt, so
			// getInt is the normal path.
			mCurrentFeed = itsPrefs.getInt(getCurrentFeedKey(), 0);
		} 
		catch (Exception x)
		{
			// The stored value is not an int, so read it through the generic parser
			mCurrentFeed = ProviderFragment.getIntPreference(itsPrefs, getCurrentFeedKey(), 0);
		}
			
		// The stored index can outlast the feeds; for example index 3 with 2 feeds is reset to 0
		// and 0 is written back.
		if (mCurrentFeed>=mRSSFeeds.size())
		{
			setCurrentFeed(0);
		}
		
		// Not range checked here; bumpBackground folds any value of 1 or more back to 0.
		mCurrentBackground = ProviderFragment.getIntPreference(itsPrefs, getCurrentBackgroundKey(), 0);
	}
	
	/**
	 * Each RSSFeed reads its own entry for its index, and the loop stops at the first index with
	 * no URL, so a gap in the numbering ends the list. With the Context gone the list is empty.
	 */
	private ArrayList<RSSFeed> buildFeedList()
	{
		ArrayList<RSSFeed> feeds = new ArrayList<RSSFeed>();
		
		Context C = mContextWR.get();
		if (C==null) return feeds;
		
		int index=0;
		while (true)
		{
			RSSFeed rss = new RSSFeed(C, mTag, this, index);  
			if (rss.getURL()==null)
				break;	
			feeds.add(rss);
			index++;
		}
		return feeds;
	}
	
	/**
	 * Reads a configuration from itsPrefs under the same keys the getters name, clamps the numeric
	 * values, and writes a whole new widget state under tag.
	 */
	public static void putFeedsToPreferences(Context C, String tag, SharedPreferences itsPrefs)
	{
		Editor e = itsPrefs.edit();

		float hpd = ProviderFragment.getFloatPreference(itsPrefs, "kHoursPerDownload", DEFAULTHOURSPERDOWNLOAD);
		int mpf = ProviderFragment.getIntPreference(itsPrefs, "kMinutesPerFeed", DEFAULTURLMINUTES);
		int ipf = ProviderFragment.getIntPreference(itsPrefs, "kItemsPerFeed", DEFAULTMAXDOCUMENTITEMS);
		int spi = ProviderFragment.getIntPreference(itsPrefs, "kSecondsPerItem", DEFAULTITEMSECONDS);
		int tfs = ProviderFragment.getIntPreference(itsPrefs, "kFontSizeTitle", DEFAULTTITLEFONTSIZE);
		int dfs = ProviderFragment.getIntPreference(itsPrefs, "kFontSizeDescription", DEFAULTDESCRIPTIONFONTSIZE);
		// Worked clamps: hours 0.1 becomes 0.25, minutes 0 becomes 1, items 1000 becomes 500,
		// seconds 2 becomes 5.
		hpd = Math.max(hpd, MINHOURSPERDOWNLOAD);
		mpf = Math.min(Math.max(mpf, MINURLMINUTES), MAXURLMINUTES);
		ipf = Math.min(Math.max(ipf, MINMAXDOCUMENTITEMS), MAXMAXDOCUMENTITEMS);
		spi = Math.min(Math.max(spi, MINITEMSECONDS), MAXITEMSECONDS);
		tfs = Math.min(Math.max(tfs, MINTITLEFONTSIZE), MAXTITLEFONTSIZE);
		dfs = Math.min(Math.max(dfs, MINDESCRIPTIONFONTSIZE), MAXDESCRIPTIONFONTSIZE);
	
		int tc = ProviderFragment.getColorPreference(itsPrefs, "kColorText", DEFAULTFONTCOLOR);
		int bc = ProviderFragment.getColorPreference(itsPrefs, "kColorBackground", DEFAULTBACKGROUNDCOLOR);
		String ht = itsPrefs.getString("kTextHidden", DEFAULTHIDETEXT);

		int tj = ProviderFragment.getJustificationPreference(itsPrefs,"kJustificationTitle", DEFAULTTITLEJUSTIFICATION);
		int dj = ProviderFragment.getJustificationPreference(itsPrefs,"kJustificationDescription", DEFAULTDESCRIPTIONJUSTIFICATION);		
		
		int k = ProviderFragment.getKindPreference(itsPrefs, "kKindOfWidget", DEFAULTKIND);
		
		// Unlike the constructor these default to null; getImage1 then returns null because the
		// File constructor throws on a null path and the catch yields null.
		String pathImage1 = itsPrefs.getString("kPathImage1", null);
		String pathImage2 = itsPrefs.getString("kPathImage2", null);
		
		Set<String> listedFeeds = itsPrefs.getStringSet("kListOfFeeds", null);
		
		Set<String> feedsToShow = itsPrefs.getStringSet("kListOfSelectedFeeds", null);
		
		// The selected feeds win; an empty selection falls back to all listed feeds, and if both
		// are empty the single default feed is used.
		if (feedsToShow == null || feedsToShow.size() == 0 )
			feedsToShow = listedFeeds;
		
		if (feedsToShow == null || feedsToShow.size() == 0)
		{
			// default
			feedsToShow = new HashSet<String>();
			
			feedsToShow.add(DEFAULT_FEED); 
		}
	
		// The constructor loads the feeds already stored under this tag. The new feeds replace
		// them, and the stored ones past the new count are removed below.
		RSSWidget bmw = new RSSWidget(C,tag);
		// Copied first because getFeeds returns the live list, which the next line clears.
		ArrayList<RSSFeed> storedFeeds = new ArrayList<RSSFeed>(bmw.getFeeds());
		bmw.getFeeds().clear();
		bmw.setFirstTime(true);
		// These setters change memory only; the values reach storage in
		// saveBaseToSharedPreferences below.
		bmw.setKind(k);
		bmw.setHoursPerDownload(hpd);
		bmw.setNextURLMinutes(mpf);
		bmw.setMaxDocumentItems(ipf);
		bmw.setNextItemSeconds(spi);
		bmw.setTitleFontSize(tfs);
		bmw.setDescriptionFontSize(dfs);
		bmw.setFontColor(tc);
		bmw.setBackgroundColor(bc);
		bmw.setHideText(ht);
		
		bmw.setTitleJustification(tj);
		bmw.setDescriptionJustification(dj);
		
		bmw.setImage1(pathImage1);
		bmw.setImage2(pathImage2);
		
		int o=0;
		// Feeds get indices in the set's iteration order, which a Set does not define, not in any
		// order the user picked.
		Iterator<String> i = feedsToShow.iterator();
		while (i.hasNext())
		{
			RSSFeed ff = new RSSFeed(C,tag, bmw, o, i.next());
			bmw.addFeed(ff);
			o++;
		}
		// Stored entries past the new count must go, or buildFeedList would keep reading them;
		// with 5 stored and 3 new, entries 3 and 4 are removed and 0 to 2 are overwritten.
		for (int s = o; s < storedFeeds.size(); s++)
			storedFeeds.get(s).removeFromSharedPreferences();
		bmw.saveBaseToSharedPreferences();
		bmw.saveFeedsToSharedPreferences();
			
		e.apply();	
	}
	
	/**
	 * Rebuilds the list from storage when it is null, then appends r at the end.
	 */
	public void addFeed(RSSFeed r)
	{
		if (mRSSFeeds==null)
			mRSSFeeds = buildFeedList();
		mRSSFeeds.add(r);
		return;
	}
	
	/**
	 * Cycles 0, 1, 0; a stored 5 becomes 6 and then 0. The new value is persisted at once.
	 */
	public void bumpBackground()
	{
		int b = getCurrentBackground();
		b++;
		if (b>=2) b = 0;
		setCurrentBackground(b);
		return;
	}
	
	/**
	 * Calls getCurrentRSSFeedItem on the current feed and drops its result, then advances to the
	 * next feed and persists it.
	 */
	public void bumpFeed()
	{
		RSSFeed f = getCurrentRSSFeed();
		if (f!=null)
			f.getCurrentRSSFeedItem();
		
		int nextFeed = getCurrentFeed();
		nextFeed++;
		// With 3 feeds, index 2 becomes 3 and wraps to 0; with no feeds the index stays 0.
		if (nextFeed>=mRSSFeeds.size())
			nextFeed=0;
		setCurrentFeed(nextFeed);
		return;
	}
	
	/**
	 * Returns null when there are no feeds; an out of range index is reset to 0 and written back
	 * before use.
	 */
	public RSSFeed getCurrentRSSFeed()
	{
		ArrayList<RSSFeed> feeds = getFeeds();
		if (feeds==null)
		{
			return null;
		}
		if (feeds.size()==0)
		{
			return null;
		}	
		if (getCurrentFeed()>=feeds.size())
			setCurrentFeed(0);
		return feeds.get(getCurrentFeed());
	}
		
	/**
	 * Any failure, including a null path, gives null rather than an exception.
	 */
	public String getImage1()
	{
		try
		{
		 	File x = new File(mImage1);
			if (x.exists() && x.isFile() && x.canRead())
				return mImage1;
		}
		catch (Exception x)
		{
			
		}
		return null;
	}
	
	public String getImage2()
	{
		try
		{
		 	File x = new File(mImage2);
			if (x.exists() && x.isFile() && x.canRead())
				return mImage2;		
		}
		catch (Exception x)
		{
			
		}
		return null;
	}
	
	/**
	 * Each feed removes its own entries first, then the widget's own keys are removed in one
	 * batch.
	 */
	public void removeFromSharedPreferences()
	{
		Context C = mContextWR.get();
		if (C==null) return;
		
		SharedPreferences itsPrefs = C.getSharedPreferences(getWidgetIDString(),Context.MODE_PRIVATE);
		Editor e = itsPrefs.edit();
		
		Iterator<RSSFeed> i = mRSSFeeds.iterator();
		while (i.hasNext())
		{
			i.next().removeFromSharedPreferences();
		}
		
		e.remove(getKindKey());	
		e.remove(getCurrentFeedKey());	
		e.remove(getNextURLMinutesKey());
		e.remove(getMaxDocumentItemsKey());
		e.remove(getNextItemSecondsKey());
		e.remove(getTitleFontSizeKey());
		e.remove(getDescriptionFontSizeKey());
		e.remove(getFontColorKey());
		e.remove(getBackgroundColorKey());
		e.remove(getHideTextKey());
		
		e.remove(getTitleJustificationKey());
		e.remove(getDescriptionJustificationKey());

		e.remove(getImage1Key());
		e.remove(getImage2Key());
		
		e.remove(getCurrentBackgroundKey());
		
		e.apply();
	}
	
	/**
	 * Kind and justification are saved as names, numbers as decimal strings and the current feed
	 * as an int; commit writes synchronously, and the annotation silences the lint warning about
	 * that.
	 */
	@SuppressLint("ApplySharedPref")
	public void saveBaseToSharedPreferences()
	{
		Context C = mContextWR.get();
		if (C==null) return;
		
		SharedPreferences itsPrefs = C.getSharedPreferences(getWidgetIDString(),Context.MODE_PRIVATE);
		Editor e = itsPrefs.edit();
		
		// Throws if getKind is not a valid ordinal, so setKind callers must keep it in 0 to 2.
		e.putString(getKindKey(), kind.values[getKind()].name());
		e.putInt(getCurrentFeedKey(), getCurrentFeed());	
		e.putString(getNextURLMinutesKey(), ""+getNextURLMinutes());
		e.putString(getMaxDocumentItemsKey(), ""+getMaxDocumentItems());
		e.putString(getNextItemSecondsKey(), ""+getNextItemSeconds());
		e.putString(getHoursPerDownloadKey(), ""+getHoursPerDownload());
		
		e.putString(getTitleFontSizeKey(), ""+getTitleFontSize());
		e.putString(getDescriptionFontSizeKey(), ""+getDescriptionFontSize());
		// %08X prints the int as eight hex digits of its two's complement, so 0xFFAAAAAA becomes
		// #FFAAAAAA.
		e.putString(getFontColorKey(), String.format(Locale.US,"#%08X",getFontColor()));
		e.putString(getBackgroundColorKey(), String.format(Locale.US,"#%08X",getBackgroundColor()));
		e.putString(getHideTextKey(), getHideText());
		e.putString(getTitleJustificationKey(), justification.values[getTitleJustification()].name());
		e.putString(getDescriptionJustificationKey(), justification.values[getDescriptionJustification()].name());
		
		// Saves the checked path from getImage1, so a path that is not a readable file is saved as
		// null.
		e.putString(getImage1Key(), getImage1());
		e.putString(getImage2Key(), getImage2());
		
		e.commit();	
		
		return;
	}
	
	/**
	 * Each feed writes its own entry under its own index.
	 */
	public void saveFeedsToSharedPreferences()
	{
		Iterator<RSSFeed> i = mRSSFeeds.iterator();
		while (i.hasNext())
		{
			i.next().saveToSharedPreferences();
		}	
		return;
	}
	
	/**
	 * Writes to the tag's file immediately with apply; the value is not range checked.
	 */
	public void setCurrentBackground(int i)
	{
		Context C = mContextWR.get();
		if (C==null) return;
		
		SharedPreferences itsPrefs = C.getSharedPreferences(mTag,Context.MODE_PRIVATE);
		SharedPreferences.Editor e = itsPrefs.edit();
		mCurrentBackground=i;
		e.putInt(getCurrentBackgroundKey(), i);
		e.apply();	
		return; 
	}
	
	/**
	 * Persisted immediately like the background index; callers keep i within the feed count.
	 */
	public void setCurrentFeed(int i)
	{	
		Context C = mContextWR.get();
		if (C==null) return;
		
		SharedPreferences itsPrefs = C.getSharedPreferences(mTag,Context.MODE_PRIVATE);
		SharedPreferences.Editor e = itsPrefs.edit();
		
		mCurrentFeed=i;
		e.putInt(getCurrentFeedKey(), i);
		e.apply();	
		return;
	}
		
	@Override
	public String toString()
	{
		String image1 = getImage1();
		String image2 = getImage2();
		
		if (image1==null) image1="(null)";
		if (image2==null) image2="(null)";
		
		// Missing images show as (null), and the feed part shows only the current feed's URL and
		// the feed count.
		String rc = "VKRSSWIDGET = { WidgetID = " + getWidgetIDInt() +
				", Kind = " + getKind() + 
				", CurrentFeed = " + getCurrentFeed() + 
				", NextURLMinutes = " + getNextURLMinutes() +
				", MaxDocumentItems = " + getMaxDocumentItems() +
				", NextItemSeconds = " + getNextItemSeconds() +
				", BackgroundColor = " + getBackgroundColor() +
				", FontColor = " + getFontColor() +
				", TitleFontSize = " + getTitleFontSize() +
				", DescriptionFontSize = " + getDescriptionFontSize() +
				", HideText = " + getHideText() +
				", TitleJustification = " + getTitleJustification() +
				", DescriptionJustification = " + getDescriptionJustification() + 
				", Image1 = " + image1 +
				", Image2 = " + image2 + 
				", Feeds = { ";
				
				
		if (mRSSFeeds==null)
		{
			rc=rc+" (null) }";
		}
		else if (mRSSFeeds.size()==0)
			rc=rc+" (empty) }";
		else
			rc=rc+ " (" + mRSSFeeds.get(getCurrentFeed()).getURL() + "), " + "Size = " + mRSSFeeds.size() + " }"; 
		
		return rc;
	}
	
	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public String getBackgroundColorKey() {
		return "kColorBackground";
	}

	public Context getContext()
	{
		return mContextWR.get();
	}

	public int getCurrentBackground() {
	
		return mCurrentBackground;
	}

	public String getCurrentBackgroundKey() {
	
		return "kCurrentBackground";
	}

	public int getCurrentFeed() {
		return mCurrentFeed;
	}

	public String getCurrentFeedKey() {
		return kCurrentFeed;
	}

	/**
	 * Precondition: the list is non-empty and mCurrentFeed is in range, as the constructor and
	 * getCurrentRSSFeed arrange.
	 */
	public String getCurrentFeedURL() {
		return mRSSFeeds.get(mCurrentFeed).getURL();
	}

	public int getDescriptionFontSize() {
		return mDescriptionFontSize;
	}

	public String getDescriptionFontSizeKey() {
		return "kFontSizeDescription";
	}
	
	public int getDescriptionJustification() {
		return mDescriptionJustification;
	}

	public String getDescriptionJustificationKey() {
		return "kJustificationDescription";
	}

	public ArrayList<RSSFeed> getFeeds() {
		return mRSSFeeds;
	}

	public Boolean getFirstTime() {
		return mFirstTime;
	}
	
	public int getFontColor() {
		return mFontColor;
	}

	public String getFontColorKey() {
		return "kColorText";
	}
	
	public String getHideText() {
		return mHideText;
	}

	public String getHideTextKey() {
		return "kTextHidden";
	}

	public float getHoursPerDownload() {
		return mHoursPerDownload;
	}

	public String getHoursPerDownloadKey() {
		return "kHoursPerDownload";
	}

	public String getImage1Key() {
		return "kPathImage1";
	}

	public String getImage2Key() {
		return "kPathImage2";
	}

	public int getKind() {
		return mKind;
	}

	public String getKindKey() {
		return "kKindOfWidget";
	}
	
	public int getMaxDocumentItems() {
		return mMaxDocumentItems;
	}

	public String getMaxDocumentItemsKey() {
		return "kItemsPerFeed";
	}
	
	public int getNextItemSeconds() {
		return mNextItemSeconds;
	}  
	
	public String getNextItemSecondsKey() {
		return "kSecondsPerItem";
	}
	
	public int getNextURLMinutes() {
		return mNextURLMinutes;
	}
	  
	public String getNextURLMinutesKey() {
		return "kMinutesPerFeed";
	}
	
	public int getTitleFontSize() {
		return mTitleFontSize;
	}

	public String getTitleFontSizeKey() {
		return "kFontSizeTitle";
	}
	
	public int getTitleJustification() {
		return mTitleJustification;
	}
	
	public String getTitleJustificationKey() 
	{
		return "kJustificationTitle";
	}

	/**
	 * A numeric tag parses to its value, for example "42" gives 42; a non-numeric tag gives 0.
	 */
	public int getWidgetIDInt()
	{
		int rc = 0;
		try
		{	
			rc = Integer.parseInt(mTag);
		}
		catch (Exception x)
		{
			rc=0;
		}
		return rc;
	}
	
	/**
	 * Same string used as the preferences file name.
	 */
	public String getWidgetIDString()
	{
		return mTag;
	}
	
	public void setBackgroundColor(int i) {
		this.mBackgroundColor = i;
	}

	public void setDescriptionFontSize(int i) {
		this.mDescriptionFontSize = i;
	}
	
	public void setDescriptionJustification(int i) {
		this.mDescriptionJustification = i;
	}

	public void setFirstTime(Boolean firstTime)
	{
		mFirstTime = firstTime;
	}
	
	public void setFontColor(int i) {
		this.mFontColor = i;
	}

	public void setHideText(String hideText) {
		this.mHideText = hideText;
	}

	public void setHoursPerDownload(float i) {
		this.mHoursPerDownload = i;
	}

	public void setImage1(String s) 
	{
		this.mImage1 = s;
	}

	public void setImage2(String s) 
	{
		this.mImage2 = s;
	}

	/**
	 * Must be a valid ordinal of kind, since saveBaseToSharedPreferences indexes kind.values with
	 * it.
	 */
	public void setKind(int i) {
		this.mKind = i;
	}

	public void setMaxDocumentItems(int i) {
		this.mMaxDocumentItems = i;
	}

	public void setNextItemSeconds(int i) {
		this.mNextItemSeconds = i;
	}

	public void setNextURLMinutes(int i) {
		this.mNextURLMinutes = i;
	}

	public void setTitleFontSize(int i) 
	{
		this.mTitleFontSize = i;
	}
	
	public void setTitleJustification(int i) {
		this.mTitleJustification = i;
	}
}
