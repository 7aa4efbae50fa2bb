/*
 * Edits the background-audio settings: an audio URL or local file and an on/off checkbox, both
 * kept in the app's default shared preferences under keys from string resources. onCreate loads
 * the saved values into the views, with an empty URL and enabled by default, and wires the
 * buttons. The file button opens the file chooser, whose result fills the URL field. Done and the
 * up arrow both save with commit and close the screen.
 */
package com.galmelin.premiervideokiosk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.galmelin.btsdirectorychooser.FileChooserActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

public class BackgroundAudioURLActivity extends AppCompatActivity {
    EditText urlEditText;
    CheckBox enabledCheckBox;
    Button chooseFileButton;
    Button doneButton;
    Context context;
    SharedPreferences preferences;
    /**
     * Optional extra from the launching intent, forwarded to the chooser as its starting folder.
     */
    private String startingPath;
    private String chooserMessage;

    private void chooseFile(@SuppressWarnings("unused") View theView) {

        Intent intent = new Intent(this, FileChooserActivity.class);

        // Forwarded from this activity's own kChooserMessage extra, which may be missing.
        intent.putExtra("kChooserMessage", chooserMessage);

        if (startingPath != null) {
            intent.putExtra("kStartingPath", startingPath);
        }

        // Only files with these audio extensions are offered.
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("mp3");
        extensions.add("flac");
        extensions.add("wav");
        extensions.add("ogg");

        intent.putExtra(
                "kExtensions",
                extensions
        );

        // Request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2);

    }

    @SuppressLint("ApplySharedPref")
    public void saveSettings() {
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(
                context.getString(R.string.kBackgroundAudioURL),
                urlEditText.getText().toString());

        ed.putBoolean(
                context.getString(R.string.kEnableBackgroundAudio),
                enabledCheckBox.isChecked());
        // commit writes synchronously, so both values are stored before finish() closes the
        // screen.
        ed.commit();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent theData) {

        super.onActivityResult(requestCode, resultCode, theData);

        if (requestCode == 2) {
            if (resultCode == FileChooserActivity.RESULT_SELECTED) {
                String theSelectedURLString = theData.getStringExtra(
                        "selected_uri"
                );

                if (theSelectedURLString != null) {
                    try {
                        // The value is URL-decoded as UTF-8, so "%20" becomes a space; if decoding
                        // throws, the field keeps its old text.
                        theSelectedURLString = URLDecoder.decode(theSelectedURLString, "UTF-8");
                        urlEditText.setText(theSelectedURLString);
                    } catch (Exception ignored) {
                    }
                }
            } else if (resultCode == FileChooserActivity.RESULT_CLEARED) {
                // A cleared choice empties only the field; the stored URL changes when the
                // settings are saved.
                urlEditText.setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar;

        // Setting up the up arrow is optional; a missing action bar or a thrown exception leaves
        // the screen working without it.
        try {
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        } catch (Exception e) {
            // nothing to do if this fails
        }

        // Hides the status bar while this screen is shown.
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_backgroundaudiourl);

        Intent theIntent = getIntent();

        // Both extras may be absent, leaving the fields null; chooseFile then omits the starting
        // path.
        chooserMessage = theIntent.getStringExtra("kChooserMessage");
        startingPath = theIntent.getStringExtra("kStartingPath");

        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String savedURL = preferences.getString(context.getString(R.string.kBackgroundAudioURL), "");
        // The checkbox starts checked when no value has been saved yet.
        Boolean enabled = preferences.getBoolean(
                context.getString(R.string.kEnableBackgroundAudio),
                true
        );

        enabledCheckBox = findViewById(R.id.enabledCheckbox);
        urlEditText = findViewById(R.id.audioURL);

        chooseFileButton = findViewById(R.id.chooseFileButton);
        chooseFileButton.setOnClickListener(v -> chooseFile(v));
        doneButton = findViewById(R.id.doneButton);
        doneButton.setOnClickListener(v -> onDoneClicked(v));

        urlEditText.setText(savedURL);
        enabledCheckBox.setChecked(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem theItem) {

        int id = theItem.getItemId();

        // The up arrow saves like the Done button instead of discarding the edits.
        if (id == android.R.id.home) {
            saveSettings();
            return true;
        }

        return super.onOptionsItemSelected(theItem);
    }

    private void onDoneClicked(@SuppressWarnings("unused") View theView) {
        saveSettings();
    }
}
