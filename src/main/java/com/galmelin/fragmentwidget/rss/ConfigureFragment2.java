/*
 * Lets the user keep a list of feed URLs, each with one line of extra text, and choose which feeds
 * are selected. Everything is saved to the activity's shared preferences: the URL list under
 * "kListOfFeeds", the selected feeds under "kListOfSelectedFeeds", and each extra text under the
 * MD5 of its URL. onCreateView loads and sorts the list and wires the list and buttons. A long
 * press chooses the row that update and remove then act on, held in mLastLongPressPos.
 * handleXMLSettings locks all editing when a readable XML settings file supplies its own feeds,
 * and clearXMLSettings unlocks it again.
 */
package com.galmelin.fragmentwidget.rss;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galmelin.fragmentwidget.MD5Hash;
import com.galmelin.fragmentwidget.R;
import com.galmelin.fragmentwidget.basewidget.xmlsettings.XMLSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigureFragment2 extends Fragment {
    private ConfigureActivity mActivity;
    Button addFeedButton;
    Button removeSelectedButton;
    Button updateSelectedButton;
    EditText mNewFeedURL;
    EditText mFeedExtraText;
    LinearLayout mMainFeedLL;
    FeedURLArrayAdapter adapter = null;
    ListView listView;
    /**
     * Backing list of the adapter: ArrayAdapter edits this same list on add and remove, so each
     * handler can rebuild the stored set from it afterwards.
     */
    ArrayList<String> feeds = null;
    /**
     * Position of the row chosen by long press, or -1 when none; update and remove use it as an
     * index into feeds.
     */
    int mLastLongPressPos = -1;

    /**
     * Parsed once and cached by handleXMLSettings, and reset to null when the file can no longer
     * be read.
     */
    XMLSettings mXMLSettings;

    /**
     * Saves the text of an EditText under key each time it loses focus; one editor is created at
     * setup and reused for every save.
     */
    private void setFocusChangedListenerForView(View view, final String key) {
        final SharedPreferences.Editor sharedPreferencesEditor =
                mActivity.getSharedPreferences()
                        .edit();
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                sharedPreferencesEditor.putString(key,
                        String.valueOf(((EditText) v).getText()));
                sharedPreferencesEditor.apply();
            }
        });
    }

    /**
     * Appends the typed URL and stores its extra text, then clears the inputs and any long-press
     * choice. An empty URL adds nothing, but the fields are still cleared and the feed set is
     * still rewritten.
     */
    private View.OnClickListener addNewFeedURLButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences.Editor sharedPreferencesEditor =
                    mActivity.getSharedPreferences().edit();
            String url = mNewFeedURL.getText().toString();
            String extra = mFeedExtraText.getText().toString();
            if (url.length() > 0) {
                adapter.add(url);
                sharedPreferencesEditor.putString(
                        MD5Hash.md5(url), extra);
            }
            mNewFeedURL.setText("");
            mFeedExtraText.setText("");
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);
            // Preferences hold a set, so order is dropped here and restored by sorting on load;
            // adding a URL that is already listed still leaves one entry in the set.
            sharedPreferencesEditor.putStringSet("kListOfFeeds", new HashSet<>(feeds));
            sharedPreferencesEditor.apply();
        }
    };

    /**
     * Rebuilds the selected set from the list's checked positions after each row tap, so the
     * stored selection follows the checkboxes.
     */
    private void updateChecked() {
        final SharedPreferences.Editor sharedPreferencesEditor =
                mActivity.getSharedPreferences().edit();
        Set<String> selectedFeeds = new HashSet<>();
        Boolean allChecked = false;
        SparseBooleanArray checked;
        checked = listView.getCheckedItemPositions();
        int size = checked.size();
        if (size == 0) {
            size = listView.getCount();
            allChecked = true;
        }
        for (int i = 0; i < size; i++) {
            int key = checked.keyAt(i);
            boolean value = checked.get(key);
            if (value || allChecked) {
                selectedFeeds.add(feeds.get(key));
            }
        }
        sharedPreferencesEditor.putStringSet("kListOfSelectedFeeds", selectedFeeds);
        sharedPreferencesEditor.apply();
    }

    /**
     * Removes the long-pressed feed. The checked flags of later rows are first shifted up by one,
     * so the checkboxes still line up with feeds once the adapter drops the row.
     */
    private View.OnClickListener removeSelectedButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences.Editor sharedPreferencesEditor =
                    mActivity.getSharedPreferences().edit();
            // The removed row's own flag is cleared so it is not carried over to another position.
            listView.setItemChecked(mLastLongPressPos, false);
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                int key = checked.keyAt(i);
                boolean value = checked.get(key);
                // E.g. removing row 2 while row 4 is checked: row 4 is cleared and row 3 is
                // checked, matching the feed that moves from index 4 to 3.
                if (key > mLastLongPressPos) {
                    if (value) {
                        listView.setItemChecked(key - 1, true);
                    }
                    listView.setItemChecked(key, false);
                }
            }
            // The extra text is keyed by the URL's MD5, so it is dropped while the URL can still
            // be read from feeds.
            sharedPreferencesEditor.remove(MD5Hash.md5(feeds.get(mLastLongPressPos)));
            // A removed feed must not stay selected: the selected feeds win over the list.
            Set<String> selected = new HashSet<>(mActivity.getSharedPreferences()
                    .getStringSet("kListOfSelectedFeeds", new HashSet<>()));
            selected.remove(feeds.get(mLastLongPressPos));
            sharedPreferencesEditor.putStringSet("kListOfSelectedFeeds", selected);
            // Removing through the adapter also removes the URL from feeds, and the set written
            // below is built from feeds.
            adapter.remove(feeds.get(mLastLongPressPos));
            adapter.notifyDataSetChanged();
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);
            sharedPreferencesEditor.putStringSet("kListOfFeeds", new HashSet<>(feeds));
            sharedPreferencesEditor.apply();
        }
    };

    /**
     * Replaces the URL of the long-pressed feed in place and stores the typed extra text under the
     * new URL's hash.
     */
    private View.OnClickListener updateSelectedButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences.Editor sharedPreferencesEditor =
                    mActivity.getSharedPreferences().edit();
            String url = mNewFeedURL.getText().toString();
            String extra = mFeedExtraText.getText().toString();
            if (url.length() > 0) {
                // A renamed feed stays selected under its new URL.
                Set<String> selected = new HashSet<>(mActivity.getSharedPreferences()
                        .getStringSet("kListOfSelectedFeeds", new HashSet<>()));
                if (selected.remove(feeds.get(mLastLongPressPos))) selected.add(url);
                sharedPreferencesEditor.putStringSet("kListOfSelectedFeeds", selected);
                // Set directly on the shared list, so notifyDataSetChanged is needed to redraw the
                // row.
                feeds.set(mLastLongPressPos, url);
                adapter.notifyDataSetChanged();
                sharedPreferencesEditor.putString(
                        MD5Hash.md5(url), extra);
            }
            mLastLongPressPos = -1;
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);
            sharedPreferencesEditor.putStringSet("kListOfFeeds", new HashSet<>(feeds));
            sharedPreferencesEditor.apply();
        }
    };

    /**
     * Re-enables the controls once no readable XML settings file is present.
     */
    public void clearXMLSettings() {
        adapter.setEnabled(true);
        addFeedButton.setEnabled(true);
        // Update and remove act on the long-pressed feed, so they wait for one.
        updateSelectedButton.setEnabled(mLastLongPressPos >= 0);
        removeSelectedButton.setEnabled(mLastLongPressPos >= 0);
        mNewFeedURL.setEnabled(true);
        mFeedExtraText.setEnabled(true);
    }

    @SuppressLint("ApplySharedPref")
    public void disableBasedOnXMLSettings(XMLSettings xmlSettings) {
        ArrayList<String> xmlSettingsFeeds;
        xmlSettingsFeeds = xmlSettings.getFeeds();
        if (xmlSettingsFeeds != null && xmlSettingsFeeds.size() > 0) {
            adapter.setEnabled(false);
            addFeedButton.setEnabled(false);
            updateSelectedButton.setEnabled(false);
            removeSelectedButton.setEnabled(false);
            mNewFeedURL.setEnabled(false);
            mFeedExtraText.setEnabled(false);
        }
    }

    /**
     * Checks the file at the activity's XML settings path on every call. The file is parsed only
     * the first time it is found, so later changes to it are not read again while it stays
     * present.
     */
    public void handleXMLSettings() {
        String xmlSettingsPath = mActivity.getXMLSettingsPath();
        File xmlSettingsFile = new File(xmlSettingsPath);
        if (xmlSettingsFile.exists() &&
                xmlSettingsFile.isFile() &&
                xmlSettingsFile.canRead()) {
            if (mXMLSettings == null) {
                mXMLSettings = XMLSettings.parseXMLSettingsFile(xmlSettingsFile);
            }
            disableBasedOnXMLSettings(mXMLSettings);
        } else {
            mXMLSettings = null;
            clearXMLSettings();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws if the hosting activity is not a ConfigureActivity; every handler
        // reaches preferences through this reference.
        mActivity = (ConfigureActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.rss_configure_fragment_page2, container, false);
        SharedPreferences sharedPreferences = mActivity.getSharedPreferences();
        // A null default tells a missing key apart from a stored set and gives an empty list on
        // first use.
        Set<String> feedsSet = sharedPreferences.getStringSet("kListOfFeeds", null);
        if (feedsSet != null) {
            feeds = new ArrayList<>(feedsSet);
        } else {
            feeds = new ArrayList<>();
        }
        // Sorted case-insensitively because the stored set has no order; from here on, list
        // positions index into feeds.
        Collections.sort(feeds, String.CASE_INSENSITIVE_ORDER);
        mNewFeedURL = inflatedView.findViewById(R.id.newfeedurltext);
        mFeedExtraText = inflatedView.findViewById(R.id.feedextraline);
        mMainFeedLL = inflatedView.findViewById(R.id.mainFeedLL);

        listView = inflatedView.findViewById(R.id.list);
        listView.setLongClickable(true);
        // A first long press, or one on a different row, loads that feed's URL and extra text into
        // the fields and enables update and remove. Long-pressing the chosen row again clears the
        // fields and the choice.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            String feedURL = adapter.getItem(position);
            // A null item becomes an empty string so the hash lookup still gets a string.
            if (feedURL == null) {
                feedURL = "";
            }
            final String appendText = sharedPreferences.getString(
                    MD5Hash.md5(feedURL), "");
            if (mLastLongPressPos < 0) {
                mNewFeedURL.setText(feedURL);
                mFeedExtraText.setText(appendText);
                mLastLongPressPos = position;
                updateSelectedButton.setEnabled(true);
                removeSelectedButton.setEnabled(true);
            } else {
                if (position == mLastLongPressPos) {
                    mNewFeedURL.setText("");
                    mFeedExtraText.setText("");
                    mLastLongPressPos = -1;
                    updateSelectedButton.setEnabled(false);
                    removeSelectedButton.setEnabled(false);
                } else {
                    mNewFeedURL.setText(feedURL);
                    mFeedExtraText.setText(appendText);
                    mLastLongPressPos = position;
                    updateSelectedButton.setEnabled(true);
                    removeSelectedButton.setEnabled(true);
                }
            }
            // Returning true consumes the long press, so it does not also count as a tap.
            return true;
        });
        // The multiple-choice row layout gives each feed a checkbox, which CHOICE_MODE_MULTIPLE
        // tracks per position.
        adapter = new FeedURLArrayAdapter(mActivity, android.R.layout.simple_list_item_multiple_choice,
                feeds);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> updateChecked());
        addFeedButton = inflatedView.findViewById(R.id.addfeed);
        addFeedButton.setOnClickListener(addNewFeedURLButtonOnClickListener);
        updateSelectedButton = inflatedView.findViewById(R.id.updatefeed);
        updateSelectedButton.setOnClickListener(updateSelectedButtonOnClickListener);
        // Update and remove start disabled because no row has been long-pressed yet.
        updateSelectedButton.setEnabled(false);
        removeSelectedButton = inflatedView.findViewById(R.id.deleteselected);
        removeSelectedButton.setOnClickListener(removeSelectedButtonOnClickListener);
        removeSelectedButton.setEnabled(false);
        // Runs last so the XML lock overrides the enabled states set above.
        handleXMLSettings();

        return inflatedView;
    }
}
