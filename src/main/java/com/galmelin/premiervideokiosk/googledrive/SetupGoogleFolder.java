/*
 * Lets a signed-in Google user create a Drive folder, upload a test photo into it, and save its id
 * as the app's root Drive folder. Network work runs off the UI thread through AsyncTask. Each
 * static helper builds a fresh Drive client from the last signed-in account and the static
 * appContext, so onCreate must run first. The new folder id goes to default preferences under
 * folderIdKey and shows in the id view through a weak reference. It is copied to the
 * resource-named root-folder key only when Save is clicked.
 */
package com.galmelin.premiervideokiosk.googledrive;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galmelin.btsgoogledrive.ChooseGoogleDriveFolderActivity;
import com.galmelin.premiervideokiosk.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.drive.Drive;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

public class SetupGoogleFolder extends androidx.appcompat.app.AppCompatActivity {

    private static final String[] driveScopes = { Drive.SCOPE_FILE.getScopeUri() };

    /**
     * Key for the most recently created folder id; every reader defaults to "root" when it is
     * unset.
     */
    public static String folderIdKey = "kGoogleFolderID";

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Static so createDriveFolder and uploadPhoto can run without an activity instance; it is set
     * only in onCreate.
     */
    public static Context appContext;
    TextView folderIdView;
    EditText folderNameInput;
    Button createFolderButton;
    Button cancelButton;
    Button saveButton;
    Button uploadButton;

    /**
     * Weak so the static showStatus does not hold a finished activity's view. It points at
     * folderIdView, so statuses overwrite the shown folder id.
     */
    private static WeakReference<TextView>  statusViewRef;

    /**
     * Returns either the new folder id or the literal "Not signed in", and callers show both the
     * same way. The id is stored only after Drive returns it, so a failed create leaves the
     * previous folderIdKey value in place.
     */
    public static String createDriveFolder(String name) throws IOException {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(appContext);
        Account account = signInAccount != null ? signInAccount.getAccount() : null;
        if (account == null)
            return "Not signed in";

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(appContext, Arrays.asList(driveScopes))
                .setSelectedAccount(account).setBackOff(new ExponentialBackOff());
        credential.setSelectedAccount(account);
        com.google.api.services.drive.Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(ChooseGoogleDriveFolderActivity.getRootUrl(appContext))
                .setApplicationName("Video Kiosk")
                .build();

        File fileMetadata = new File();
        fileMetadata.setName(name);
        // This MIME type makes Drive create a folder rather than a file; setFields("id") trims the
        // response to the one field used.
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        File file = null;
        try {
            file = googleDriveService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(folderIdKey, file.getId());
            prefsEditor.apply();
            System.out.println("Folder ID: " + file.getId());
            return file.getId();
        } catch (GoogleJsonResponseException e) {
            System.err.println("Unable to create folder: " + e.getDetails());
            throw e;
        }
    }

    private void onSaveClick(View view)
    {
        // The field shows statuses too, so the folder id saved is the one kept under folderIdKey.
        prefsEditor.putString(getString(R.string.kCloudkGDriveRootFolderID), prefs.getString(folderIdKey, "root"));
        prefsEditor.apply();
        this.finish();
    }

    /**
     * Runs on an AsyncTask thread. Both success and failure are posted to the UI thread, since
     * showStatus writes to a view.
     */
    private void createFolderInBackground() {
        try {
            String name = folderNameInput.getText().toString();
            String folderId = createDriveFolder(name);
            runOnUiThread(() -> {
                showStatus(folderId);
            });
        } catch (Exception ex) {
            runOnUiThread(() -> showStatus(ex.getMessage()));
        }
    }

    private static void onUploadDone()
    {
    }

    /**
     * Uploads the fixed local file /sdcard/Pictures/1.jpg under the name "photo.jpg", with
     * folderId as its only parent. Returns null when no account is signed in.
     */
    public static File uploadPhoto(String folderId) throws IOException {
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(appContext);
        Account account = signInAccount != null ? signInAccount.getAccount() : null;
        if (account == null)
            return null;

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(appContext, Arrays.asList(driveScopes))
                .setSelectedAccount(account).setBackOff(new ExponentialBackOff());
        credential.setSelectedAccount(account);
        com.google.api.services.drive.Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setRootUrl(ChooseGoogleDriveFolderActivity.getRootUrl(appContext))
                .setApplicationName("Video Kiosk")
                .build();
        File fileMetadata = new File();
        fileMetadata.setName("photo.jpg");
        fileMetadata.setParents(Collections.singletonList(folderId));
        java.io.File filePath = new java.io.File("/sdcard/Pictures/1.jpg");
        FileContent mediaContent = new FileContent("image/jpeg", filePath);
        File file = null;
        try {
            file = googleDriveService.files().create(fileMetadata, mediaContent)
                    .setFields("id, parents")
                    .execute();
            System.out.println("File ID: " + file.getId());
            return file;
        } catch (GoogleJsonResponseException e) {
            System.err.println("Unable to upload file: " + e.getDetails());
            throw e;
        }
    }

    private void uploadPhotoInBackground() {
        try {
            // Uses the last created folder, or Drive's "root" alias when none was created.
            String folderId = prefs.getString(folderIdKey, "root");
            SetupGoogleFolder.uploadPhoto(folderId);
            runOnUiThread(() -> {
                onUploadDone();
            });
        } catch (Exception ex) {
            runOnUiThread(() -> showStatus(ex.getMessage()));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_google_folder);

        appContext = getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        prefsEditor = prefs.edit();

        createFolderButton = findViewById(R.id.btCreateFolder);
        cancelButton = findViewById(R.id.btSGFCancel);
        saveButton = findViewById(R.id.btSGFSave);
        uploadButton = findViewById(R.id.btUpload);

        folderIdView = findViewById(R.id.tvGoogleFolderId);
        folderNameInput = findViewById(R.id.etFolderName);
        statusViewRef = new WeakReference<TextView>(folderIdView);

        // Shows the stored folder id, or "root" before any folder exists.
        String folderId = prefs.getString(folderIdKey, "root");
        folderIdView.setText(folderId);

        cancelButton.setOnClickListener((view) -> onCancelClick(view));
        saveButton.setOnClickListener((view) -> onSaveClick(view));
        createFolderButton.setOnClickListener((view) -> onCreateFolderClick(view));
        uploadButton.setOnClickListener((view) -> onUploadClick(view));
    }

    private void onCancelClick(View view) {
        this.finish();
    }

    /**
     * Must run on the UI thread; it reads the weak reference set in onCreate.
     */
    private static void showStatus(String status) {
        statusViewRef.get().setText(status);
    }

    private void onCreateFolderClick(View view)
    {
        AsyncTask.execute(() -> createFolderInBackground());
    }

    private void onUploadClick(View view)
    {
        AsyncTask.execute(() -> uploadPhotoInBackground());
    }
}
