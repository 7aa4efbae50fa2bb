package com.galmelin.fragmentwidget.dateandtime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import util.DocumentPathResolver;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;

import java.io.File;

/**
 * Activity to configure the Widget. The user has the option to choose the XML file with the settings
 * and to choose the images, text settings, etc.
 */
public class ConfigureActivity extends com.galmelin.fragmentwidget.basewidget.ConfigureActivity {

    /**
     * The leading slash in the child does not make it absolute here: File(parent, child) joins the
     * two, so the result stays under the widget folder.
     */
    public static final String DEFAULT_XML_PATH = new File(com.galmelin.fragmentwidget.basewidget.ConfigureActivity.DEFAULT_WIDGET_FOLDER,"/date/settings.xml").getAbsolutePath();
    public static final String DEFAULT_IMAGES_PATH = new File(com.galmelin.fragmentwidget.basewidget.ConfigureActivity.DEFAULT_WIDGET_FOLDER,"/date/images").getAbsolutePath();

    protected Button mChoosePathImagesBN;
    protected TextView mPathImagesET;
    protected EditText mSecondsImageTimeET;
    protected EditText mFontSizeTimeET;
    protected EditText mFontSizeDateET;
    protected EditText mColorTextET;
    protected Switch mBooleanShowDateSH;
    protected Switch mBooleanShowTimeSH;


    @Override
    public void setWidgetContentView() {
        setContentView(R.layout.dateandtime_configure_layout);
    }

    /**
     * Function to connect views to java objects and called from the super class before it retrieves
     * the preferences
     */
    @Override
    public void performExtraViewSetup()
    {
        super.performExtraViewSetup();
        mChoosePathImagesBN = findViewById(R.id.choosepathimagesBN);
        mPathImagesET = findViewById(R.id.pathimagesET);
        // The default images folder is shown until a picked folder or an XML value replaces the
        // text.
        mPathImagesET.setText(DEFAULT_IMAGES_PATH);

        mSecondsImageTimeET = findViewById(R.id.secondsimageET);
        mFontSizeTimeET = findViewById(R.id.fontsizetimeET);
        mFontSizeDateET = findViewById(R.id.fontsizedateET);
        mColorTextET = findViewById(R.id.colortextET);
        mBooleanShowDateSH = findViewById(R.id.booleanshowdateSH);
        mBooleanShowTimeSH = findViewById(R.id.booleanshowtimeSH);
    }

    //Handlers for onClick()

    /**
     * Handler for a onClick() that cancels the configuration activity
     * @param view The view that called this handler
     */
    @Override
    public void configureCancel(View view) {
        handleCancel();
    }

    /**
     * Method to apply the configuration to the FragmentProvider and exit the configuration activity
     * @param view THe view that called this handler
     */
    public void configureOK(View view) {
        handleOK(view);
        // handleOK has already set the result Intent, so finishing here returns RESULT_OK and the
        // widget identity to the caller.
        finish();
    }

    /**
     * Go thru all the elements on the UI, get the value from them and save them to the SharedPreferences and
     * the intent. The preferences will get used from the FragmentProvider
     * @param view The View pressed
     */
    @Override
    public void handleOK(View view) {
        // The base class saves its own settings first; the values below go into the same
        // SharedPreferences.
        super.handleOK(view);
        Intent resultValue = new Intent();

        // Save all values to the preferences for our widget
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        // Save things from UI
        String fontSizeDateString, fontSizeTimeString, secondsImageTimeString;

        // Text fields are stored exactly as typed. An empty field becomes an empty string, and
        // nothing here checks that it is a number or a colour.
        fontSizeDateString = mFontSizeDateET.getText().toString();
        fontSizeTimeString = mFontSizeTimeET.getText().toString();
        secondsImageTimeString = mSecondsImageTimeET.getText().toString();

        editor.putString("kPathImages",mPathImagesET.getText().toString());
        editor.putString("kSecondsImageTime",secondsImageTimeString);
        editor.putString("kFontSizeTime",fontSizeTimeString);
        editor.putString("kFontSizeDate",fontSizeDateString);
        editor.putString("kColorText",mColorTextET.getText().toString());
        // Switches are saved as the strings "true" or "false", not as booleans, so every value
        // under these keys is read back as a string.
        editor.putString("kBooleanShowDate",String.valueOf(mBooleanShowDateSH.isChecked()));
        editor.putString("kBooleanShowTime",String.valueOf(mBooleanShowTimeSH.isChecked()));
        editor.putInt("kIndexCurrentImage",0);    // Set the current image to zero so that the next time the FragmentWidget gets drawn, it will show the first image
        // apply() writes asynchronously; the XML path uses commit() instead.
        editor.apply();


        // Return the widget identity to the caller
        resultValue.putExtra("kWidgetID", mWidgetID);
        resultValue.putExtra("kWidgetName", mWidgetName);
        resultValue.putExtra("kWidgetPackage", mWidgetPackage);
        setResult(RESULT_OK, resultValue);

    }

    /**
     * Callback from the file picker/document picker for when the user selects which directory to use.
     * @param requestCode The request code to identify which picker
     * @param resultCode If the user chose a directory
     * @param data The intent from the picker on the result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String path = null; // Stores the path that the user chose
        File pathFile; // Stores the file that the user chose.

        // This section handles the value after the user choses the folder that holds the images
        switch (requestCode) {
            // This picker signals success with result code 1, which differs from RESULT_OK (-1).
            // The chosen folder comes back in the "selected_dir" extra.
            case 101:   // directory picker
                if (FileChooserActivity.RESULT_SELECTED == resultCode) {
                    Bundle extras = data.getExtras();
                    if( extras != null) {
                        path = extras.getString("selected_dir");
                    }
                }
                break;
            case 100:   // document tree picker
                if (RESULT_OK == resultCode){
                    Uri treeUri = data.getData();

                    // as persistable permission
                    final int takeFlags = data.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // takePersistableUriPermission exists only from API 19. Keeping the grant lets
                    // the folder stay readable after a restart.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && treeUri != null) {
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    }

                    Uri docUri = null;
                    // buildDocumentUriUsingTree needs API 21. Below that docUri stays null and is
                    // passed on as null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                                DocumentsContract.getTreeDocumentId(treeUri));
                    }
                    path = DocumentPathResolver.getPath(this, docUri);
                }
                break;
        }

        // A null path means the user cancelled, the request code is unknown, or the tree could not
        // be resolved.
        if( path != null) {
            pathFile = new File(path);
        } else {
            pathFile = null;
        }

        // check if this is accessible path, if not use the alternative path
        if( pathFile != null && !pathFile.canRead()) {
            // A path that exists but cannot be read is replaced by the external storage root, so
            // the field never shows an unreadable folder.
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // With no path the field keeps its previous value.
        if (path != null)
        {
            mPathImagesET.setText(path);
        }
    }

    /**
     * Reads the XML settings file and apply it to the preferences/UI of the activity
     * @param data The XML settings file
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void putPreferencesFromXMLSettings(XMLSettings data) {
        super.putPreferencesFromXMLSettings(data);
        Boolean changed = false;
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        String pathImages = data.getPathImages();
        String secondsImageTime = data.getSecondsImage();
        String fontSizeTime = data.getFontSizeTime();
        String fontSizeDate = data.getFontSizeDate();
        String colorText = data.getColorText();
        String booleanShowTime = data.getBooleanShowTime();
        String booleanShowDate = data.getBooleanShowDate();

        // A null value means the XML does not set that key, so the stored preference is left as it
        // was.
        if (pathImages != null) {
            changed = true;
            editor.putString("kPathImages", pathImages);
        }

        if (secondsImageTime != null) {
            changed = true;
            editor.putString("kSecondsImageTime", secondsImageTime);
        }

        if (fontSizeTime != null) {
            changed = true;
            editor.putString("kFontSizeTime", fontSizeTime);
        }

        if (fontSizeDate != null) {
            changed = true;
            editor.putString("kFontSizeDate", fontSizeDate);
        }

        if (colorText != null) {
            changed = true;
            editor.putString("kColorText", colorText);
        }

        if (booleanShowTime != null) {
            changed = true;
            editor.putString("kBooleanShowTime", booleanShowTime);
        }

        if (booleanShowDate != null) {
            changed = true;
            editor.putString("kBooleanShowDate", booleanShowDate);
        }

        if (changed) {
            // commit() writes synchronously, so the values are persisted before this method
            // returns. Nothing is written when the XML set no values.
            editor.commit();
        }
    }

    /**
     * Updates the UI based on the XML settings(disabling the editable Views)
     * @param xmlSettingsFromDefaultFile The XML settings file to give the view values from
     */
    @Override
    public void updateViewBasedOnXML(XMLSettings xmlSettingsFromDefaultFile) {
        super.updateViewBasedOnXML(xmlSettingsFromDefaultFile);

        String pathImages = xmlSettingsFromDefaultFile.getPathImages();
        String secondsImageTime = xmlSettingsFromDefaultFile.getSecondsImage();
        String fontSizeTime = xmlSettingsFromDefaultFile.getFontSizeTime();
        String fontSizeDate = xmlSettingsFromDefaultFile.getFontSizeDate();
        String colorText = xmlSettingsFromDefaultFile.getColorText();
        String booleanShowTime = xmlSettingsFromDefaultFile.getBooleanShowTime();
        String booleanShowDate = xmlSettingsFromDefaultFile.getBooleanShowDate();

        // A value from XML is shown and locked so the user cannot override it. A path also
        // disables the folder chooser button.
        if( pathImages != null){
            mPathImagesET.setText(pathImages);
            mPathImagesET.setEnabled(false);
            mChoosePathImagesBN.setEnabled(false);
        }

        if( secondsImageTime != null){
            mSecondsImageTimeET.setText(secondsImageTime);
            mSecondsImageTimeET.setEnabled(false);
        }

        if( fontSizeTime != null){
            mFontSizeTimeET.setText(fontSizeTime);
            mFontSizeTimeET.setEnabled(false);
        }

        if( fontSizeDate != null){
            mFontSizeDateET.setText(fontSizeDate);
            mFontSizeDateET.setEnabled(false);
        }

        if( colorText != null){
            mColorTextET.setText(colorText);
            mColorTextET.setEnabled(false);
        }

        if( booleanShowTime != null){
            // The XML stores booleans as text; getBooleanFromString turns that text into the
            // switch state.
            mBooleanShowTimeSH.setChecked(XMLSettings.getBooleanFromString(booleanShowTime));
            mBooleanShowTimeSH.setEnabled(false);
        }

        if( booleanShowDate != null){
            mBooleanShowDateSH.setChecked(XMLSettings.getBooleanFromString(booleanShowDate));
            mBooleanShowDateSH.setEnabled(false);
        }
    }

    /**
     * Handler for the onClick that enables all the editable UI elements again
     */
    @Override
    public void clearXMLSettings() {
        // Only the enabled state is restored; the values loaded from XML stay in the fields until
        // edited.
        mPathImagesET.setEnabled(true);
        mChoosePathImagesBN.setEnabled(true);
        mSecondsImageTimeET.setEnabled(true);
        mFontSizeTimeET.setEnabled(true);
        mFontSizeDateET.setEnabled(true);
        mColorTextET.setEnabled(true);
        mBooleanShowTimeSH.setEnabled(true);
        mBooleanShowDateSH.setEnabled(true);
    }

    /**
     * Handler for the UI, if the Time switch is turned OFF make sure the Date switch is ON
     * @param view The pressed View
     */
    public void showTime(View view) {
        // The two switch handlers keep at least one of time and date visible. Turning one off
        // forces the other on.
        if(!mBooleanShowTimeSH.isChecked()) {
            mBooleanShowDateSH.setChecked(true);
        }
    }

    /**
     * Handler for the UI, if the Date switch is OFF make sure the Time switch is ON
     * @param view The pressed View
     */
    public void showDate(View view) {
        if(!mBooleanShowDateSH.isChecked()) {
            mBooleanShowTimeSH.setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    /**
     * @return The default XML path
     */
    @Override
    public String getDefaultXMLSettingsPath() {return DEFAULT_XML_PATH;}
}
