/*
 * An Android screen that lets the user browse folders on a personal cloud account and hands the
 * chosen folder's id, path and account details back to the calling activity. A stack of folder
 * paths records the current position: navigating pushes or pops it and starts FolderLoadTask,
 * which fetches the folder on top of the stack (or the root when it is empty) off the UI thread,
 * sets the title, then starts FileListTask to list the contents and split them between a directory
 * adapter and a file adapter. Both tasks hold the activity only through weak references and skip
 * UI work when it is gone or finishing. Controls are disabled while a load runs and re-enabled
 * when the listing ends, fails or is cancelled. Sign-in happens in a separate activity started for
 * a result, and only when a network is connected.
 */
package com.galmelin.btspersonalcloud;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.storage.CustomGridView;
import app.storage.RemoteFileAdapter;
import com.galmelin.btswifisettings.WifiSettingsActivity;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import res.LayoutIds;
import res.ViewIds;

import permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/*
  Select a Personal Cloud Folder from the user drive
 */

public class ChoosePersonalCloudFolderActivity extends androidx.appcompat.app.AppCompatActivity
        implements PermissionHelper.PermissionCallbacks {

    /**
     * Paths of the folders entered, with the current one on top; an empty stack means the root. It
     * is saved across recreation in onSaveInstanceState.
     */
    private Stack<String> navigationStack;
    /**
     * Filled by FileListTask with the non-directory entries, while dirAdapter gets the entries
     * whose MIME type is "DIR".
     */
    private RemoteFileAdapter fileAdapter;
    private RemoteFileAdapter dirAdapter;
    Button signInButton;
    Button signOutButton;
    private TextView titleView;
    ProgressBar progressBar;
    private Button cancelButton;
    private Button selectButton;
    private Button upButton;
    /**
     * Set from the folder FolderLoadTask fetches and returned by returnSelectedFolder; both stay
     * null until a fetch succeeds.
     */
    private String folderId;
    private String folderPath;
    SigninPersonalCloudActivity.CloudAccount account;

    /**
     * Never assigned, so it stays 0; startSignIn and onActivityResult both use this same value to
     * match the sign-in result.
     */
    private static int signInRequestCode;

    private static class FileListTask extends AsyncTask<Void, Void, List<RemoteFile>> {

        private WeakReference<ChoosePersonalCloudFolderActivity> activityRef;
        private String folderPath;
        private List<RemoteFile> dirs;
        private List<RemoteFile> files;

        FileListTask(ChoosePersonalCloudFolderActivity activity, String folderPath) {
            this.activityRef = new WeakReference<>(activity);
            this.folderPath = folderPath;
        }

        /**
         * Entries with MIME type "DIR" go to dirs and all others to files; for example, three
         * entries of which one is "DIR" give one dir and two files. Both lists are kept in fields
         * because onPostExecute reads them later on the UI thread.
         */
        private List<RemoteFile> loadFiles() {

            List<RemoteFile> fileList = com.galmelin.btspersonalcloud.PersonalCloudClient.listFiles(this.activityRef.get(), this.folderPath);
            dirs = new ArrayList<>();
            files = new ArrayList<>();
            for (RemoteFile remoteFile : fileList) {
                if (remoteFile.getMimeType().contentEquals("DIR")) {
                    dirs.add(remoteFile);
                } else {
                    files.add(remoteFile);
                }
            }
            return fileList;
        }

        @Override
        protected List<RemoteFile> doInBackground(Void... voids) {
            try {
                return this.loadFiles();
            } catch (Exception e) {
                e.printStackTrace();
                // Marking the task cancelled makes AsyncTask call onCancelled instead of
                // onPostExecute, so controls are re-enabled but the adapters keep their old items.
                this.cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(List<RemoteFile> remoteFiles) {

            ChoosePersonalCloudFolderActivity activity =  this.activityRef.get();

            // The activity may have been collected or started finishing while the listing ran, in
            // which case the UI is left alone.
            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                activity.postControlsEnabled(true);
                activity.getDirAdapter().setItems(dirs);
                activity.getFileAdapter().setItems(files);
                activity.getDirAdapter().notifyDataSetChanged();
                activity.getFileAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

            ChoosePersonalCloudFolderActivity activity =  this.activityRef.get();

            if ((activity != null) && !activity.isFinishing()) {
                activity.progressBar.setVisibility(View.GONE);
                activity.postControlsEnabled(true);
            }

        }
    }

    /**
     * Fetches the current folder's metadata, then chains into FileListTask on success or shows an
     * error dialog on failure.
     */
    private static class FolderLoadTask extends AsyncTask<Void, Void, RemoteFile> {

        private WeakReference<ChoosePersonalCloudFolderActivity> activityRef;
        private WeakReference<SigninPersonalCloudActivity.CloudAccount> accountRef;

        FolderLoadTask(ChoosePersonalCloudFolderActivity activity, SigninPersonalCloudActivity.CloudAccount account) {
            this.activityRef =  new WeakReference<>(activity);
            this.accountRef = new WeakReference<>(account);
        }

        @Override
        protected RemoteFile doInBackground(Void... voids) {

            ChoosePersonalCloudFolderActivity activity = this.activityRef.get();

            // Returning null here with a live activity still reaches onPostExecute, which shows
            // the error dialog; the same happens with no account or no token.
            if ((activity == null) || activity.isFinishing())
                return null;

            SigninPersonalCloudActivity.CloudAccount account = this.accountRef.get();
            if (account == null)
                return null;

            if (account.token == null)
                return null;

            RemoteFile folder = null;

            try  {
                // An empty stack means the root, fetched with File.separator, which is "/" on
                // Android.
                if (activity.getNavigationStack().isEmpty()) {
                    folder = com.galmelin.btspersonalcloud.PersonalCloudClient.getFolder(account, File.separator);
                } else {
                    folder = com.galmelin.btspersonalcloud.PersonalCloudClient.getFolder(account, (String) activity.getNavigationStack().peek());
                }

            } catch (Exception e) {
                // Fetch errors are only logged; the null result is treated as failure in
                // onPostExecute.
                e.printStackTrace();
            }

            return folder;
        }


        // onPostExecute displays results of the AsyncTask.
        @Override
        protected void onPostExecute(RemoteFile folder) {

            ChoosePersonalCloudFolderActivity activity = this.activityRef.get();

            if ((activity == null) || activity.isFinishing())
                return;

            if (folder != null) {

                activity.setFolderPath(folder.getRemotePath());
                activity.setFolderId(folder.getRemoteId());

                // The title is the last path segment, so "/Photos/Trips/" shows "Trips"; the root
                // path "/" has an empty name, which is why it is replaced with a fixed label
                // below.
                File f = new File(activity.getFolderPath());

                String displayName = f.getName();

                if (activity.getFolderPath().equalsIgnoreCase("/"))
                    displayName = "My Personal Cloud";

                activity.getTitleView().setText(displayName);
                // Controls stay disabled here, because FileListTask re-enables them when it
                // finishes or is cancelled.
                new FileListTask(activity, activity.getFolderPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                activity.progressBar.setVisibility(View.GONE);
                activity.postControlsEnabled(true);

                new AlertDialog.Builder(activity)
                        .setTitle("Drive not ready")
                        .setMessage("Could not connect to drive.  Please sign out, sign back in, and try again.")
                        .setPositiveButton(android.R.string.ok, FolderLoadTask::onErrorDialogClick)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        /**
         * Does nothing further; the dialog closes on its own when the button is pressed.
         */
        private static void onErrorDialogClick(DialogInterface dialog, int which) {

        }

        @Override
        protected void onCancelled() {

            ChoosePersonalCloudFolderActivity activity = this.activityRef.get();

            if ((activity == null) || activity.isFinishing())
                return;

            activity.progressBar.setVisibility(View.GONE);
            activity.postControlsEnabled(true);
        }

        /**
         * Runs on the UI thread before doInBackground, so the spinner and disabled controls appear
         * before the fetch begins.
         */
        @Override
        protected void onPreExecute() {

            ChoosePersonalCloudFolderActivity activity = this.activityRef.get();

            if ((activity == null) || activity.isFinishing())
                return;

            activity.progressBar.setVisibility(View.VISIBLE);
            activity.postControlsEnabled(false);
        }
    }

    /**
     * Reports RESULT_CANCELED with an intent carrying only an action string, then closes the
     * picker.
     */
    private void cancelSelection() {
        Intent resultIntent = new Intent("com.galmelin.DRIVE_ID");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    /**
     * The account name and type are added only when signed in; folderId and folderPath are null if
     * no folder fetch has succeeded.
     */
    private void returnSelectedFolder() {

        Intent resultIntent = new Intent();

        resultIntent.putExtra("com.galmelin.btsdrive.kFolderID", this.folderId);
        resultIntent.putExtra("com.galmelin.btsdrive.kFolderName", this.folderPath);
        if (this.account != null) {
            resultIntent.putExtra("com.galmelin.btsdrive.kAccountName", this.account.username);
            resultIntent.putExtra("com.galmelin.btsdrive.kAccountType", this.account.accountType);
        }

        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }

    /**
     * Only entries whose MIME type is "DIR" navigate; taps on other entries do nothing.
     */
    private void enterFolderFromFileList(int position) {

        RemoteFile remoteFile = this.fileAdapter.getItem(position);

        if (remoteFile != null) {
            String path = remoteFile.getRemotePath();
            if (remoteFile.getMimeType().contentEquals("DIR"))
                navigateTo(path);
        }
    }

    private void enterFolderFromDirList(int position) {

        RemoteFile remoteFile = this.dirAdapter.getItem(position);

        if (remoteFile != null) {
            String path = remoteFile.getRemotePath();
            if (remoteFile.getMimeType().contentEquals("DIR"))
                navigateTo(path);
        }
    }

    /**
     * Clears the stored token and account and swaps the buttons; the navigation stack and the
     * listing shown are left as they are.
     */
    private void signOut() {
        SigninPersonalCloudActivity.clearToken(getApplicationContext());
        this.account = null;
        this.signInButton.setVisibility(View.VISIBLE);
        this.signOutButton.setVisibility(View.GONE);
    }

    /**
     * Stores the name in this activity's private preferences; a null name changes nothing,
     * including the buttons.
     */
    private void onSignedIn(String accountName) {

        if (accountName != null) {

            SharedPreferences.Editor editor =  getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("accountName", accountName);
            editor.apply();

            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Touches views, so it must run on the UI thread, which postControlsEnabled ensures. Up is
     * allowed only above the root: a stack holding one path gives size 1 and enables it, and after
     * popping to size 0 it is disabled.
     */
    private void setControlsEnabled(boolean enabled) {
        this.selectButton.setEnabled(enabled);
        this.cancelButton.setEnabled(enabled);
        this.dirAdapter.setEnabled(enabled);
        this.fileAdapter.setEnabled(false);
        this.upButton.setEnabled(enabled && (navigationStack.size() > 0));
    }

    /**
     * Controls are disabled first so a second tap cannot pop again before the load ends; pop on an
     * empty stack throws EmptyStackException, which the disabled Up button at the root prevents.
     */
    private void navigateUp() {
        postControlsEnabled(false);
        navigationStack.pop();
        new FolderLoadTask(this, this.account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The pushed path becomes the top that FolderLoadTask reads in the background.
     */
    private void navigateTo(String folderPath) {
        postControlsEnabled(false);
        navigationStack.push(folderPath);
        new FolderLoadTask(this, this.account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void signInIfConnected() {

        if (isNetworkConnected()) {
            startSignIn();
        }
    }

    /**
     * The result arrives in onActivityResult under signInRequestCode.
     */
    private void startSignIn() {
        Intent intent = new Intent(this.getApplicationContext(), SigninPersonalCloudActivity.class);
        startActivityForResult(intent, ChoosePersonalCloudFolderActivity.signInRequestCode);
    }

    /**
     * Runs on every start and does nothing while offline; with no stored credentials it signs out,
     * which brings back the sign-in button.
     */
    private void checkAccountOnStart() {

        if (!isNetworkConnected())
            return;

        this.account = SigninPersonalCloudActivity.loadCredentials(this.getApplicationContext());

        if (!SigninPersonalCloudActivity.hasCredentials(this.account)) {
            signOut();
            Log.i("BTS Drive", "PersonalCloud Sign in failed - say what !");
        } else {
            onSignedIn(this.account.username);
        }
    }

    /**
     * Uses the system Wi-Fi settings when some activity resolves that intent, otherwise falls back
     * to the app's own Wi-Fi screen.
     */
    private void openWifiSettings() {

        Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);

        PackageManager pm = this.getApplicationContext().getPackageManager();
        ResolveInfo info = pm.resolveActivity(settingsIntent, 0);

        if (info != null) {
            startActivity(settingsIntent);
        } else {

            Intent intent = new Intent(this.getApplicationContext(), WifiSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * True only if the connectivity service exists, there is an active network, and it is
     * connected or connecting.
     */
    public boolean isNetworkConnected() {

        ConnectivityManager cm =
                (ConnectivityManager) this.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Used by Retry and after a successful sign-in; with no account it only starts sign-in when
     * online.
     */
    protected void loadFolderList() {
        if (this.account != null) {
            new FolderLoadTask(this, this.account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else
            signInIfConnected();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling sign-in also closes this picker as cancelled; an OK result reloads
        // credentials and starts loading.
        if (ChoosePersonalCloudFolderActivity.signInRequestCode == requestCode) {

            if (resultCode == RESULT_CANCELED) {
                setResult(RESULT_CANCELED);
                finish();
            } else if (RESULT_OK == resultCode){

                account = SigninPersonalCloudActivity.loadCredentials(this.getApplicationContext());
                loadFolderList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "kUseGrid" extra chooses the grid or the list layout together with matching item
        // layouts for both adapters.
        boolean useGrid = this.getIntent().getBooleanExtra("kUseGrid", false);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

        navigationStack = new Stack<>();

        if (useGrid) {
            setContentView(LayoutIds.activity_choose_folder_grid);

            this.dirAdapter =  new RemoteFileAdapter(this, LayoutIds.dir_grid_item, Collections.<RemoteFile>emptyList());
            this.fileAdapter =  new RemoteFileAdapter(this, LayoutIds.file_grid_item, Collections.<RemoteFile>emptyList());

        } else {
            setContentView(LayoutIds.activity_choose_folder_list);
            this.dirAdapter =  new RemoteFileAdapter(this, LayoutIds.dir_list_item, Collections.<RemoteFile>emptyList());
            this.fileAdapter =  new RemoteFileAdapter(this, LayoutIds.file_list_item, Collections.<RemoteFile>emptyList());
        }

        this.titleView = findViewById(ViewIds.folder_title);

        // Only the views that exist in the chosen layout are found and the rest are null, so each
        // one is wired only if present.
        GridView gridDirView = findViewById(ViewIds.dir_grid);
        if (gridDirView != null) {
            gridDirView.setOnItemClickListener(this::onDirGridItemClick);
            gridDirView.setAdapter(this.dirAdapter);
        }

        ListView listDirView = findViewById(ViewIds.dir_list);
        if (listDirView != null) {
            listDirView.setOnItemClickListener(this::onDirListItemClick);
            listDirView.setAdapter(this.dirAdapter);
        }

        GridView gridFileView = findViewById(ViewIds.file_grid);
        if (gridFileView != null) {
            gridFileView.setOnItemClickListener(this::onFileGridItemClick);
            gridFileView.setAdapter(this.fileAdapter);
        }

        ListView listFileView = findViewById(ViewIds.file_list);
        if (listFileView != null) {
            listFileView.setOnItemClickListener(this::onFileListItemClick);
            listFileView.setAdapter(this.fileAdapter);
        }

        this.progressBar = findViewById(ViewIds.progress_bar);

        this.selectButton = findViewById(ViewIds.select_button);
        // Select starts disabled and is enabled only once a load finishes and calls
        // setControlsEnabled(true).
        this.selectButton.setEnabled(false);
        this.selectButton.setOnClickListener(this::onSelectClick);

        this.cancelButton = findViewById(ViewIds.cancel_button);
        this.cancelButton.setEnabled(true);
        this.cancelButton.setOnClickListener(this::onCancelClick);

        this.upButton = findViewById(ViewIds.up_button);
        this.upButton.setEnabled(false);
        this.upButton.setOnClickListener(this::onUpClick);

        Button button = findViewById(ViewIds.wifi_settings_button);
        button.setOnClickListener(this::onWifiSettingsClick);

        this.signInButton = findViewById(ViewIds.sign_in_button);
        this.signInButton.setOnClickListener(this::onSignInClick);

        this.signOutButton = findViewById(ViewIds.sign_out_button);
        this.signOutButton.setOnClickListener(this::onSignOutClick);

        button = findViewById(ViewIds.retry_button);
        button.setOnClickListener(this::onRetryClick);
    }

    /**
     * Runs after onStart, so checkAccountOnStart has already run; credentials are loaded again
     * here, and any error leaves the account null.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            this.account = SigninPersonalCloudActivity.loadCredentials(this);
        } catch (Exception e) {
            account = null;
        }

        if (savedInstanceState != null) {
            try {
                // The saved stack replaces the empty one from onCreate, so after recreation the
                // first fetch reopens the folder the user was in.
                this.navigationStack = (Stack) savedInstanceState.getSerializable("kNavigationStack");
            } catch (Exception e) {
                // can't restore the stack
            }
        }

        // With a token, loading starts straight away; otherwise sign-in begins only if a network
        // is connected.
        if ((this.account != null) && (this.account.token != null)) {

            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);

            new FolderLoadTask(this, this.account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            signInIfConnected();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the sign-in or Wi-Fi settings screens.
        checkAccountOnStart();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the results to PermissionHelper with this activity as the callbacks receiver.
        PermissionHelper.dispatchResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stack extends Vector, which is Serializable, so it can go into the Bundle as is.
        if (this.navigationStack != null) {
            outState.putSerializable("kNavigationStack", this.navigationStack);
        }

        if (account != null) {
            outState.putString("k_accountName", account.username);
        }

        super.onSaveInstanceState(outState);
    }

    private void onDirGridItemClick(AdapterView parent, View view, int position, long id) {
        enterFolderFromDirList(position);
    }

    private void onDirListItemClick(AdapterView parent, View view, int position, long id) {
        enterFolderFromDirList(position);
    }

    private void onRetryClick(View view) {
        loadFolderList();
    }

    private void onFileGridItemClick(AdapterView parent, View view, int position, long id) {
        enterFolderFromFileList(position);
    }

    private void onFileListItemClick(AdapterView parent, View view, int position, long id) {
        enterFolderFromFileList(position);
    }

    private void onSelectClick(View view) {
        returnSelectedFolder();
    }

    private void onCancelClick(View view) {
        cancelSelection();
    }

    private void onUpClick(View view) {
        navigateUp();
    }

    private void onWifiSettingsClick(View view) {
        openWifiSettings();
    }

    private void onSignInClick(View view) {
        signInIfConnected();
    }

    private void onSignOutClick(View view) {
        handleSignOut();
    }

    /**
     * The task callbacks call this, so the update is posted to the UI thread.
     */
    private void postControlsEnabled(boolean enabled) {
        runOnUiThread(() -> setControlsEnabled(enabled));
    }

    private void handleSignOut() {
        this.signOut();
    }

    private String getFolderPath() {
        return this.folderPath;
    }

    private void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    private TextView getTitleView() {
        return this.titleView;
    }

    private RemoteFileAdapter getFileAdapter() {
        return this.fileAdapter;
    }

    private RemoteFileAdapter getDirAdapter() {
        return this.dirAdapter;
    }

    private Stack getNavigationStack() {
        return this.navigationStack;
    }

    private void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /**
     * No action is taken on either permission result.
     */
    @Override
    public void onPermissionsGranted(int i, List<String> list) {

    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

    }
}
