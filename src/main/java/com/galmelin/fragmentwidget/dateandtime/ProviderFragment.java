package com.galmelin.fragmentwidget.dateandtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.ShowImageTask;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Provider class that supplies the images, text size, color, etc. from the settings for the date and time.
 * The fragment shows the user a time clock and cycles through a set of images provided.
 */
public class ProviderFragment extends com.galmelin.fragmentwidget.basewidget.ProviderFragment {
    TextView mDateTV;
    TextView mTimeTV;
    ImageView mImageIV;

    Handler mHandler;
    Runnable mRunnable;
    ReloadFilesTask mReloadFilesAsyncTask;
    ShowImageTask mShowImageAsyncTask;

    File[] mImages;
    String mImagesFolder;
    int mColorText;
    public boolean mShowDate;
    public boolean mShowTime;
    int mFontSizeDate;
    int mFontSizeTime;
    int mSecondsImageTime;
    int mCurrentImage;

    public ProviderFragment() {
        // Required empty public constructor
    }

    /**
     * Grabs the images from the folder selected by the user in the configuration/XML file from the getPreferences()
     * @param folderPath where the images are located
     */
    private void getImages( String folderPath) {
        File imagesFolder = new File(folderPath);
        // listFiles returns null when the folder is missing, is not a directory or cannot be read.
        // The handler then keeps retrying the reload on every tick.
        mImages = imagesFolder.listFiles(( File dir, String name) -> {
            // The extension match ignores case, so "PHOTO.JPG" is accepted.
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.endsWith(".jpg") || lowercaseName.endsWith(".jpeg")) {
                return true;
            } else if (lowercaseName.endsWith(".gif")) {
                return true;
            } else if (lowercaseName.endsWith(".bmp")) {
                return true;
            } else if (lowercaseName.endsWith(".webp")) {
                return true;
            } else if (lowercaseName.endsWith(".png")) {
                return true;
            } else {
                return false;
            }
        });

    }

    /**
     * Shows the current image to the ImageView. Gets called from the HandlerCallback through the AsyncTask
     * @param imageView The ImageView the images will be shown on
     */
    private void showCurrentImage(ImageView imageView) {
        if (mImages != null && mImages.length > 0) {
            // A saved index can exceed the current list, for example after files were removed, so
            // it wraps to the first image.
            if( mCurrentImage >= mImages.length) {  // reset the index to out of bounds
                mCurrentImage = 0;
            }

            mShowImageAsyncTask = new ShowImageTask(imageView, imageView, mImages[mCurrentImage]);
            mShowImageAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The index advances even when there are no images. The wrap above and the handler's
        // bounds check bring it back to 0.
        mCurrentImage++;
    }

    /**
     * Callback to be notified if the configuration/XML settings were updated and to refresh the preferences
     * and view elements of the Fragment
     */
    @Override
    public void OnPreferencesUpdatedFromXML() {
        super.OnPreferencesUpdatedFromXML();

        // Order matters: the views and the handler both read the fields filled by
        // getPreferences(). The handler is restarted last because it uses the folder and the
        // interval.
        getPreferences();   // Retrieve the new preferences
        setupViewElements();    // Set the view again based on the updated preferences

        restartHandler(); // Restart the image cycling
    }

    /**
     * Reads the widget's settings from the SharedPreferences stored under this fragment's tag
     */
    @SuppressWarnings("SpellCheckingInspection")
    public void getPreferences()
    {
        // This needs the fragment to be attached, because getActivity() is dereferenced.
        Context context = getActivity().getApplicationContext();
        // Settings are keyed by the fragment tag, so each widget instance keeps its own
        // preferences file.
        SharedPreferences SP = context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);

        mImagesFolder = SP.getString("kPathImages",ConfigureActivity.DEFAULT_IMAGES_PATH);
        // Defaults: 60 seconds per image, white text, both lines shown, date 16 and time 32.
        mSecondsImageTime = com.galmelin.fragmentwidget.basewidget.ProviderFragment.getIntPreference(SP,"kSecondsImageTime", 60);
        mColorText = com.galmelin.fragmentwidget.basewidget.ProviderFragment.getColorPreference(SP,"kColorText", Color.WHITE);
        mShowDate = getBooleanPreference(SP,"kBooleanShowDate",true);
        mShowTime = getBooleanPreference(SP,"kBooleanShowTime",true);
        mFontSizeDate = com.galmelin.fragmentwidget.basewidget.ProviderFragment.getIntPreference(SP,"kFontSizeDate", 16);
        mFontSizeTime = com.galmelin.fragmentwidget.basewidget.ProviderFragment.getIntPreference(SP,"kFontSizeTime", 32);
        // This resumes from the index saved in onDestroyView; saving from ConfigureActivity resets
        // it to 0.
        mCurrentImage = SP.getInt("kIndexCurrentImage",0);
    }

    /**
     * Lifecycle method to delete the Handler and AsyncTasks
      */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Remove the asynctasks
        if( mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        if(mReloadFilesAsyncTask != null) {
            mReloadFilesAsyncTask.cancel(true);
            mReloadFilesAsyncTask = null;
        }

        if(mShowImageAsyncTask != null) {
            mShowImageAsyncTask.cancel(true);
            mShowImageAsyncTask = null;
        }

        // Save the current image index
        Context context = getActivity().getApplicationContext();
        SharedPreferences SP = context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = SP.edit();
        // The index is persisted so a recreated view continues the slideshow where it stopped.
        editor.putInt("kIndexCurrentImage", mCurrentImage);
        editor.apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The views must be found before OnPreferencesUpdatedFromXML, because setupViewElements
        // uses them.
        mTimeTV = view.findViewById(R.id.time_tv);
        mDateTV = view.findViewById(R.id.date_tv);
        mImageIV = view.findViewById(R.id.wid_iv);

        checkAndPushXML();

        OnPreferencesUpdatedFromXML();
        setupXMLSettingsHandler();
    }

    /**
     * Resets the Handler instance and restarts it
     */
    public void restartHandler() {
        // If we have a previous handler stop it and remove any callbacks
        if( mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        // Create and execute the handler
        mHandler = new Handler();

        // Define what to do when the handler runs
        mRunnable = () -> {
            // If we don't have any images, we need to reload the list
            if (mImages == null) {
                // The reload task also shows the current image when it finishes, so nothing is
                // shown directly on this tick.
                mReloadFilesAsyncTask = new ReloadFilesTask(this);
                mReloadFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // If we exceeded the index for all images we need to reset and reload the list
            } else if (mCurrentImage >= mImages.length) {
                // After the last image the list is reloaded, so files added to or removed from the
                // folder are picked up on each pass.
                mCurrentImage = 0;

                mReloadFilesAsyncTask = new ReloadFilesTask(this);
                mReloadFilesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {    //  We have images
                // if we still have images to cycle thru and there isn't a running ReloadFiles task we can use the
                // current list to change the images
                if( mImages.length > 0) {
                    // if we have a thread object and it is done we might as well clear it out so we can start one.
                    if (mReloadFilesAsyncTask != null && mReloadFilesAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                        mReloadFilesAsyncTask = null;
                    }

                    // if we don't have a running ReloadFiles task then we can show the current image
                    if (mReloadFilesAsyncTask == null) {
                        showCurrentImage(mImageIV);
                    }
                }
            }

            // Finally we need to reset the handler for the next delay
            mHandler.postDelayed(mRunnable, mSecondsImageTime * 1000);
        };

        // Start the handler
        mHandler.post(mRunnable);
    }

    /**
     * Setup the UI based on the current preferences
     */
    public void setupViewElements()
    {
        mTimeTV.setTextColor(mColorText);       // Clock Text Color
        mDateTV.setTextColor(mColorText);       // Date text Color

        if( !mShowDate ) {
            mDateTV.setVisibility(View.GONE);
        } else {
            mDateTV.setVisibility(View.VISIBLE);
        }

        // setTextSize with a plain number uses scaled pixels (sp).
        mDateTV.setTextSize(mFontSizeDate);     // Font size of the date text

        if (!mShowTime ) {
            mTimeTV.setVisibility(View.GONE);
        } else {
            mTimeTV.setVisibility(View.VISIBLE);
        }

        mTimeTV.setTextSize(mFontSizeTime); // Font size of the clock
    }

    /**
     * Grabs the current images from the Folder
     * Used by the ReloadFilesTask
     */
    static void loadImagesFromFolder(ProviderFragment fragment, String path) {fragment.getImages(path);}

    /**
     * Shows the current image index on the ImageView
     * Used by the ReloadFilesTask
     */
    static void showCurrentImageOnView(ProviderFragment fragment, ImageView view) {fragment.showCurrentImage(view);}


    /**
     * AsyncTask that calls the loadImagesFromFolder() to grab the available images and then shows the
     * current image based on the most current list of files
     */
    private static class ReloadFilesTask extends AsyncTask<Object, Void, Void>
    {
        /**
         * The weak reference keeps a running task from holding a destroyed fragment in memory.
         */
        WeakReference<ProviderFragment> mProviderFragmentWR;

        ReloadFilesTask(ProviderFragment fragment) {
            mProviderFragmentWR = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Object... arg0) {
            ProviderFragment fragment = mProviderFragmentWR.get();
            if( fragment != null) {
                // This runs off the main thread and replaces mImages.
                loadImagesFromFolder(fragment, fragment.mImagesFolder);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ProviderFragment fragment = mProviderFragmentWR.get();
            if( fragment != null) {
                // This runs on the main thread, so the ImageView can be used here. It also
                // advances the image index.
                showCurrentImageOnView(fragment, fragment.mImageIV);
            }
        }
    }

    /**
     * Callback from the activity, tell the activity what the current context is
     * @param context The context from the activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Callback on create to inflate the layout of the FragmentWidget
     * @param inflater used to inflate the view of the FragmentWidget
     * @param container The parent view of the Fragment
     * @param savedInstanceState The current state
     * @return The view of the FragmentWidget
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Setup the view for the FragmentWidget
        return inflater.inflate(R.layout.dateandtime_provider_fragment,container,false);
    }
}
