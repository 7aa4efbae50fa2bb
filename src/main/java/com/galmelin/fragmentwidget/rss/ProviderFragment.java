/*
 * Shows RSS feed items over a rotating background inside a fragment, using four self-reposting
 * jobs on handlers. Settings are copied from an RSSWidget built with the fragment's tag. The
 * layout and text styling are applied next, then restartHandler cancels old jobs and starts new
 * ones, and OnPreferencesUpdatedFromXML runs these three steps in that order. One job re-downloads
 * the feeds every mNextDownloadHours hours and one swaps between two background images hourly. One
 * watches the current feed's state and then moves to the next feed, and one shows the current item
 * and advances to the next. onDestroyView cancels all four jobs.
 */
package com.galmelin.fragmentwidget.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.ShowBackgroundTask;
import com.galmelin.fragmentwidget.basewidget.ShowImageTask;

import java.io.File;
import java.util.ArrayList;

/**
 * The fields hold the cached views, the settings copied from RSSWidget, and the handler and
 * runnable pairs of the four repeating jobs.
 */
public class ProviderFragment extends com.galmelin.fragmentwidget.basewidget.ProviderFragment {

    /**
     * Path of the background image shown last; the background job compares it with mImage2 to pick
     * the next one, and null means none has been shown yet.
     */
    String mCurrentImage;
     TextView mTitleTV;
     TextView mDescriptionTV;

     /**
      * Each handler is paired with a runnable that reposts itself on it, so removing that
      * handler's callbacks stops the job.
      */
     Handler mFeedHandler;
     Runnable mFeedRunnable;
     /**
      * Null until a ready feed starts item rotation; mFeedRunnable treats null as meaning the feed
      * state still needs checking.
      */
     Handler mFeedItemHandler;
     Runnable mFeedItemRunnable;
     Runnable mDownloadRunnable;
     Handler mDownloadHandler;
     Runnable mBackgroundRunnable;
     Handler mBackgroundHandler;

     String mHideText;
     int mTitleFontSize;
     int mDescriptionFontSize;
     int mFontColor;
     int mBackgroundColor;
     int mNextURLMinutes;
     int mItemSeconds;

     /**
      * Fractional hours between full re-downloads, e.g. 0.5 gives 1,800,000 ms.
      */
     float mNextDownloadHours;
     int mTitleJustification;
     int mDescriptionJustification;

     String mImage1;
     String mImage2;

     public static final String GLOBALRSSFEEDCACHEPREF = "GLOBALRSSFEEDCACHEPREF";

    /**
     * Ordinal of RSSWidget.kind, which selects the tall, wide or marquee layout.
     */
    int mKind;
    RSSWidget mRSSWidget;
    ArrayList<String> mFeeds;
    ArrayList<String> mSelectedFeeds;

     LinearLayout mMainLayout;
     LinearLayout mImageWrapperLayout;
     LinearLayout mTextAreaLayout;
     ImageView mImageIV;
     int mMaxDocumentItems;
     private static final int DEFAULT_BACKGROUND_SECONDS = (60 * 60);
     ImageView mBackgroundIV;

     /**
      * Copies the display settings from an RSSWidget opened with the fragment's tag, so each
      * fragment instance reads its own preferences. It needs the fragment attached, since
      * getActivity() must be non-null. It must run before setupViewElements and restartHandler,
      * which read these fields.
      */
     private void getPreferences() {
        Context context = this.getActivity().getApplicationContext();
        String prefsString = this.getTag();

        // standard settings
        SharedPreferences settings = context.getSharedPreferences(prefsString, Context.MODE_PRIVATE);
        mRSSWidget = new RSSWidget(context, prefsString);
          mKind              = mRSSWidget.getKind();
          mNextDownloadHours = mRSSWidget.getHoursPerDownload();
          mNextURLMinutes    = mRSSWidget.getNextURLMinutes();
          mItemSeconds       = mRSSWidget.getNextItemSeconds();
          mTitleFontSize     = mRSSWidget.getTitleFontSize();
          mDescriptionFontSize = mRSSWidget.getDescriptionFontSize();
          mFontColor           = mRSSWidget.getFontColor();
          mBackgroundColor     = mRSSWidget.getBackgroundColor();
          mTitleJustification       = mRSSWidget.getTitleJustification();
          mDescriptionJustification = mRSSWidget.getDescriptionJustification();
          mImage1                   = mRSSWidget.getImage1();
          mImage2                   = mRSSWidget.getImage2();
    }


    /**
     * Cancels all pending work and starts the four jobs afresh so changed settings take effect;
     * each job is posted once now and then reposts itself. new Handler() binds to the calling
     * thread's looper, so the jobs run on the thread that called this, where the views are
     * touched.
     */
    private void restartHandler() {

        if(null != mFeedHandler) {
            mFeedHandler.removeCallbacksAndMessages(null);
        }
        if(null != mFeedHandler) {
            mFeedHandler.removeCallbacksAndMessages(null);
        }
         if(null != mFeedItemHandler) {
           mFeedItemHandler.removeCallbacksAndMessages(null);
           // Cleared so that mFeedRunnable starts the item rotation again.
           mFeedItemHandler = null;
         }
         if(null != mBackgroundHandler) {
            mBackgroundHandler.removeCallbacksAndMessages(null);

          }
        if(null != mDownloadHandler) {
            mDownloadHandler.removeCallbacksAndMessages(null);
        }


        // Marks every feed as needing a download, downloads them all, then repeats after
        // mNextDownloadHours hours.
        mDownloadRunnable = new Runnable() {
            @Override
            public void run() {

                for(RSSFeed feed : mRSSWidget.getFeeds()) {
                    feed.setDownloadRequired(true);
                }
                downloadFeeds();

                // Example: 2.5 hours gives 2.5 * 3,600,000 = 9,000,000 ms; a value of 0 reposts
                // with no delay.
                mDownloadHandler.postDelayed(mDownloadRunnable,(long)(mNextDownloadHours * 60 * 60 * 1000));
            }
        };
        mDownloadHandler = new Handler();
        mDownloadHandler.post(mDownloadRunnable);

        // Picks the next of the two background images and shows it. If no path is set, or the file
        // is missing or unreadable, the plain background colour is shown instead.
        mBackgroundRunnable = new Runnable() {
            @Override
            public void run() {

              // alternate between the two background images
              if(mCurrentImage == null || mCurrentImage.equalsIgnoreCase(mImage2)) {
                  mCurrentImage = mImage1;
                  if(mCurrentImage == null) {
                      mCurrentImage = mImage2;
                  }
              } else {
                  mCurrentImage = mImage2;
                  if(mCurrentImage == null) {
                      mCurrentImage = mImage1;
                  }
              }
              if(mCurrentImage != null) {
                  File cachedFile = new File(mCurrentImage);
                  if (cachedFile.exists()) {
                      if (cachedFile.canRead()) {
                          new ShowImageTask(mBackgroundIV,mBackgroundIV, cachedFile)
                                  .execute(AsyncTask.THREAD_POOL_EXECUTOR);
                      } else {
                          new ShowBackgroundTask(mBackgroundIV, mBackgroundColor)
                                  .execute(AsyncTask.THREAD_POOL_EXECUTOR);
                      }
                  } else {
                      new ShowBackgroundTask(mBackgroundIV, mBackgroundColor).
                              execute(AsyncTask.THREAD_POOL_EXECUTOR);
                  }
              } else {
                  new ShowBackgroundTask(mBackgroundIV, mBackgroundColor)
                         .execute(AsyncTask.THREAD_POOL_EXECUTOR);
              }

              // DEFAULT_BACKGROUND_SECONDS * 1000 = 3,600,000 ms, one hour.
              mBackgroundHandler.postDelayed(mBackgroundRunnable,DEFAULT_BACKGROUND_SECONDS * 1000);
            }
        };
        mBackgroundHandler = new Handler();
        mBackgroundHandler.post(mBackgroundRunnable);

        // Until item rotation starts, this checks the current feed's state. Unknown, loading,
        // error or no feed each retry in 5 seconds, and any other state starts the item job. Once
        // rotation runs, each call skips the check and moves to the next feed every
        // mNextURLMinutes minutes.
        mFeedRunnable = new Runnable() {
            @Override
            public void run() {

                // restartHandler sets mFeedItemHandler to null, so after a restart the state is
                // checked again before any item is shown.
                if(mFeedItemHandler == null) {
                    RSSFeed currentFeed = mRSSWidget.getCurrentRSSFeed();
                    // No feed yet (none configured, no XML file): check again as for unknown.
                    if (currentFeed == null) {
                        mFeedHandler.postDelayed(mFeedRunnable, 5 * 1000);
                        return;
                    }
                    RSSFeedItem currentItem = currentFeed.getCurrentRSSFeedItem();
                    int state = currentFeed.getState();
                    if (RSSFeed.state.unknown.ordinal() == state) {
                        mFeedHandler.postDelayed(mFeedRunnable, 5 * 1000);
                        return;
                    }
                    // While loading, a placeholder icon, the app name and a loading message fill
                    // the views.
                    if (RSSFeed.state.loading.ordinal() == state) {
                        mImageIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_loading));
                        mTitleTV.setText(getString(R.string.app_name));
                        mDescriptionTV.setText(getString(R.string.message_loading_from_server));
                        mFeedHandler.postDelayed(mFeedRunnable, 5 * 1000);
                        return;
                    }

                    // On error, the error icon is shown, with the current item's text when there
                    // is an item. This feed is then asked to download again and the widget moves
                    // to the next feed before retrying.
                    if (RSSFeed.state.error.ordinal() == state) {
                        // show the error

                        mImageIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_error));
                        if (currentItem != null) {

                            String title = currentItem.getTitle();
                            String description = currentItem.getDescription();
                            mImageIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_error));
                            mTitleTV.setText(title);
                            mDescriptionTV.setText(description);
                        }

                        // try another feed
                        currentFeed.downloadFeedFromURL();
                        mRSSWidget.bumpFeed();
                        mFeedHandler.postDelayed(mFeedRunnable, 5 * 1000);
                        return;
                    }
                } // end state check

                // start the item rotation once, afterwards move on to the next feed
                if (mFeedItemHandler == null) {
                    // Posted at once, so the first item appears without waiting mItemSeconds.
                    mFeedItemHandler = new Handler();
                    mFeedItemHandler.post(mFeedItemRunnable);
                } else {
                    // The item job reads getCurrentRSSFeed on each run, so after this bump it
                    // shows the new feed's items.
                    mRSSWidget.bumpFeed();
                }

                // int arithmetic: 15 minutes gives 900,000 ms, and above 35,791 minutes the
                // product overflows.
                mFeedHandler.postDelayed(mFeedRunnable, mNextURLMinutes * 60 * 1000);
            }
        };


        // Shows the current feed's current item, then advances that feed's item pointer. It waits
        // mItemSeconds after showing an item, or 5 seconds when there is no feed or no item.
        mFeedItemRunnable = new Runnable() {
            @Override
            public void run() {

                // retry after 5 seconds when there is no item to show
                int nextRun = 5;
                RSSFeed currentFeed = mRSSWidget.getCurrentRSSFeed();
                if(currentFeed != null) {

                    RSSFeedItem currentItem = currentFeed.getCurrentRSSFeedItem();
                    if(currentItem != null) {

                        String title = currentItem.getTitle();
                        String description = currentItem.getDescription();
                        File cachedImageFile = currentItem.getImageCache();
                        mTitleTV.setText(title);
                        mDescriptionTV.setText(description);
                        // The image is shown only when the cached file exists and is readable;
                        // otherwise the wrapper is set to GONE so it takes no space in the layout.
                        if (cachedImageFile != null && cachedImageFile.exists() && cachedImageFile.canRead()) {
                            new ShowImageTask(mImageIV, mImageWrapperLayout, cachedImageFile).execute(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            mImageWrapperLayout.setVisibility(View.GONE);
                        }
                        nextRun = mItemSeconds;

                        // Advanced after display, so the next run shows the following item.
                        currentFeed.bumpFeedItem();

                    } // end item null check

                }// end feed null check

                mFeedItemHandler.postDelayed(mFeedItemRunnable, nextRun * 1000);
            }
        };

        // Posted last, after every runnable above has been assigned, so mFeedItemRunnable is set
        // before the feed job first runs.
        mFeedHandler = new Handler();
        mFeedHandler.post(mFeedRunnable);
    }


    /**
     * Maps a RSSWidget.justification ordinal to the view's gravity; an ordinal outside the enum's
     * range throws ArrayIndexOutOfBoundsException from values().
     */
    private void justifyTextView(int justificationAsInt, TextView tv) {

        RSSWidget.justification justificationAsEnum = RSSWidget.justification.values()[justificationAsInt];
        // When the description justification is left (as marquee mode sets it), left is used for
        // the description; the title keeps its own.
        justificationAsEnum = tv == mDescriptionTV && mDescriptionJustification == RSSWidget.justification.left.ordinal() ?
                RSSWidget.justification.left : justificationAsEnum;

        switch(justificationAsEnum) {
            case left:
                tv.setGravity(Gravity.LEFT);
                break;
            case right:
                tv.setGravity(Gravity.RIGHT);
                break;
            case center:
                tv.setGravity(Gravity.CENTER);
                break;

            // Full justification is left gravity plus inter-word justification, which the platform
            // offers only from API 26 (O); older devices show plain left alignment.
            case full:
                tv.setGravity(Gravity.LEFT);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    tv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                }
                break;
        }
    }

    /**
     * Sets orientation and sizes of the main, image and text areas from a RSSWidget.kind ordinal.
     * tall stacks image over text, each with full width and zero height. wide and marquee place
     * them side by side, each with full height and zero width.
     */
    private void setupLayout(int kindAsInt, View v) {
        RSSWidget.kind kindAsEnum = RSSWidget.kind.values()[kindAsInt];
        // An earlier marquee's single line goes; only the marquee case below sets it.
        mDescriptionTV.setSingleLine(false);
        mDescriptionTV.setEllipsize(null);

        switch(kindAsEnum) {
            case tall:
                mMainLayout.setOrientation(LinearLayout.VERTICAL);
                mImageWrapperLayout.setOrientation(LinearLayout.HORIZONTAL);
                mImageWrapperLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                mImageWrapperLayout.getLayoutParams().height = 0;
                mTextAreaLayout.setOrientation(LinearLayout.VERTICAL);
                mTextAreaLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                mTextAreaLayout.getLayoutParams().height = 0;
                break;
            case wide:
                mMainLayout.setOrientation(LinearLayout.HORIZONTAL);
                mImageWrapperLayout.setOrientation(LinearLayout.VERTICAL);
                mImageWrapperLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                mImageWrapperLayout.getLayoutParams().width = 0;
                mTextAreaLayout.setOrientation(LinearLayout.VERTICAL);
                mTextAreaLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                mTextAreaLayout.getLayoutParams().width = 0;
                break;
            // Marquee also turns the description into one scrolling line. setSelected(true) is
            // needed for a marquee to move, and a repeat limit of -1 repeats it without end. The
            // justification is forced to left, which setupViewElements applies because it calls
            // this method first.
            case marquee:
                mMainLayout.setOrientation(LinearLayout.HORIZONTAL);
                mImageWrapperLayout.setOrientation(LinearLayout.VERTICAL);
                mImageWrapperLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                mImageWrapperLayout.getLayoutParams().width = 0;
                mTextAreaLayout.setOrientation(LinearLayout.VERTICAL);
                mTextAreaLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
                mTextAreaLayout.getLayoutParams().width = 0;
                mDescriptionTV.setSelected(true);
                mDescriptionTV.setSingleLine(true);
                mDescriptionTV.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                mDescriptionTV.setMarqueeRepeatLimit(-1);
                mDescriptionJustification = RSSWidget.justification.left.ordinal();
                break;
        }
    }
    /**
     * Applies the layout, font sizes in dip units, font colour and justification; setupLayout must
     * come before justifyTextView because marquee changes mDescriptionJustification.
     */
    private void setupViewElements() {
        setupLayout(mKind,mView);

        mTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTitleFontSize);
        mTitleTV.setTextColor(mFontColor);
        mDescriptionTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mDescriptionFontSize);
        mDescriptionTV.setTextColor(mFontColor);

        // justify the text with setters
        justifyTextView(mTitleJustification,mTitleTV);
        justifyTextView(mDescriptionJustification, mDescriptionTV);

        return;
    }
    /**
     * Runs on each settings change: reload settings, restyle, then restart the jobs so new
     * intervals and images apply. The order matters because the later steps read the fields the
     * first step fills.
     */
    @Override
    public void OnPreferencesUpdatedFromXML() {
        super.OnPreferencesUpdatedFromXML();

        this.getPreferences();
        setupViewElements();
        restartHandler();

        return;
    }

    /**
     * Only inflates the layout; the views are looked up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("VKBUILTIN", "LayoutInflater invoked");
        return inflater.inflate(R.layout.rss_provider_fragment,container,false);
    }

    /**
     * Cancels all four jobs so no runnable writes to the destroyed views. mFeedItemHandler keeps
     * its value; restartHandler clears it on the next start.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // stop all pending work
        if(null != mFeedHandler) {
            mFeedHandler.removeCallbacksAndMessages(null);
        }
        if(null != mFeedItemHandler) {
            mFeedItemHandler.removeCallbacksAndMessages(null);
        }
        if(null != mBackgroundHandler) {
            mBackgroundHandler.removeCallbacksAndMessages(null);
        }
        if(null != mDownloadHandler) {
            mDownloadHandler.removeCallbacksAndMessages(null);
        }

        // the shared prefs are committed prior to killing the fragment
        String prefsString = this.getTag();
        Context context = this.getActivity().getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(prefsString, Context.MODE_PRIVATE);
        settings.edit().apply();

    }

    /**
     * The views must be cached before OnPreferencesUpdatedFromXML, which styles them and starts
     * the jobs that write to them.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v,savedInstanceState);

        // we need to cache the views for the service provider fragment
       mMainLayout      = v.findViewById(R.id.mainLL);
       mImageWrapperLayout = v.findViewById(R.id.imagewrapperLL);
       mTextAreaLayout  = v.findViewById(R.id.textareaLL);
       mImageIV         = v.findViewById(R.id.imageIV);
       mTitleTV         = v.findViewById(R.id.titleTV);
       mDescriptionTV    = v.findViewById(R.id.descriptionTV);
       mBackgroundIV    = v.findViewById(R.id.backgroundIV);

        checkAndPushXML();
        this.OnPreferencesUpdatedFromXML();
        setupXMLSettingsHandler();

        return;
    }


    /**
     * Calls downloadFeedFromURL on each feed the RSSWidget holds; the download job calls this
     * right after marking each feed as needing a download.
     */
    private void downloadFeeds() {

        for(RSSFeed feed : mRSSWidget.getFeeds()) {
            feed.downloadFeedFromURL();
        }
    }

}
