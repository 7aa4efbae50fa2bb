/*
 * Shows one folder at a time as a list, with entries and the adapter's labels kept in step so that
 * a clicked position maps straight to its File. Clicking a folder, or the ".." entry, lists that
 * folder in place. Clicking a file ends the activity with that file's URI. The select, clear and
 * cancel handlers end it with the shown folder, a cleared result, or a cancel.
 */
package com.galmelin.btsdirectorychooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galmelin.premiervideokiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lets the user browse folders and pick a file. Extras: "kChooserMessage" (shown on top),
 * "kStartingPath" (first folder) and "kExtensions" (the file extensions listed; all files when
 * absent). Ends with RESULT_SELECTED and the file's URI under "selected_uri", with RESULT_CLEARED
 * when the user clears the choice, or with RESULT_CANCELED. With "kChooseFolder" it lists folders
 * only and returns the folder shown, as a path under "selected_dir". Both results carry back the
 * caller's "kSettingsKey".
 */
public class FileChooserActivity extends Activity {

    public static final int RESULT_SELECTED = 1;
    public static final int RESULT_CLEARED = 2;

    /**
     * Parallel to the adapter's strings: index i in both is the same entry, which is why
     * showFolder clears and fills them together.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayList<String> extensions;
    private boolean chooseFolder;
    private ArrayAdapter<String> adapter;
    private TextView pathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.chooser_message)).setText(intent.getStringExtra("kChooserMessage"));
        // Extensions are given without the dot, e.g. "mp4"; wanted() adds the dot itself.
        extensions = intent.getStringArrayListExtra("kExtensions");
        chooseFolder = intent.getBooleanExtra("kChooseFolder", false);
        findViewById(R.id.chooser_select).setVisibility(chooseFolder ? View.VISIBLE : View.GONE);
        pathText = findViewById(R.id.chooser_path);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.chooser_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(entries.get(position)));

        String startingPath = intent.getStringExtra("kStartingPath");
        // A starting path that is not a directory, such as a previously chosen file, opens at its
        // parent folder.
        File start = startingPath != null ? new File(startingPath) : Environment.getExternalStorageDirectory();
        showFolder(start.isDirectory() ? start : start.getParentFile());
    }

    /**
     * Keeps an entry only if it is not hidden. In folder mode only directories pass. In file mode,
     * folders always pass, and a file passes when no extensions were given or its lower-cased name
     * ends in one, so "Clip.MP4" passes for "mp4".
     */
    private boolean wanted(File file) {
        if (file.isHidden()) return false;
        if (chooseFolder && !file.isDirectory()) return false;
        if (file.isDirectory() || extensions == null || extensions.isEmpty()) return true;
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith("." + extension.toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    /** Lists the parent folder first (as ".."), then the folders and wanted files in name order. */
    void showFolder(File folder) {
        entries.clear();
        adapter.clear();
        pathText.setText(folder.getAbsolutePath());
        File parent = folder.getParentFile();
        if (parent != null) {
            entries.add(parent);
            adapter.add("..");
        }
        // A null result, for a folder that cannot be listed, leaves only the ".." entry.
        // Arrays.sort compares whole paths, which within one folder is name order.
        File[] files = folder.listFiles(this::wanted);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    void open(File file) {
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_SELECTED, result().putExtra("selected_uri", Uri.fromFile(file).toString()));
            finish();
        }
    }

    private Intent result() {
        return new Intent().putExtra("kSettingsKey", getIntent().getStringExtra("kSettingsKey"));
    }

    public void selectClick(View v) {
        // Returns the folder currently shown, read back from the path label that showFolder sets.
        setResult(RESULT_SELECTED, result().putExtra("selected_dir", pathText.getText().toString()));
        finish();
    }

    public void clearClick(View v) {
        setResult(RESULT_CLEARED, result());
        finish();
    }

    public void cancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
