/*
 * Lets the user browse a Nextcloud server through the Nextcloud single-sign-on library and pick a
 * folder, returning its etag, path and account to the caller. A Stack of full remote paths holds
 * the navigation state: navigateTo pushes, navigateUp pops, and each move starts
 * FetchPathInfoTask. That task fetches the top path, or the root when the stack is empty, then
 * chains a ListFolderTask that splits the listing between the folder and file adapters. Controls
 * are disabled while these tasks run and re-enabled when the listing ends or either task fails.
 * The NextcloudAPI connection is rebuilt in onStart and onPostCreate, replaced on account
 * selection, and stopped in onStop or on sign-out.
 */
package com.galmelin.btsnextcloud;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.storage.CustomGridView;
import app.storage.RemoteFileAdapter;

import com.galmelin.btswifisettings.WifiSettingsActivity;
import com.google.gson.GsonBuilder;
import com.nextcloud.android.sso.AccountImporter;
import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.exceptions.AndroidGetAccountsPermissionNotGranted;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppAccountNotFoundException;
import com.nextcloud.android.sso.exceptions.NextcloudFilesAppNotInstalledException;
import com.nextcloud.android.sso.exceptions.NoCurrentAccountSelectedException;
import com.nextcloud.android.sso.helper.SingleAccountHelper;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.nextcloud.android.sso.ui.UiExceptionManager;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import nextcloud.LayoutIds;
import nextcloud.RemoteFileService;
import nextcloud.ViewIds;

import permissions.PermissionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class ChooseNextCloudFolderActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks {

    /**
     * Remote path last reported by a successful fetch; returned to the caller as the folder name.
     */
    private String currentPath;
    /**
     * Holds the etag of the current folder, not a path; returned to the caller as the folder ID.
     */
    private String folderId;

    /**
     * The top entry is the folder being shown and an empty stack means the root. Entries are full
     * paths, so a single pop returns straight to the previous folder.
     */
    private Stack<String> navigationStack;

    private TextView pathLabel;
    private Button confirmButton;
    private Button cancelButton;
    private Button upButton;

    /**
     * Folders and files sit in separate adapters because only folder entries are ever enabled for
     * clicks.
     */
    private RemoteFileAdapter fileAdapter;
    private RemoteFileAdapter folderAdapter;

    SingleSignOnAccount account;
    NextcloudAPI api;

    /**
     * A successful connection stores the account name and shows Sign out; a connection error
     * forgets the stored name and shows Sign in again.
     */
    NextcloudAPI.ApiConnectedListener apiListener = new NextcloudAPI.ApiConnectedListener() {

        @Override
        public void onConnected() {
            onSignedIn(account);
        }

        @Override
        public void onError(Exception ex) {
            forgetAccountName();
        }
    };

    ProgressBar progressBar;
    Button signInButton;
    Button signOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent sourceIntent = getIntent();
        // kUseGrid chooses between the grid and list layouts and their item layouts. Views the
        // chosen layout lacks come back null from findViewById, which is why each of the four
        // containers below is null-checked.
        boolean useGrid = sourceIntent.getBooleanExtra("kUseGrid", false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Starts empty, which means the root; onPostCreate may replace it with the stack saved
        // before recreation.
        navigationStack = new Stack<>();

        if (useGrid) {
            setContentView(LayoutIds.gridLayout);
            folderAdapter = new RemoteFileAdapter(this, LayoutIds.folderGridItem,
                    Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, LayoutIds.fileGridItem,
                    Collections.emptyList());
        } else {
            setContentView(LayoutIds.listLayout);
            folderAdapter = new RemoteFileAdapter(this, LayoutIds.folderListItem,
                    Collections.emptyList());
            fileAdapter = new RemoteFileAdapter(this, LayoutIds.fileListItem,
                    Collections.emptyList());
        }

        pathLabel = findViewById(ViewIds.pathLabel);

        CustomGridView folderGrid = findViewById(ViewIds.folderGrid);

        if (folderGrid != null) {
            folderGrid.setOnItemClickListener((parent, view, position, id) -> onFolderGridItemClick(parent, view, position, id));
            folderGrid.setAdapter(folderAdapter);
        }

        ListView folderList = findViewById(ViewIds.folderList);
        if (folderList != null) {
            folderList.setOnItemClickListener((parent, view, position, id) -> onFolderListItemClick(parent, view, position, id));
            folderList.setAdapter(folderAdapter);
        }

        CustomGridView fileGrid = findViewById(ViewIds.fileGrid);
        if (fileGrid != null) {
            // Grid and list file clicks share one handler.
            fileGrid.setOnItemClickListener((parent, view, position, id) -> onFileListItemClick(parent, view, position, id));
            fileGrid.setAdapter(fileAdapter);
        }

        ListView fileList = findViewById(ViewIds.fileList);
        if (fileList != null) {
            fileList.setOnItemClickListener((parent, view, position, id) -> onFileListItemClick(parent, view, position, id));
            fileList.setAdapter(fileAdapter);
        }

        progressBar = findViewById(ViewIds.progressBar);

        confirmButton = findViewById(ViewIds.confirmButton);
        // Select stays disabled until a listing finishes and setControlsEnabled(true) runs.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> onSelectClicked(v));

        cancelButton = findViewById(ViewIds.cancelButton);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(v -> onCancelClicked(v));

        upButton = findViewById(ViewIds.upButton);
        // Up starts disabled because the stack is empty at the root.
        upButton.setEnabled(false);
        upButton.setOnClickListener(v -> onUpClicked(v));

        Button wifiButton = findViewById(ViewIds.wifiButton);
        wifiButton.setOnClickListener(v -> onWifiClicked(v));

        signInButton = findViewById(ViewIds.signInButton);
        signInButton.setOnClickListener(v -> onSignInClicked(v));

        signOutButton = findViewById(ViewIds.signOutButton);
        signOutButton.setOnClickListener(v -> onSignOutClicked(v));

        Button refreshButton = findViewById(ViewIds.refreshButton);
        refreshButton.setOnClickListener(v -> onRefreshClicked(v));
    }

    private void onFolderGridItemClick(@NonNull AdapterView parentView, @NonNull View clickedView, int position, long id) {
        openFolderItem(position);
    }

    private void onFolderListItemClick(@NonNull AdapterView parentView, @NonNull View clickedView, int position, long id) {
        openFolderItem(position);
    }

    private void onRefreshClicked(@NonNull View view) {
        loadFolder();
    }

    private void onFileListItemClick(@NonNull AdapterView parentView, @NonNull View clickedView, int position, long id) {
        openFileItem(position);
    }

    private void onSelectClicked(@NonNull View view) {
        finishWithSelection();
    }

    private void onCancelClicked(@NonNull View view) {
        finishCancelled();
    }

    private void onUpClicked(@NonNull View view) {
        navigateUp();
    }

    private void onWifiClicked(@NonNull View view) {
        openWifiSettings();
    }

    private void onSignInClicked(@NonNull View view) {
        pickAccountIfOnline();
    }

    private void onSignOutClicked(@NonNull View view) {
        signOut();
    }

    /**
     * Callers pass false while a task runs and true once it ends.
     */
    private void postControlsEnabled(boolean enabled) {
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> setControlsEnabled(enabled));
    }

    private void setControlsEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
        folderAdapter.setEnabled(enabled);
        // file entries are never selectable
        fileAdapter.setEnabled(false);
        // Up is enabled only when at least one path has been pushed; popping an empty Stack throws
        // EmptyStackException.
        upButton.setEnabled(enabled && navigationStack.size() > 0);
    }

    private void openFolderItem(int position) {
        RemoteFile folderItem = folderAdapter.getItem(position);
        if (folderItem == null) {
            return;
        }
        String path = folderItem.getRemotePath();
        String type = folderItem.getMimeType();
        // Only entries whose MIME type is "DIR" navigate; clicks on any other entry are ignored.
        if (type.contentEquals("DIR")) {
            navigateTo(path);
        }
    }

    private void openFileItem(int position) {

        RemoteFile fileItem = fileAdapter.getItem(position);
        if (fileItem == null) {
            return;
        }

        String path = fileItem.getRemotePath();
        String type = fileItem.getMimeType();
        // Uses the same "DIR" rule as folder clicks.
        if (type.contentEquals("DIR")) {
            navigateTo(path);
        }
    }

    @SuppressLint("StaticFieldLeak")
    protected void loadFolder() {
        // With no account this opens the account picker instead of loading; with an account but no
        // connection it does nothing.
        if (account == null) {
            pickAccountIfOnline();
            return;
        }
        if (api == null) {
            return;
        }
        // The task reads the top of the stack when it runs in the background, so it reloads
        // whatever folder is current at that moment.
        new FetchPathInfoTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private void navigateUp() {
        postControlsEnabled(false);
        // The pop must happen before the task starts so the fetch reads the parent path. For
        // example, stack [/A, /A/B] pops to [/A], and /A is fetched.
        navigationStack.pop();
        new FetchPathInfoTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    private void navigateTo(@NonNull String path) {
        postControlsEnabled(false);
        // The push must happen before the task starts so the fetch reads the new path.
        navigationStack.push(path);
        new FetchPathInfoTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setFolderId(String id) {
        folderId = id;
    }

    private void setCurrentPath(String path) {
        currentPath = path;
    }

    private String getCurrentPath() {
        return currentPath;
    }

    /**
     * Reached from apiListener.onConnected once the connection is up.
     */
    private void onSignedIn(SingleSignOnAccount ssoAccount) {
        saveAccount(ssoAccount);
        signInButton.setVisibility(View.GONE);
        signOutButton.setVisibility(View.VISIBLE);
    }

    private void rememberAccountName(String accountName) {
        // A null name leaves both the stored preference and the buttons unchanged.
        if (accountName != null) {
            // getPreferences is private to this activity, so the stored name is not shared with
            // other screens.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("accountName", accountName);
            editor.apply();
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }

    private void forgetAccountName() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("accountName");
        editor.apply();
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }

    private void saveAccount(SingleSignOnAccount ssoAccount) {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes the same key as rememberAccountName but leaves the buttons alone.
        editor.putString("accountName", ssoAccount.name);
        editor.apply();
    }

    private void pickAccountIfOnline() {
        if (isNetworkAvailable()) {
            pickAccount();
        }
    }

    private void pickAccount() {
        try {
            // Opens the Nextcloud account chooser; the chosen account arrives later in
            // onActivityResult.
            AccountImporter.pickNewAccount(this);
        } catch (NextcloudFilesAppNotInstalledException e) {
            UiExceptionManager.showDialogForException(this, e);
        } catch (AndroidGetAccountsPermissionNotGranted e) {
            UiExceptionManager.showDialogForException(this, e);
        }
    }

    /**
     * Runs on every onStart. It stops any previous connection, reads the library's current account
     * and opens a new connection for it. Any exception leaves account null and is only logged, and
     * it does nothing at all when offline.
     */
    private void restoreAccount() {
        if (!isNetworkAvailable()) {
            return;
        }
        try {
            if (api != null) {
                api.stop();
                api = null;
            }
            account = SingleAccountHelper.getCurrentSingleSignOnAccount(this);
            api = new NextcloudAPI(this, account, new GsonBuilder().create(), apiListener);
            rememberAccountName(account.name);
        } catch (Exception e) {
            account = null;
        }
        if (account == null) {
            Log.i("BTS Drive", "NextCloud Signin failed - say what !");
        }
    }

    private void signOut() {
        if (api != null) {
            api.stop();
            api = null;
        }
        forgetAccountName();
    }

    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        Context context = getApplicationContext();
        PackageManager pm = context.getPackageManager();
        // resolveActivity returns null when no installed app handles the system Wi-Fi settings
        // action; the app's own WifiSettingsActivity is shown then.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        if (resolveInfo != null) {
            startActivity(intent);
        } else {
            startActivity(new Intent(getApplicationContext(), WifiSettingsActivity.class));
        }
    }

    @SuppressWarnings("ConstantConditions")
    public boolean isNetworkAvailable() {
        Context context = getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // A connection still being set up counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // AccountImporter handles the result of pickNewAccount, and the callback fires only when
        // access to an account was granted.
        AccountImporter.onActivityResult(requestCode, resultCode, data, ChooseNextCloudFolderActivity.this, new AccountImporter.IAccountAccessGranted() {
            @Override
            public void accountAccessGranted(SingleSignOnAccount account) {
                selectAccount(account);
            }
        });
    }

    private void selectAccount(@NonNull SingleSignOnAccount ssoAccount) {

        postControlsEnabled(true);

        Context context = getApplicationContext();

        // Marks the chosen name as the library's current account so the lookup below returns it.
        SingleAccountHelper.setCurrentAccount(context, ssoAccount.name);

        account = null;
        // If either lookup exception occurs, a dialog is shown and account stays null. The
        // connection is still built, and loadFolder then reopens the account picker because
        // account is null.
        try {
            account = SingleAccountHelper.getCurrentSingleSignOnAccount(context);
        } catch (NextcloudFilesAppAccountNotFoundException e) {
            UiExceptionManager.showDialogForException(this, e);
        } catch (NoCurrentAccountSelectedException e) {
            UiExceptionManager.showDialogForException(this, e);
        }

        if (api != null) {
            api.stop();
            api = null;
        }

        api = new NextcloudAPI(context, account, new GsonBuilder().create(), apiListener);

        loadFolder();
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // No stored current account, or any failure reading it, leaves account null.
        try {
            account = SingleAccountHelper.getCurrentSingleSignOnAccount(this);
        } catch (Exception e) {
            account = null;
        }
        if (account == null) {
            // Without an account the picker opens, yet the connection below is still built with
            // the null account.
            pickAccountIfOnline();
        }

        // A connection that onStart's restoreAccount made is stopped before this one replaces
        // it.
        if (api != null) {
            api.stop();
        }
        api = new NextcloudAPI(this, account, new GsonBuilder().create(), apiListener);

        // Restores the stack saved in onSaveInstanceState so the listing reopens at the same
        // folder.
        if (savedInstanceState != null) {
            try {
                //noinspection unchecked
                navigationStack = (Stack<String>) savedInstanceState.getSerializable("kNavigationStack");
            } catch (Exception ignored) {
            }
        }

        // Only with an account is Sign out shown and the top of the stack fetched.
        if (account != null) {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
            new FetchPathInfoTask(this, api, account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.dispatchResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle data) {

        if (navigationStack != null) {
            data.putSerializable("kNavigationStack", navigationStack);
        }
        if (account != null) {
            data.putString("k_accountName", account.name);
        }
        super.onSaveInstanceState(data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        restoreAccount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with restoreAccount in onStart, this keeps a connection open only while the
        // activity is started.
        if (api != null) {
            api.stop();
            api = null;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // ignored
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // ignored
    }

    private void finishCancelled() {
        // A cancelled result carries only this action and no folder data.
        Intent resultIntent = new Intent("com.galmelin.DRIVE_ID");
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    private void finishWithSelection() {
        Intent resultIntent = new Intent();
        // kFolderID holds the folder's etag and kFolderName its full remote path. These are the
        // same keys VKDriveAlarmReceiver reads from its intent.
        resultIntent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        resultIntent.putExtra("com.galmelin.btsdrive.kFolderName", currentPath);
        if (account != null) {
            resultIntent.putExtra("com.galmelin.btsdrive.kAccountName", account.name);
            resultIntent.putExtra("com.galmelin.btsdrive.kAccountType", account.type);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Holds the activity, API and account only weakly, so a running fetch does not keep them
     * alive. Every callback first checks that the activity still exists and is not finishing.
     */
    private static class FetchPathInfoTask extends AsyncTask<Void, Void, RemoteFile> {

        private WeakReference<ChooseNextCloudFolderActivity> activityRef;
        private WeakReference<NextcloudAPI> apiRef;
        private WeakReference<SingleSignOnAccount> accountRef;

        FetchPathInfoTask(ChooseNextCloudFolderActivity myActivity, NextcloudAPI theAPI, SingleSignOnAccount account) {

            this.activityRef = new WeakReference<>(myActivity);
            apiRef = new WeakReference<>(theAPI);
            accountRef = new WeakReference<>(account);
        }

        @Override
        protected RemoteFile doInBackground(Void... params) {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return null;
            }
            NextcloudAPI theAPI = apiRef.get();
            // A collected API or account ends the fetch with null, which onPostExecute reports as
            // a failed connection.
            if (theAPI == null) {
                return null;
            }
            SingleSignOnAccount account = accountRef.get();
            if (account == null) {
                return null;
            }

            RemoteFile remoteFile = null;
            try {
                // An empty stack fetches File.separator, which is "/" on Android, the server root.
                if (myActivity.getNavigationStack().isEmpty()) {
                    remoteFile = RemoteFileService.fetchInfo(theAPI, account, File.separator);
                } else {
                    String sourcePath = myActivity.getNavigationStack().peek();
                    remoteFile = RemoteFileService.fetchInfo(theAPI, account, sourcePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return remoteFile;
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
        }

        @Override
        protected void onPostExecute(RemoteFile remoteFile) {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return;
            }
            if (remoteFile != null) {
                myActivity.setCurrentPath(remoteFile.getRemotePath());
                myActivity.setFolderId(remoteFile.getEtag());
                File fPath = new File(myActivity.getCurrentPath());
                String pathName = fPath.getName();
                // The root "/" is labelled "My NextCloud"; any other path shows its last segment,
                // so "/Photos/Trips" shows "Trips".
                String displayPath = myActivity.getCurrentPath().equalsIgnoreCase("/") ? "My NextCloud" : pathName;
                myActivity.getPathLabel().setText(displayPath);
                // Chains the listing using the activity's current api field, not the weak
                // reference, and keeps the progress bar showing.
                new ListFolderTask(myActivity, myActivity.api, myActivity.getCurrentPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On failure the stack still holds the pushed or popped path, so Refresh retries
                // that same folder.
                myActivity.progressBar.setVisibility(View.GONE);
                myActivity.postControlsEnabled(true);
                new AlertDialog.Builder(myActivity)
                        .setTitle("Drive not ready")
                        .setMessage("Could not connect to drive.  Please Sign out, Sign back in, and try again.")
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which))
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }

        @Override
        protected void onCancelled() {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return;
            }
            myActivity.progressBar.setVisibility(View.GONE);
            myActivity.postControlsEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return;
            }
            myActivity.progressBar.setVisibility(View.VISIBLE);
            // The progress bar shown here stays visible through the chained ListFolderTask, whose
            // onPreExecute does nothing.
            myActivity.postControlsEnabled(false);
        }
    }

    private static class ListFolderTask extends AsyncTask<Void, Void, List<RemoteFile>> {

        private WeakReference<ChooseNextCloudFolderActivity> activityRef;
        private WeakReference<NextcloudAPI> apiRef;

        /**
         * Captured when the task is created, so a later navigation does not change which folder
         * this task lists.
         */
        private String path;

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask makes fields set on the
         * background thread visible to the UI-thread callback.
         */
        private List<RemoteFile> folderItems;
        private List<RemoteFile> fileItems;

        ListFolderTask(ChooseNextCloudFolderActivity myActivity, NextcloudAPI theAPI, String path) {
            this.activityRef = new WeakReference<>(myActivity);
            this.apiRef = new WeakReference<>(theAPI);
            this.path = path;
        }

        private List<RemoteFile> loadItems() {
            NextcloudAPI theAPI = apiRef.get();
            if (theAPI == null) {
                // Signed out or stopped since the fetch: a failure, as a failed request is.
                throw new IllegalStateException("Not connected");
            }
            List<RemoteFile> entries = RemoteFileService.listFiles(theAPI, this.path);
            this.folderItems = new ArrayList<>();
            this.fileItems = new ArrayList<>();
            // Splits the entries by MIME type. For example, [docs as "DIR", a.txt as "text/plain"]
            // gives folders [docs] and files [a.txt].
            for (RemoteFile entry : entries) {
                String type = entry.getMimeType();
                if (type.contentEquals("DIR")) {
                    this.folderItems.add(entry);
                } else {
                    this.fileItems.add(entry);
                }
            }
            return entries;
        }

        @Override
        @Nullable
        protected List<RemoteFile> doInBackground(Void... params) {
            try {
                return loadItems();
            } catch (Exception e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, and
                // onCancelled hides the progress bar and enables the controls again.
                this.cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(List<RemoteFile> result) {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return;
            }
            myActivity.progressBar.setVisibility(View.GONE);
            // Controls come back once both the fetch and the listing have finished: here, or in
            // onCancelled when the listing fails.
            myActivity.postControlsEnabled(true);

            // Both lists are replaced and both adapters notified together, so folders and files
            // always show the same folder.
            myActivity.folderAdapter.setItems(this.folderItems);
            myActivity.fileAdapter.setItems(this.fileItems);

            myActivity.folderAdapter.notifyDataSetChanged();
            myActivity.fileAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {
            ChooseNextCloudFolderActivity myActivity = activityRef.get();
            if (myActivity == null || myActivity.isFinishing()) {
                return;
            }
            myActivity.progressBar.setVisibility(View.GONE);
            myActivity.postControlsEnabled(true);
        }
    }

    private TextView getPathLabel() {
        return pathLabel;
    }

    private Stack<String> getNavigationStack() {
        return navigationStack;
    }

}
