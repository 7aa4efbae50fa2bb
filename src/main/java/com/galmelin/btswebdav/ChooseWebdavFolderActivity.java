/*
 * Lets the user browse a WebDAV server folder by folder and return the chosen folder's id, path
 * and account to the caller as an activity result. A stack of remote paths marks the current
 * position. Navigating pushes or pops a path and then starts FolderLoadTask, which fetches the
 * folder at the stack top, or the root when the stack is empty, and sets the title, current path
 * and folder id. That task then chains a FolderListTask, which splits the folder's children into a
 * directory adapter and a file adapter. Controls are disabled while this chain runs and enabled
 * again when it ends, and every load uses the account from SigninWebdavActivity's stored config.
 */
package com.galmelin.btswebdav;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

public class ChooseWebdavFolderActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {

    /**
     * Remote paths from the root down: the top is the folder being shown, and an empty stack means
     * the server root. It is saved and restored when the activity is recreated.
     */
    private Stack<String>   navigationStack;

    /**
     * Set only by a successful FolderLoadTask, so it is null until the first folder loads;
     * confirmSelection returns it as it stands.
     */
    private String          folderId;
    private String          currentPath;
    private TextView        titleView;

    private Button          doneButton;
    private Button          cancelButton;
    private Button          upButton;

    ProgressBar             progressBar;

    Button                  signInButton;
    Button                  signOutButton;

    /**
     * Read from SigninWebdavActivity's stored config; a null value or a null token is treated as
     * signed out.
     */
    SigninWebdavActivity.WebdavConfig accountInfo;

    /**
     * Holds the plain files of the current folder, while dirAdapter holds its subfolders;
     * FolderListTask replaces the items of both on each load.
     */
    private RemoteFileAdapter fileAdapter;
    private RemoteFileAdapter dirAdapter;

    //region Boilerplate Activity Overrides
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    //endregion

    //region Button Click Handlers
    private void onDoneClick(View v) {
        confirmSelection();
    }

    private void onCancelClick(View v) {
        cancelSelection();
    }

    private void onUpClick(View v) {
        navigateUp();
    }

    private void onSignInClick(View v) {
        startSignIn();
    }

    private void onSignOutClick(View v) {
        signOut();
    }

    private void onWifiClick(View v) {
        openWifiSettings();
    }

    private void onRefreshClick(View v) { refreshFolder(); }
    //endregion

    //region Click Handler Methods
    private void signOut() {
        signOutAndShowSignIn();
    }

    /**
     * Returns the folder id and path, plus the account name and type only when an account is
     * loaded. The done button starts disabled, so this can run only after a load has enabled the
     * controls.
     */
    private void confirmSelection() {
        Intent result = new Intent();
        result.putExtra("com.galmelin.btsdrive.kFolderID",folderId);
        result.putExtra("com.galmelin.btsdrive.kFolderName",currentPath);
        if (accountInfo != null) {
            result.putExtra("com.galmelin.btsdrive.kAccountName",accountInfo.username);
            result.putExtra("com.galmelin.btsdrive.kAccountType",accountInfo.type);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private void openFileAdapterItem(int position) {
        RemoteFile resultObj = fileAdapter.getItem(position);
        if (resultObj == null) return;

        String path = resultObj.getRemotePath();
        String mimeType = resultObj.getMimeType();

        // Only entries whose MIME type is exactly "DIR" are opened. For example, tapping "/Music"
        // with type "DIR" pushes "/Music" and reloads, while tapping a file does nothing.
        if (mimeType.contentEquals("DIR")) {
            navigateTo(path);
        }
        else {
            // do nothing - we are selecting a folder
        }
    }

    /**
     * Same handling as openFileAdapterItem, but the entry is read from the directory adapter.
     */
    private void openDirAdapterItem(int position) {
        RemoteFile resultObj = dirAdapter.getItem(position);
        if (resultObj == null) return;

        String path = resultObj.getRemotePath();
        String mimeType = resultObj.getMimeType();

        if (mimeType.contentEquals("DIR")) {
            navigateTo(path);
        }
        else {
            // do nothing - we are selecting a folder
        }
    }

    private void cancelSelection() {
        // The cancel result carries an intent with an action but no extras, so the caller can only
        // test the result code.
        setResult(Activity.RESULT_CANCELED, new Intent("com.galmelin.DRIVE_ID"));
        finish();
    }
    //endregion

    //region Sign-In / Sign-Out / Webdav Configuration Methods
    private void startSignIn() {
        // When offline, sign-in does nothing and the user is shown no message.
        if (!isNetworkConnected()) return;
        launchSignInActivity();
    }

    private void launchSignInActivity() {
        Intent intent = new Intent(getApplicationContext(), SigninWebdavActivity.class);
        // signInRequestCode is a static int that holds its default of 0 here; onActivityResult
        // matches on the same field.
        startActivityForResult(intent, signInRequestCode);
    }

    private void signOutAndShowSignIn() {
        // Clears the stored credentials, but accountInfo and the listed folder stay in place; only
        // the visibility of the two buttons changes.
        SigninWebdavActivity.clearWebdavToken(this.getApplicationContext());
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }

    /**
     * Called from onStart, so on first launch it runs before onPostCreate, and it runs again each
     * time the activity comes back to the foreground. When offline, the current account state is
     * left untouched.
     */
    private void restoreAccount() {
        if (!isNetworkConnected()) return;
        accountInfo = SigninWebdavActivity.loadWebdavConfig(getApplicationContext());
        if (!SigninWebdavActivity.isConfigured(accountInfo)) {
            signOutAndShowSignIn();
            Log.i("BTS Drive","Webdav Sign in failed - say what !");
        }
        else {
            saveAccountName(accountInfo.username);
        }
    }

    private void saveAccountName(String accountName) {
        if (accountName != null) {
            // Preferences from getPreferences belong to this activity alone, so the saved name is
            // kept under this activity's own preference file.
            SharedPreferences.Editor settings = getPreferences(Context.MODE_PRIVATE).edit();
            settings.putString("accountName",accountName);
            settings.apply();
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    //region Folder Navigation Handler Methods

    private void navigateUp() {
        // The pop happens before the load so the task finds the parent at the stack top. The up
        // button is enabled only when the stack is non-empty, which keeps pop from throwing
        // EmptyStackException.
        postControlsEnabled(false);
        navigationStack.pop();
        new FolderLoadTask(this,accountInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void navigateTo(String path) {
        postControlsEnabled(false);
        // The push happens before the task starts, because the task reads the stack top on its
        // worker thread to decide which folder to fetch.
        navigationStack.push(path);
        new FolderLoadTask(this,accountInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    //endregion

    //region Activity Event Handlers
    private void onFileGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        openFileAdapterItem(position);
    }

    private void onFileListItemClick(AdapterView<?> parent, View view, int position, long id) {
        openFileAdapterItem(position);
    }

    private void onDirGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        openDirAdapterItem(position);
    }

    private void onDirListItemClick(AdapterView<?> parent, View view, int position, long id) {
        openDirAdapterItem(position);
    }
    //endregion

    //region Utility Methods
    protected void refreshFolder() {
        // With an account, reloads the folder at the stack top without changing the stack; without
        // one, falls back to sign-in.
        if (accountInfo != null) {
            new FolderLoadTask(this, accountInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startSignIn();
        }
    }

    private void postControlsEnabled(final boolean enabled) {
        // runOnUiThread runs the call at once when it is already on the UI thread.
        runOnUiThread(() -> setControlsEnabled(enabled));
    }

    /**
     * The file adapter is disabled whatever the flag is. Up also needs a parent on the stack: at
     * the root (size 0) it stays disabled even when enabled is true.
     */
    private void setControlsEnabled(boolean enabled) {
        doneButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        dirAdapter.setEnabled(enabled);
        fileAdapter.setEnabled(false);
        upButton.setEnabled(enabled && navigationStack.size() > 0);
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // resolveActivity returns null when no installed screen handles the Wi-Fi settings action,
        // and then the app's own Wi-Fi screen is opened.
        if (packageManager.resolveActivity(intent, 0) != null) {
            startActivity(intent);
        } else {
            // use our networkwizard activity
            startActivity(new Intent(getApplicationContext(), WifiSettingsActivity.class));
        }
    }

    public boolean isNetworkConnected() {
        // disables calls with no network
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo networkInfo = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
    //endregion

    //region Activity Lifecycle Event Handlers
    private static int signInRequestCode;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the sign-in request is handled. Cancelling sign-in also cancels this chooser, while
        // a successful sign-in reloads the config and refreshes the listing.
        if (signInRequestCode == requestCode) {
            if (RESULT_CANCELED == resultCode) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else if (RESULT_OK == resultCode) {
                accountInfo = SigninWebdavActivity.loadWebdavConfig(getApplicationContext());
                refreshFolder();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // kUseGrid chooses between the grid and list layouts and the matching item layouts for
        // both adapters; it defaults to the list.
        boolean showGrid = intent.getBooleanExtra("kUseGrid",false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        navigationStack = new Stack<String>();

        if (showGrid) {
            setContentView(LayoutIds.chooseFolderGrid);
            dirAdapter = new RemoteFileAdapter(this, LayoutIds.dirGridItem, Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, LayoutIds.fileGridItem, Collections.emptyList());
        } else {
            setContentView(LayoutIds.chooseFolderList);
            dirAdapter = new RemoteFileAdapter(this, LayoutIds.dirListItem, Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, LayoutIds.fileListItem, Collections.emptyList());
        }

        titleView = findViewById(ViewIds.titleText);

        // A layout holds only some of these views, so each lookup is null-checked. Both directory
        // views share dirAdapter, and both file views share fileAdapter.
        CustomGridView dirGridView = findViewById(ViewIds.dirGridView);
        if (dirGridView != null) {
            dirGridView.setOnItemClickListener(this::onDirGridItemClick);
            dirGridView.setAdapter(dirAdapter);
        }
        ListView dirListView = findViewById(ViewIds.dirListView);
        if (dirListView != null) {
            dirListView.setOnItemClickListener(this::onDirListItemClick);
            dirListView.setAdapter(dirAdapter);
        }

        CustomGridView fileGridView = findViewById(ViewIds.fileGridView);
        if (fileGridView != null) {
            fileGridView.setOnItemClickListener(this::onFileGridItemClick);
            fileGridView.setAdapter(fileAdapter);
        }
        ListView fileListView = findViewById(ViewIds.fileListView);
        if (fileListView != null) {
            fileListView.setOnItemClickListener(this::onFileListItemClick);
            fileListView.setAdapter(fileAdapter);
        }

        progressBar = findViewById(ViewIds.progressBar);

        doneButton = findViewById(ViewIds.doneButton);
        // Done and up start disabled and are enabled only when the first load finishes.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(this::onDoneClick);

        cancelButton = findViewById(ViewIds.cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(this::onCancelClick);

        upButton = findViewById(ViewIds.upButton);
        upButton.setEnabled(false);
        upButton.setOnClickListener(this::onUpClick);

        Button wifiButton = findViewById(ViewIds.wifiButton);
        wifiButton.setOnClickListener(this::onWifiClick);

        signInButton = findViewById(ViewIds.signInButton);
        signInButton.setOnClickListener(this::onSignInClick);

        signOutButton = findViewById(ViewIds.signOutButton);
        signOutButton.setOnClickListener(this::onSignOutClick);

        Button refreshButton = findViewById(ViewIds.refreshButton);
        refreshButton.setOnClickListener(this::onRefreshClick);
    }

    /**
     * Runs after onStart, so restoreAccount has already run. The config is loaded again here, with
     * any failure treated as signed out, and the saved stack is restored before the first load so
     * the same folder reopens.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            accountInfo = SigninWebdavActivity.loadWebdavConfig(this);
        } catch (Exception ignored) {
            accountInfo = null;
        }

        if (savedInstanceState != null) {
            // restore the navigation stack
            try {
                // If the read or the cast throws, the empty stack created in onCreate stays, and
                // the load starts at the root.
                navigationStack = (Stack<String>) savedInstanceState.getSerializable("kNavigationStack");
            } catch (Exception ignored) {
            }
        }

        // A config without a token counts as signed out and goes to sign-in, which needs a network
        // connection.
        if ((accountInfo == null) || (accountInfo.token == null)) {
            // we are not logged in
            startSignIn();
        }
        else {
            // we are logged in
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            new FolderLoadTask(this,accountInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.dispatchResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // save the navigation stack
        if (navigationStack != null) {
            // Stack is Serializable, so the whole path history survives recreation.
            outState.putSerializable("kNavigationStack", navigationStack);
        }

        if (accountInfo != null) {
            outState.putString("k_accountName", accountInfo.username);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so an account that is no longer configured switches the buttons
        // back to sign-in.
        restoreAccount();
    }

    //region Background Tasks

    /**
     * Async task for getting the display name for an OC file/folder
     */
    private static class FolderLoadTask extends AsyncTask<Void, Void, RemoteFile> {

        /**
         * Weak references let the activity be collected while the task is pending. Each callback
         * checks again for null or a finishing activity and does nothing in that case.
         */
        private WeakReference<ChooseWebdavFolderActivity> activityRef;
        private WeakReference<SigninWebdavActivity.WebdavConfig> accountRef;

        FolderLoadTask(ChooseWebdavFolderActivity activity, SigninWebdavActivity.WebdavConfig accountInfo) {
            this.activityRef = new WeakReference<>(activity);
            this.accountRef = new WeakReference<>(accountInfo);
        }

        @Override
        protected void onPreExecute() {
            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.VISIBLE);
            // Controls stay disabled through this load and the FolderListTask chained after it.
            // Only that task's end, listed or failed, or a failed load enables them again.
            postControlsEnabled(activity, false);
        }

        @Override
        protected RemoteFile doInBackground(Void... params) {
            RemoteFile folderObj = null;

            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            // If the config is no longer reachable or has no token, the result is null and
            // onPostExecute shows the error dialog.
            SigninWebdavActivity.WebdavConfig accountInfo = this.accountRef.get();
            if (accountInfo == null) return null; // not logged in
            if (accountInfo.token == null) return null; // not logged in

            try {
                if (activity.navigationStack.isEmpty()) {
                    // empty stack shows top level folder
                    folderObj = WebdavFileClient.getRemoteFolder(accountInfo, File.separator);
                } else {
                    // stack shows one level down
                    String path = activity.navigationStack.peek();
                    folderObj = WebdavFileClient.getRemoteFolder(accountInfo, path);
                }

            } catch (Exception e) {
                // Any fetch error is only printed and yields null, so the user sees the generic
                // dialog.
                e.printStackTrace();
            }

            return folderObj;
        }

        @Override
        protected void onPostExecute(RemoteFile result) {

            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (result != null) {
                setCurrentPath(activity,result.getRemotePath());
                setFolderId(activity,result.getRemoteId());
                // File is used only to take the last path segment: for example, "/Music/Rock"
                // gives the title "Rock", while the root "/" gets a fixed title.
                File file = new File(getCurrentPath(activity));
                String displayName = file.getName();

                if (getCurrentPath(activity).equalsIgnoreCase("/")) {
                    displayName = "My Webdav"; // top level of hierarchy
                }

                getTitleView(activity).setText(displayName);

                // The listing uses the path reported by the server, which is also the path
                // confirmSelection returns.
                new FolderListTask(activity,getCurrentPath(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                // After a failure the stack keeps the push or pop that started the load, while the
                // title and adapters still show the previous folder.
                activity.progressBar.setVisibility(View.GONE);
                postControlsEnabled(activity, true);

                // jump out - we are hosed
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Drive not ready")
                        .setMessage("Could not connect to drive.  Please sign out, sign back in, and try again.")
                        .setPositiveButton(android.R.string.ok, FolderLoadTask::onErrorDialogOk)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        @Override
        protected void onCancelled() {
            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            postControlsEnabled(activity,true);
        }

        private static void onErrorDialogOk(DialogInterface dialog, int which) {
            // nothing to do
        }
    }

    /**
     * Fetches the children of one folder path and splits them into subfolders and files for the
     * two adapters; it is started only after FolderLoadTask succeeds.
     */
    private static class FolderListTask extends AsyncTask<Void, Void, List<RemoteFile>> {

        private List<RemoteFile> dirEntries;
        private List<RemoteFile> fileEntries;
        private WeakReference<ChooseWebdavFolderActivity> activityRef;
        private String folderPath;

        FolderListTask(ChooseWebdavFolderActivity activity,String folderPath) {
            this.activityRef = new WeakReference<>(activity);
            this.folderPath = folderPath;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on the worker thread and fills dirEntries and fileEntries as a side effect;
         * onPostExecute reads those lists rather than the returned one.
         */
        private List<RemoteFile> fetchFolderEntries() {

            final ChooseWebdavFolderActivity activity = this.activityRef.get();

            List<RemoteFile> entries = WebdavFileClient.listFolder(activity, this.folderPath); // returns files and folders

            dirEntries = new ArrayList<>();
            fileEntries = new ArrayList<>();

            for (RemoteFile file : entries) {
                // Uses the same "DIR" test as the open handlers, so any entry listed in dirAdapter
                // can be navigated into.
                if (file.getMimeType().contentEquals("DIR")) {
                    // this is a folder so add it to the folder list
                    this.dirEntries.add(file);
                }
                else {
                    // this is a file so add it to the file list
                    this.fileEntries.add(file);
                }
            }
            return entries;
        }

        @Override
        protected List<RemoteFile> doInBackground(Void... params) {
            try {
                return fetchFolderEntries();
            } catch (Exception e) {
                e.printStackTrace();
                // cancel makes AsyncTask call onCancelled instead of onPostExecute, so the
                // adapters keep their old items and only the progress bar and controls are reset.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<RemoteFile> result) {
            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.progressBar.setVisibility(View.GONE);
            postControlsEnabled(activity,true);
            // The adapters take the new lists before they are notified, so the views redraw with
            // the new folder's entries.
            getDirAdapter(activity).setItems(dirEntries);
            getFileAdapter(activity).setItems(fileEntries);
            getDirAdapter(activity).notifyDataSetChanged();
            getFileAdapter(activity).notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            final ChooseWebdavFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.progressBar.setVisibility(View.GONE);
            postControlsEnabled(activity,true);
        }
    }
    //endregion

    //region Static Helpers for Inner Classes
    private static void postControlsEnabled(ChooseWebdavFolderActivity activity, boolean enabled) {
        activity.postControlsEnabled(enabled);
    }

    private static String getCurrentPath(ChooseWebdavFolderActivity activity) {
        return activity.currentPath;
    }

    private static void setCurrentPath(ChooseWebdavFolderActivity activity, String path) {
        activity.currentPath = path;
    }

    private static void setFolderId(ChooseWebdavFolderActivity activity, String resourceId) {
        activity.folderId = resourceId;
    }

    private static TextView getTitleView(ChooseWebdavFolderActivity activity) {
        return activity.titleView;
    }

    private static RemoteFileAdapter getDirAdapter(ChooseWebdavFolderActivity activity) {
        return activity.dirAdapter;
    }

    private static RemoteFileAdapter getFileAdapter(ChooseWebdavFolderActivity activity) {
        return activity.fileAdapter;
    }
    //endregion
}
