/*
 * Builds one settings page for the RSS widget and writes each change the user makes into the
 * SharedPreferences supplied by the host ConfigureActivity. Text fields save when they lose focus,
 * popup-menu buttons save as soon as an item is picked, and the image buttons start a file chooser
 * whose result is saved in onActivityResult. After binding the views, onCreateView calls
 * handleXMLSettings. If a readable XML settings file exists, that step fills in and disables every
 * control whose value the file sets; otherwise it re-enables all of them. The parsed XMLSettings
 * is cached in a field and reused on later calls.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.galmelin.btsdirectorychooser.FileChooserActivity;
import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;

import java.io.File;
import java.util.ArrayList;

public class ConfigureFragment1 extends Fragment {

  /**
   * Tags the chooser request so onActivityResult can tell its result apart from other request
   * codes, which it ignores.
   */
  private static final int REQUEST_LOCAL_FILE = 102;
  /**
   * Set in onCreateView and used later for the SharedPreferences and the XML settings path, so
   * handlers here only work once the view has been created.
   */
  ConfigureActivity mActivity;

  Button mWidgetKindBN;
  EditText mHoursPerDownloadET;
  EditText mMinutesPerFeedET;
  EditText mItemsPerFeedET;
  EditText mSecondsPerItemET;
  EditText mFontSizeTitleET;
  EditText mFontSizeDescriptionET;
  EditText mColorTextET;
  EditText mColorBackgroundET;
  EditText mTextHiddenET;
  Button mJustificationTitleBN;
  Button mJustificationDescriptionBN;
  Button mChooseImage1BN;
  Button mChooseImage2BN;

  private String mPathToBackgroundFile = null; // used as a starting point for other file choosers
  /**
   * Null both before the first parse and after the file is found missing, so a file that appears
   * later gets parsed again.
   */
  XMLSettings mXMLSettings;                    // settings for this widget from an XML file if one was found

  /***********************************************************************************************
   * Opens the file chooser for picking a background image
   */
  private View.OnClickListener chooseImageButtonOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {

      // The clicked button's tag becomes the preference key, so one listener serves both image
      // buttons and each writes to its own key.
      Intent myIntent = new Intent(mActivity, FileChooserActivity.class);

      // Pass in the key with the settings to change and a message for the title
      String settingsKey = view.getTag().toString();
      // The chooser returns this key in its result as "kSettingsKey", and onActivityResult reads
      // it back from there because it doesn't know which button was clicked.
      myIntent.putExtra("kSettingsKey", settingsKey);
      myIntent.putExtra("kChooserMessage", "Choose background ");

      // If a starting path is known, start at that folder
      if(mPathToBackgroundFile != null) {
        myIntent.putExtra("kStartingPath", mPathToBackgroundFile);
      }

      // Pass the acceptable file extensions to limit the kind of files the user can click
      ArrayList<String> acceptedFileExtensions = new ArrayList<>();
      // Extensions are given in lower case and without the leading dot.
      acceptedFileExtensions.add("jpg");
      acceptedFileExtensions.add("jpeg");
      acceptedFileExtensions.add("png");
      acceptedFileExtensions.add("gif");
      acceptedFileExtensions.add("bmp");
      acceptedFileExtensions.add("webp");
      myIntent.putExtra("kExtensions", acceptedFileExtensions);

      // Started through the fragment rather than the activity, so the result comes back to this
      // fragment's onActivityResult.
      ConfigureFragment1.this.startActivityForResult(myIntent, REQUEST_LOCAL_FILE);

    }
  };

  /***********************************************************************************************
   * Re-enables all controls when no XML settings file is in use
   */

  public void clearXMLSettings() {

    // Enable everything
    mWidgetKindBN.setEnabled(true);
    // Only the enabled state is restored; text already filled in from an earlier XML file stays in
    // place.
    mHoursPerDownloadET.setEnabled(true);
    mMinutesPerFeedET.setEnabled(true);
    mItemsPerFeedET.setEnabled(true);
    mSecondsPerItemET.setEnabled(true);
    mFontSizeTitleET.setEnabled(true);
    mFontSizeDescriptionET.setEnabled(true);
    mColorTextET.setEnabled(true);
    mColorBackgroundET.setEnabled(true);
    mTextHiddenET.setEnabled(true);
    mJustificationTitleBN.setEnabled(true);
    mJustificationDescriptionBN.setEnabled(true);
    mChooseImage1BN.setEnabled(true);
    mChooseImage2BN.setEnabled(true);
  }

  /***********************************************************************************************
   * Fills in and disables the controls whose values are set by an XML settings file,
   * so the user can't change them
   */
  @SuppressLint("ApplySharedPref")
  public void disableBasedOnXMLSettings(XMLSettings xmlSettings) {

    // A null getter result means the file doesn't set that value, and the matching control is left
    // as it is and stays editable.
    String _mKindOfWidget = xmlSettings.getKindOfWidget();
    String _mHoursPerDownload = xmlSettings.getHoursPerDownload();
    String _mMinutesPerFeed = xmlSettings.getMinutesPerFeed();
    String _mItemsPerFeed = xmlSettings.getItemsPerFeed();
    String _mSecondsPerItem = xmlSettings.getSecondsPerItem();
    String _mFontSizeTitle = xmlSettings.getFontSizeTitle();
    String _mFontSizeDescription = xmlSettings.getFontSizeDescription();
    String _mColorText = xmlSettings.getColorText();
    String _mColorBackground = xmlSettings.getColorBackground();
    String _mTextHidden = xmlSettings.getTextHidden();
    String _mJustificationTitle = xmlSettings.getJustificationTitle();
    String _mJustificationDescription = xmlSettings.getJustificationDescription();
    String _mPathImage1 = xmlSettings.getPathImage1();
    String _mPathImage2 = xmlSettings.getPathImage2();

    if(_mKindOfWidget != null) {
      // Capitalises the first letter and lower-cases the rest to form the label, for example
      // "LIST" or "list" becomes "List".
      String firstLetterCapitalized = _mKindOfWidget.substring(0, 1).toUpperCase() + _mKindOfWidget.substring(1).toLowerCase();
      mWidgetKindBN.setText(firstLetterCapitalized);
      mWidgetKindBN.setEnabled(false);
    }

    if(_mHoursPerDownload != null) {
      // The value is only shown in the field, not written to preferences; the field's focus
      // listener is what saves text.
      mHoursPerDownloadET.setText(_mHoursPerDownload);
      mHoursPerDownloadET.setEnabled(false);
    }

    if(_mMinutesPerFeed != null) {
      mMinutesPerFeedET.setText(_mMinutesPerFeed);
      mMinutesPerFeedET.setEnabled(false);
    }

    if(_mItemsPerFeed != null) {
      mItemsPerFeedET.setText(_mItemsPerFeed);
      mItemsPerFeedET.setEnabled(false);
    }

    if(_mSecondsPerItem != null) {
      mSecondsPerItemET.setText(_mSecondsPerItem);
      mSecondsPerItemET.setEnabled(false);
    }

    if(_mFontSizeTitle != null) {
      mFontSizeTitleET.setText(_mFontSizeTitle);
      mFontSizeTitleET.setEnabled(false);
    }

    if(_mFontSizeDescription != null) {
      mFontSizeDescriptionET.setText(_mFontSizeDescription);
      mFontSizeDescriptionET.setEnabled(false);
    }

    if(_mColorText != null) {
      mColorTextET.setText(_mColorText);
      mColorTextET.setEnabled(false);
    }

    if(_mColorBackground != null) {
      mColorBackgroundET.setText(_mColorBackground);
      mColorBackgroundET.setEnabled(false);
    }

    if(_mTextHidden != null) {
      mTextHiddenET.setText(_mTextHidden);
      mTextHiddenET.setEnabled(false);
    }

    if(_mJustificationTitle != null) {
      String firstLetterCapitalized = _mJustificationTitle.substring(0, 1).toUpperCase() + _mJustificationTitle.substring(1).toLowerCase();
      mJustificationTitleBN.setText(firstLetterCapitalized);
      mJustificationTitleBN.setEnabled(false);
    }

    if(_mJustificationDescription != null) {
      String firstLetterCapitalized = _mJustificationDescription.substring(0, 1).toUpperCase() + _mJustificationDescription.substring(1).toLowerCase();
      mJustificationDescriptionBN.setText(firstLetterCapitalized);
      mJustificationDescriptionBN.setEnabled(false);
    }

    // For image paths only the button is disabled, because the button label doesn't show a path.
    if(_mPathImage1 != null) {
      mChooseImage1BN.setEnabled(false);
    }

    if(_mPathImage2 != null) {
      mChooseImage2BN.setEnabled(false);
    }
  }

  /***********************************************************************************************
   * Applies the XML settings file if one is readable, otherwise re-enables all controls
   */
  public void handleXMLSettings(){

    // See if we can generate use settings from an XML file
    String xmlSettingsPath = mActivity.getXMLSettingsPath();
    // The path comes from the host activity on each call.
    File file = new File(xmlSettingsPath);
    // A missing path, a directory or an unreadable file all count as having no XML settings.
    if (!(file.exists() && file.isFile() && file.canRead())) {
      mXMLSettings = null;
      clearXMLSettings();
      return;
    }

    // Parse the file once, then disable the controls it sets
    if(mXMLSettings == null) {
      // Parsed only while the cache is empty, so later calls keep using the first parse even if
      // the file's contents change.
      mXMLSettings = XMLSettings.parseXMLSettingsFile(file);
    }
    // Runs on every call, because each newly created view starts with all of its controls enabled.
    disableBasedOnXMLSettings(mXMLSettings);

  }

  /***********************************************************************************************
   * Override the activity result to do something when we get data back
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Hands the result to the default Fragment handling before this page checks the request code.
    super.onActivityResult(requestCode, resultCode, data);

    if (REQUEST_LOCAL_FILE == requestCode) {

      SharedPreferences sharedPref = mActivity.getSharedPreferences();
      SharedPreferences.Editor editor = sharedPref.edit();

      // Without data there's nothing to save
      if (data == null) {
        return;
      }
      String settingsKey = data.getStringExtra("kSettingsKey");

      if (FileChooserActivity.RESULT_SELECTED == resultCode) { // File got selected

        String filename = Uri.parse(data.getStringExtra("selected_uri")).getPath();
        editor.putString(settingsKey, filename);
        editor.apply();

      } else if (FileChooserActivity.RESULT_CLEARED == resultCode) { // Setting gets cleared

        // Clearing removes the key entirely rather than storing an empty string; any other result
        // code leaves the preference unchanged.
        editor.remove(settingsKey);
        editor.apply();

      }
    }
  }

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState
  ) {

    // The cast requires the host to be a ConfigureActivity; any other host throws
    // ClassCastException here.
    mActivity = (ConfigureActivity) getActivity();

    // Inflate and find the views
    View view = inflater.inflate(R.layout.rss_configure_fragment_page1, container, false);

    // Every id must exist in rss_configure_fragment_page1; otherwise the field is null and the
    // listener setup below throws.
    mWidgetKindBN = view.findViewById(R.id.widgetkindBN);
    mHoursPerDownloadET = view.findViewById(R.id.hoursperdownloadET);
    mMinutesPerFeedET = view.findViewById(R.id.minutesperfeedET);
    mItemsPerFeedET = view.findViewById(R.id.itemsperfeedET);
    mSecondsPerItemET = view.findViewById(R.id.secondsperitemET);
    mFontSizeTitleET = view.findViewById(R.id.fontsizetitleET);
    mFontSizeDescriptionET = view.findViewById(R.id.fontsizedescriptionET);
    mColorTextET = view.findViewById(R.id.colortextET);
    mColorBackgroundET = view.findViewById(R.id.colorbackgroundET);
    mTextHiddenET = view.findViewById(R.id.texthiddenET);
    mJustificationTitleBN = view.findViewById(R.id.justificationtitleBN);
    mJustificationDescriptionBN = view.findViewById(R.id.justificationDescriptionBN);
    mChooseImage1BN = view.findViewById(R.id.chooseimage1BN);
    mChooseImage2BN = view.findViewById(R.id.chooseimage2BN);

    // Event handlers
    mWidgetKindBN.setOnClickListener(view1 -> {
        // A new popup is built on every click, anchored to the button.
        Context context = view1.getContext();
        Button button = (Button) view1;
        //creating a popup menu
        PopupMenu popup = new PopupMenu(context, mWidgetKindBN);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.popupwidgetkindmu, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(item -> {

          SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
          button.setText(item.getTitle());
          // The menu item's title is stored as the value, so the saved string depends on the
          // titles in popupwidgetkindmu.
          editor.putString("kKindOfWidget", String.valueOf(item.getTitle()));
          editor.apply();

          return true;
        });

        //displaying the popup
        popup.show();

      });

    // Works like the widget-kind button but saves under "kJustificationTitle", using the
    // popupgravitymu menu.
    mJustificationTitleBN.setOnClickListener(view1 -> {
      Context context = view1.getContext();
      Button button = (Button) view1;
      //creating a popup menu
      PopupMenu popup = new PopupMenu(context, mJustificationTitleBN);
      //inflating menu from xml resource
      popup.getMenuInflater().inflate(R.menu.popupgravitymu, popup.getMenu());
      //adding click listener
      popup.setOnMenuItemClickListener(item -> {

        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        button.setText(item.getTitle());
        editor.putString("kJustificationTitle", String.valueOf(item.getTitle()));
        editor.apply();

        return true;
      });

      //displaying the popup
      popup.show();

    });

    // Shares popupgravitymu with the title button and differs only in its key,
    // "kJustificationDescription".
    mJustificationDescriptionBN.setOnClickListener(view1 -> {
      Context context = view1.getContext();
      Button button = (Button) view1;
      //creating a popup menu
      PopupMenu popup = new PopupMenu(context, mJustificationDescriptionBN);
      //inflating menu from xml resource
      popup.getMenuInflater().inflate(R.menu.popupgravitymu, popup.getMenu());
      //adding click listener
      popup.setOnMenuItemClickListener(item -> {

        SharedPreferences.Editor editor = mActivity.getSharedPreferences().edit();
        button.setText(item.getTitle());
        editor.putString("kJustificationDescription", String.valueOf(item.getTitle()));
        editor.apply();

        return true;
      });

      //displaying the popup
      popup.show();

    });

    // Both image buttons share one listener; the tag on each button decides which key its result
    // is saved under.
    mChooseImage1BN.setOnClickListener(chooseImageButtonOnClickListener);
    mChooseImage2BN.setOnClickListener(chooseImageButtonOnClickListener);

    // Each field is saved under its key only when it loses focus, so an edit in the field that
    // still has focus is not yet in the preferences.
    setFocusChangedListenerForView(mHoursPerDownloadET, "kHoursPerDownload");
    setFocusChangedListenerForView(mMinutesPerFeedET, "kMinutesPerFeed");
    setFocusChangedListenerForView(mItemsPerFeedET, "kItemsPerFeed");
    setFocusChangedListenerForView(mSecondsPerItemET, "kSecondsPerItem");
    setFocusChangedListenerForView(mFontSizeTitleET, "kFontSizeTitle");
    setFocusChangedListenerForView(mFontSizeDescriptionET, "kFontSizeDescription");
    setFocusChangedListenerForView(mColorTextET, "kColorText");
    setFocusChangedListenerForView(mColorBackgroundET, "kColorBackground");
    setFocusChangedListenerForView(mTextHiddenET, "kTextHidden");

    // Must run after all of the view fields above are bound, because it enables or disables them.
    handleXMLSettings();

    return view;
  }

  /***********************************************************************************************
   * A listener on a view for when the focus changes. Used for saving values to SharedPreferences
   * when the user modifies data
   *
   * @param view
   * @param key
   */
  private void setFocusChangedListenerForView(View view, String key) {

    // The cast below assumes the view is an EditText, which holds for every call in onCreateView.
    view.setOnFocusChangeListener((myView, hasFocus) -> {

      if (!hasFocus) {

        // Save the current value to the preferences
        SharedPreferences sharedPref = mActivity.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        // The raw text is stored as a string even for numeric fields such as hours or font size;
        // no parsing or range check happens here.
        editor.putString(key, String.valueOf(((EditText) myView).getText()));
        editor.apply();

      }
    });

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Adds nothing to the default behaviour; all view setup happens in onCreateView.
    super.onCreate(savedInstanceState);
  }
}
