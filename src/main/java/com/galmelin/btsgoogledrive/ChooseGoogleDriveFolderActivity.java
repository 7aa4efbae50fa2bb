/*
 * Lets a user sign in with Google, browse Drive folders, and hand the chosen folder's id and name
 * back to the caller as an activity result, together with the account's name and type. Navigation
 * is a stack of folder ids: an empty stack means the Drive root, and each push or pop moves into
 * or out of a folder. Each load runs FolderInfoTask, which fetches the folder on top of the stack
 * (or "root"), records its id and name, and then chains FolderListTask to list its children, split
 * into folders and files for two adapters. Controls are disabled while a load runs and re-enabled
 * through postControlsEnabled on the UI thread. The GoogleAccountCredential built in onPostCreate
 * carries the selected account that both tasks use, and sign-in results arriving through
 * onActivityResult and the sign-in listeners update it.
 */
package com.galmelin.btsgoogledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resid.ui.LayoutIds;
import app.resid.ui.ResourceIds;
import app.storage.CustomGridView;

import com.galmelin.btswifisettings.WifiSettingsActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import permissions.PermissionHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;


public class ChooseGoogleDriveFolderActivity extends AppCompatActivity implements PermissionHelper.PermissionCallbacks
{
    /**
     * Built in onPostCreate with the SCOPES list. It holds the selected account that every Drive
     * request from the tasks authenticates with, and onSaveInstanceState reads it back.
     */
    GoogleAccountCredential credential;
    /**
     * Set only by rememberAccount. reloadFolder copies its account into the credential before each
     * load, so an interactive sign-in takes precedence over whatever the credential held.
     */
    GoogleSignInAccount signedInAccount;

    // layout items
    ProgressBar progressBar;
    /**
     * saveAccountName and onSignedIn show sign-out and hide sign-in; clearAccountName does the
     * reverse.
     */
    Button signInButton, signOutButton;

    /**
     * Ids of the folders entered below the root, with the current folder on top; an empty stack
     * means the Drive root. When the activity is recreated, onPostCreate replaces it with the
     * saved copy.
     */
    private Stack<String> folderStack;
    /**
     * Id and name of the last folder FolderInfoTask loaded, written through the static setters and
     * returned by returnSelectedFolder. Both stay null until a load succeeds.
     */
    private String folderId, folderName;
    private TextView folderNameView;
    private Button selectButton, cancelButton, upButton;

    /**
     * folderAdapter shows the child folders and fileAdapter the remaining children; FolderListTask
     * replaces both lists together.
     */
    private DriveFileAdapter folderAdapter, fileAdapter;

    /**
     * Full Drive scope for the credential, while the sign-in options ask for Drive.SCOPE_FILE.
     * When consent for this scope is missing, FolderInfoTask gets UserRecoverableAuthIOException
     * and asks for it under request code 1001.
     */
    private static final String[] SCOPES =
            {
                    DriveScopes.DRIVE
            };


    /**
     * Returns RESULT_CANCELED with an intent that carries only an action string and no folder or
     * account extras.
     */
    private void cancelSelection() {
        setResult(Activity.RESULT_CANCELED, new Intent("com.galmelin.DRIVE_ID"));
        finish();
    }


    /**
     * Returns true only when Play services report SUCCESS. A problem the user can fix shows
     * Google's dialog and keeps the activity open; any other error finishes it. In both failure
     * cases onStart skips silent sign-in.
     */
    private boolean checkPlayServices() {
        // request code for the error dialog
        final int PLAY_SERVICES_REQUEST = 9000;

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int error = instance.isGooglePlayServicesAvailable(this);
        if (error != ConnectionResult.SUCCESS) {
            if (instance.isUserResolvableError(error))
                instance.getErrorDialog(this, error, PLAY_SERVICES_REQUEST).show();
            else {
                Log.i("BTS GDrive", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Does nothing if the credential has no account, or the account lacks a name or type, so
     * Select leaves the activity open until an account is selected.
     */
    private void returnSelectedFolder() {
        Intent intent = new Intent();

        Account account = this.credential.getSelectedAccount();
        if (account == null)
            return;
        if (account.name == null)
            return;
        if (account.type == null)
            return;

        // These four extras are the only contents of the OK result.
        intent.putExtra("com.galmelin.btsdrive.kFolderID", folderId);
        intent.putExtra("com.galmelin.btsdrive.kFolderName", folderName);
        intent.putExtra("com.galmelin.btsdrive.kAccountName", account.name);
        intent.putExtra("com.galmelin.btsdrive.kAccountType", account.type);

        setResult(Activity.RESULT_OK, intent);

        finish();
    }


    /**
     * Navigates only when the item's MIME type is the Drive folder type. FolderListTask fills this
     * adapter only with non-folder children, so for its items this check fails and the click does
     * nothing.
     */
    private void onFileItemClick(int position) {
        File file = fileAdapter.getItem(position);
        if (file != null) {
            String id = file.getId(), mimeType = file.getMimeType();
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                navigateInto(id);
            }
        }
    }


    /**
     * Pushes the clicked folder's id and starts a load through navigateInto. A null item is
     * ignored.
     */
    private void onFolderItemClick(int position) {
        File file = folderAdapter.getItem(position);
        if (file != null) {
            String id = file.getId(), mimeType = file.getMimeType();
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                navigateInto(id);
            }
        }
    }


    /**
     * rememberAccount already stores the name in preferences and selects the account in the
     * credential. If the credential then reports a name, this swaps the sign-in button for
     * sign-out; if it reports none, saveAccountName does the swap, but only when the account has a
     * non-null name.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        this.rememberAccount(googleAccount);

        // put the account name in the preference store
        Account account = googleAccount.getAccount();
        this.credential.setSelectedAccount(account);

        if (this.credential.getSelectedAccount().name == null) {
            if (account != null)
                saveAccountName(account.name);
        } else {
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A null name is ignored, leaving preferences, the credential and the buttons unchanged.
     * Otherwise it writes "accountName" to this activity's private preferences with apply, which
     * saves in the background, and selects the account by name in the credential.
     */
    private void saveAccountName(String name) {
        if (name != null) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("accountName", name);
            editor.apply();

            this.credential.setSelectedAccountName(name);
            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reverses saveAccountName: it removes the stored name, clears the credential's selection and
     * shows Sign In again.
     */
    private void clearAccountName() {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.remove("accountName");
        editor.apply();

        this.credential.setSelectedAccountName(null);
        signInButton.setVisibility(View.VISIBLE);
        signOutButton.setVisibility(View.GONE);
    }


    /**
     * From Android 11 (VERSION_CODES.R) on this always reports true, and so does
     * hasWritePermission. requestStoragePermissions therefore asks for storage access only on
     * older versions.
     */
    private boolean hasReadPermission() {
        boolean haveRead = ContextCompat.checkSelfPermission(this.getBaseContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? haveRead : true;
    }


    private boolean hasWritePermission() {
        boolean haveWrite = ContextCompat.checkSelfPermission(this.getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R ? haveWrite : true;
    }


    /**
     * Runs 50 ms after onPostCreate. It launches interactive sign-in when the device is online,
     * then asks for storage permissions if any are missing.
     */
    private void initializeAccess() {
        signInIfConnected();
        requestStoragePermissions();
    }


    /**
     * Called only through postControlsEnabled. The file adapter's items are always disabled, whatever the flag
     * says. Only folders can be clicked to navigate.
     */
    private void setControlsEnabled(boolean isEnabled) {
        // Select starts disabled in onCreate, so it first becomes usable on the first call here
        // with true.
        this.selectButton.setEnabled(isEnabled);
        this.cancelButton.setEnabled(isEnabled);
        this.folderAdapter.setItemsEnabled(isEnabled);
        this.fileAdapter.setItemsEnabled(false);
        // Up is enabled only while the stack holds at least one id, which keeps navigateUp's pop()
        // off an empty Stack; popping an empty Stack throws EmptyStackException. The state is
        // recomputed on each postControlsEnabled, so after a pop it stays disabled until the reload finishes.
        this.upButton.setEnabled(isEnabled && folderStack.size() > 0);
    }


    /**
     * Handles completion of silentSignIn from onStart. On success only the account name is saved;
     * signedInAccount is not set, so reloadFolder does not overwrite the credential from this
     * result. A failure is only logged and leaves the credential as it was.
     */
    private void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            GoogleSignInAccount account = completedTask.getResult();
            Account actualAccount = account.getAccount();
            if (actualAccount != null) {
                saveAccountName(actualAccount.name);
            }
        } else {
            Log.i("BTS GDrive", "Google Signin failed - say what !");
        }
    }


    /**
     * Example: with stack [A, B] showing B, the pop leaves [A] and FolderInfoTask loads A; from
     * [A] the pop leaves [] and the root loads.
     */
    private void navigateUp() {
        postControlsEnabled(false);

        folderStack.pop();
        new FolderInfoTask(this, this.credential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Pushes before starting the task because FolderInfoTask reads the stack's top when it runs.
     * folderId and folderName change only if that load succeeds, but the pushed id stays on the
     * stack either way.
     */
    private void navigateInto(String folderId) {
        postControlsEnabled(false);

        folderStack.push(folderId);
        new FolderInfoTask(this, this.credential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Asks for read and write storage together, under request code 9001, when either one is
     * missing. Results reach onRequestPermissionsResult and then PermissionHelper.
     */
    private void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!this.hasReadPermission() || !this.hasWritePermission())
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
        }
    }


    /**
     * The account may be null. In that case nothing is stored in preferences, but the credential's
     * selection is still set to null.
     */
    private void rememberAccount(GoogleSignInAccount googleAccount) {
        this.signedInAccount = googleAccount;

        Account account = googleAccount.getAccount();
        if (account != null) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("accountName", account.name);
            editor.apply();
        }

        this.credential.setSelectedAccount(account);
    }


    /**
     * Offline, nothing happens and no message is shown; the connection button opens Wi-Fi
     * settings.
     */
    private void signInIfConnected() {
        if (this.isNetworkConnected())
            this.launchSignInIntent();
    }


    /**
     * Opens Google's sign-in screen under request code 0, which onActivityResult handles. It
     * requests the Drive file scope and the email address.
     */
    private void launchSignInIntent() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);

        Intent intent = client.getSignInIntent();
        this.startActivityForResult(intent, 0);
    }


    /**
     * Tries sign-in without UI on each onStart, but only when online. Because the listener is
     * bound to the activity, handleSignInResult runs on the main thread, and the listener is
     * dropped if the activity stops first.
     */
    private void silentSignIn() {
        if (!this.isNetworkConnected())
            return;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();

        // Captured so the anonymous listener can call the private handler; the cast holds because
        // it is this activity.
        final AppCompatActivity activity = this;
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        Task<GoogleSignInAccount> task = client.silentSignIn();

        task.addOnCompleteListener(this, (new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                ((ChooseGoogleDriveFolderActivity)activity).handleSignInResult(task);
            }
        }));
    }


    /**
     * Signs out a client built with the same options. When the task completes, onSignOutComplete
     * clears local storage, the credential and the buttons whether or not sign-out succeeded.
     */
    private void signOutAccount() {
        final AppCompatActivity activity = this;

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestEmail()
                .build();

        final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        Task<Void> task = signInClient.signOut();
        task.addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                ((ChooseGoogleDriveFolderActivity)activity).onSignOutComplete(task);
            }
        });
    }


    /**
     * Uses the system Wi-Fi screen when some app resolves ACTION_WIFI_SETTINGS, otherwise this
     * app's WifiSettingsActivity.
     */
    private void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        PackageManager packageManager = this.getApplicationContext().getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
        if (resolveInfo != null)
            startActivity(intent);
        else
            startActivity(new Intent(this.getApplicationContext(), WifiSettingsActivity.class));
    }


    /**
     * A network that is still connecting counts as connected. No connectivity service, or no
     * active network, gives false.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (connMgr != null ? connMgr.getActiveNetworkInfo() : null);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }


    // overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1000 is a result that carries AccountManager.KEY_ACCOUNT_NAME. The last
        // signed-in Google account is preferred; otherwise the extra's name is used, and
        // saveAccountName ignores it if absent.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                GoogleSignInAccount actualAccount = GoogleSignIn.getLastSignedInAccount(this);
                if (actualAccount != null)
                    onSignedIn(actualAccount);
                else {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    this.saveAccountName(accountName);
                }

                // Reloads even when no account was found; reloadFolder then starts sign-in again
                // if the credential still has no name.
                this.reloadFolder();
            }

            return;
        }

        // Request code 1001 comes from FolderInfoTask asking for the user's consent to the Drive
        // scope. Once it is given, the folder is loaded again.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK)
                this.reloadFolder();

            return;
        }

        // Request code 0 comes from launchSignInIntent. A result other than RESULT_OK does nothing
        // here, so the controls stay as they were.
        if (requestCode == 0) {
            // here on sign in completion
            if (resultCode == RESULT_OK) {
                // Enabled before the load starts; FolderInfoTask's onPreExecute disables them
                // again while it runs.
                this.postControlsEnabled(true);

                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isSuccessful()) {
                    GoogleSignInAccount signedInAccount = task.getResult();
                    this.onSignedIn(signedInAccount);
                    this.reloadFolder();
                } else {
                    Log.e("BTS GDrive", "Sign-in failed.");
                    // Finishing without a result means the caller receives RESULT_CANCELED,
                    // Android's default.
                    finish();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // kUseGrid picks the grid or the list layout and the matching item layouts. Adapters and
        // click handlers are attached only to the views the chosen layout contains, which is why
        // each lookup is null-checked.
        boolean useGrid = intent.getBooleanExtra("kUseGrid", false);


        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        // An empty stack starts at the Drive root; onPostCreate may replace it with the saved
        // stack.
        this.folderStack = new Stack<>();

        if (useGrid) {
            this.setContentView(LayoutIds.gdFolder_Grid);

            this.folderAdapter = new DriveFileAdapter(this, LayoutIds.gdFolder_GridItem, Collections.<File>emptyList());
            this.fileAdapter = new DriveFileAdapter(this, LayoutIds.gdFolder_FileGridItem, Collections.<File>emptyList());
        }
        else {
            this.setContentView(LayoutIds.gdFolder_List);

            this.folderAdapter = new DriveFileAdapter(this, LayoutIds.gdFolder_ListItem, Collections.<File>emptyList());
            this.fileAdapter = new DriveFileAdapter(this, LayoutIds.gdFolder_FileListItem, Collections.<File>emptyList());
        }

        this.folderNameView = this.findViewById(ResourceIds.gdFolder_Message);
        CustomGridView folderGridView = this.findViewById(ResourceIds.gdFolder_GridView);
        if (folderGridView != null) {
            folderGridView.setOnItemClickListener((parent, view, position, id) -> onFolderGridItemClick(parent, view, position, id));
            folderGridView.setAdapter(folderAdapter);
        }

        ListView folderListView = this.findViewById(ResourceIds.gdFolder_ListView);
        if (folderListView != null) {
            folderListView.setOnItemClickListener((parent, view, position, id) -> onFolderListItemClick(parent, view, position, id));
            folderListView.setAdapter(folderAdapter);
        }

        CustomGridView fileGridView = this.findViewById(ResourceIds.gdFolder_FileGridView);
        if (fileGridView != null) {
            fileGridView.setOnItemClickListener((parent, view, position, id) -> onFileGridItemClick(parent, view, position, id));
            fileGridView.setAdapter(fileAdapter);
        }

        ListView fileListView = this.findViewById(ResourceIds.gdFolder_FileListView);
        if (fileListView != null) {
            fileListView.setOnItemClickListener((parent, view, position, id) -> onFileListItemClick(parent, view, position, id));
            fileListView.setAdapter(fileAdapter);
        }

        this.progressBar = this.findViewById(ResourceIds.gdFolder_ProgressBar);

        this.selectButton = this.findViewById(ResourceIds.gdFolder_SelectButton);
        this.selectButton.setEnabled(false);
        this.selectButton.setOnClickListener(v -> onSelectClick(v));

        this.cancelButton = this.findViewById(ResourceIds.gdFolder_CancelButton);
        this.cancelButton.setEnabled(true);
        this.cancelButton.setOnClickListener(v -> onCancelClick(v));

        this.upButton = this.findViewById(ResourceIds.gdFolder_UpFolderButton);
        this.upButton.setEnabled(false);
        this.upButton.setOnClickListener(v -> onUpClick(v));

        Button wifiButton = this.findViewById(ResourceIds.gdFolder_FixConnectionButton);
        wifiButton.setOnClickListener(v -> onWifiClick(v));

        this.signInButton = this.findViewById(ResourceIds.gdFolder_SignInButton);
        this.signInButton.setOnClickListener(v -> onSignInClick(v));

        this.signOutButton = this.findViewById(ResourceIds.gdFolder_SignOutButton);
        this.signOutButton.setOnClickListener(v -> onSignOutClick(v));

        Button refreshButton = this.findViewById(ResourceIds.gdFolder_RefreshButton);
        refreshButton.setOnClickListener(v -> onRefreshClick(v));
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The credential is created here, after onCreate. It starts from the last Google sign-in
        // this app has; if there is none and state is being restored, the account saved in
        // onSaveInstanceState is used instead.
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        Account account = (googleAccount != null ? googleAccount.getAccount() : null);
        this.credential = GoogleAccountCredential
                .usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setSelectedAccount(account)
                .setBackOff(new ExponentialBackOff());

        if (savedInstanceState != null) {
            try {
                // Restores the navigation path so a recreated activity reopens the same folder.
                // Any exception keeps the stack created in onCreate.
                this.folderStack = (Stack<String>) savedInstanceState.getSerializable("kNavigationStack");
            }
            catch (Exception ee) {
            }

            if (account == null)
                account = savedInstanceState.getParcelable("k_account");
        }

        // Set again because the account may now come from the saved state rather than the last
        // sign-in.
        this.credential.setSelectedAccount(account);

        final ChooseGoogleDriveFolderActivity activity = this;
        Handler handler = new Handler();
        // Defers the sign-in and permission prompts by 50 ms instead of running them during
        // creation.
        handler.postDelayed(() -> activity.initializeAccess(), 50);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity to PermissionHelper as the target for permission callbacks; the
        // grant and deny callbacks here do nothing.
        PermissionHelper.dispatchResult(requestCode, permissions, grantResults, this);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the keys onPostCreate reads back: "kNavigationStack" for the stack and
        // "k_account" for the account.
        if (this.folderStack != null)
            outState.putSerializable("kNavigationStack", this.folderStack); // stack of Strings

        Account account = this.credential.getSelectedAccount();
        String accountName = this.credential.getSelectedAccountName();
        if (account != null)
            outState.putParcelable("k_account", account);
        if (accountName != null)
            outState.putString("k_accountName", accountName);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }


    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onStart() {
        // onStart comes before onPostCreate, so silent sign-in starts before the delayed
        // initializeAccess. It runs only when Play services are usable.
        super.onStart();
        if (this.checkPlayServices())
            this.silentSignIn();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Loads the current stack top without changing the stack. The account from the last
     * interactive sign-in wins; if the credential still has no account name, this starts sign-in
     * (when online) instead of a Drive load.
     */
    protected void reloadFolder() {
        GoogleSignInAccount googleAccount = this.signedInAccount;
        if (googleAccount != null) {
            Account account = googleAccount.getAccount();
            this.credential.setSelectedAccount(account);
        }
        // avoid null credential condition
        if (this.credential.getSelectedAccountName() == null)
            this.signInIfConnected();
        else
            new FolderInfoTask(this, this.credential).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The Drive service's address: the setting "kGDriveRootURL" where one is made (runs point it
     * at the Drive stand-in), else Google's.
     */
    public static String getRootUrl(Context context) {
        // Read each time a task is constructed, so a changed setting applies to the next load.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("kGDriveRootURL", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
    }


    // accessors used by the async tasks

    static DriveFileAdapter getFileAdapter(ChooseGoogleDriveFolderActivity activity) {
        return activity.fileAdapter;
    }


    static DriveFileAdapter getFolderAdapter(ChooseGoogleDriveFolderActivity activity) {
        return activity.folderAdapter;
    }


    static Stack<String> getFolderStack(ChooseGoogleDriveFolderActivity activity) {
        return activity.folderStack;
    }


    static void setFolderId(ChooseGoogleDriveFolderActivity activity, String folderId) {
        activity.folderId = folderId;
    }


    static void setFolderName(ChooseGoogleDriveFolderActivity activity, String folderName) {
        activity.folderName = folderName;
    }


    /**
     * Static form so the nested static tasks, which hold only a WeakReference, can reach the
     * private method.
     */
    static void postControlsEnabled(ChooseGoogleDriveFolderActivity activity, boolean enabled) {
        activity.postControlsEnabled(enabled);
    }


    static String getFolderId(ChooseGoogleDriveFolderActivity activity) {
        return activity.folderId;
    }


    static String getFolderName(ChooseGoogleDriveFolderActivity activity) {
        return activity.folderName;
    }


    static TextView getFolderNameView(ChooseGoogleDriveFolderActivity activity) {
        return activity.folderNameView;
    }


    // item click handlers for controls

    private void onFolderGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.onFolderItemClick(position);
    }


    private void onFolderListItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.onFolderItemClick(position);
    }


    /**
     * Reloads the current folder as it stands, or starts sign-in when no account name is selected.
     */
    private void onRefreshClick(View v) {
        this.reloadFolder();
    }


    private void onFileGridItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.onFileItemClick(position);
    }


    private void onFileListItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.onFileItemClick(position);
    }


    private void onSelectClick(View v) {
        this.returnSelectedFolder();
    }


    private void onCancelClick(View v) {
        this.cancelSelection();
    }


    private void onUpClick(View v) {
        this.navigateUp();
    }


    private void onWifiClick(View v) {
        openWifiSettings();
    }


    private void onSignInClick(View v) {
        this.signInIfConnected();
    }


    private void onSignOutClick(View v) {
        this.signOutAccount();
    }


    private void onSignOutComplete(Task<Void> task) {
        this.clearAccountName();
    }


    /**
     * Callers pass false before a Drive load starts and true once it ends. It goes through
     * runOnUiThread because callers can be off the main thread.
     */
    private void postControlsEnabled(final boolean enabled) {
        runOnUiThread(() -> setControlsEnabled(enabled));
    }


    // async task
    private static class FolderInfoTask extends AsyncTask<Void, Void, File> {
        /**
         * Built on the UI thread in the constructor, from the shared credential and the
         * configurable root URL; each task makes one request.
         */
        private com.google.api.services.drive.Drive driveService;
        /**
         * Weak, so a running request does not keep a closed activity alive. Every callback
         * rechecks it and isFinishing before touching views.
         */
        private WeakReference<ChooseGoogleDriveFolderActivity> activityRef;

        FolderInfoTask(ChooseGoogleDriveFolderActivity activity, GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                    .setRootUrl(getRootUrl(activity))
                    .setApplicationName("Video Kiosk")
                    .build();

            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected File doInBackground(Void... params) {
            File result = null;

            ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity ==null || activity.isFinishing())
                return null;

            try {
                // An empty stack asks for the "root" alias, so Drive returns the root's real id
                // and name. Otherwise the stack top is fetched: the folder just pushed, or the
                // parent after a pop.
                if (getFolderStack(activity).isEmpty()) {
                    result = this.driveService.files().get("root").execute();
                } else {
                    String expectedParent = getFolderStack(activity).peek();
                    result = this.driveService.files().get(expectedParent).execute();
                }
            } catch (UserRecoverableAuthIOException e) {
                // The consent screen returns under request code 1001, and onActivityResult reloads
                // the folder on RESULT_OK. This task still returns null, so onPostExecute also
                // shows the error dialog.
                activity.startActivityForResult(e.getIntent(), 1001);
            } catch (Exception e) {
                // Any other failure also leaves result null and leads to the error dialog.
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPostExecute(File folder) {
            final ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // On success the folder becomes the current selection and FolderListTask is chained
            // for its children. Progress stays visible and controls stay disabled until that task
            // ends.
            if (folder != null) {
                setFolderName(activity, folder.getName());
                setFolderId(activity, folder.getId());
                getFolderNameView(activity).setText(getFolderName(activity));

                // Uses the id Drive returned, so after a "root" lookup the children query gets the
                // real root id.
                new FolderListTask(activity, activity.credential, getFolderId(activity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // On failure the previous listing, folderId and folderName remain, and the stack
                // is not changed back, so an id pushed by navigateInto stays on top.
                activity.progressBar.setVisibility(View.GONE);
                postControlsEnabled(activity, true);

                new AlertDialog.Builder(activity)
                        .setTitle("Drive not ready")
                        .setMessage("Could not connect to drive.  Please Sign out, Sign back in, and try again.")
                        .setPositiveButton(android.R.string.ok, FolderInfoTask::onDialogOk)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }


        @Override
        protected void onCancelled() {
            // called on UI thread
            ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // Restores the idle UI the same way as a failed load, but without the dialog.
            activity.progressBar.setVisibility(View.GONE);
            ChooseGoogleDriveFolderActivity.postControlsEnabled(activity, true);
        }


        @Override
        protected void onPreExecute() {
            // called on UI thread
            final ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // Shows progress and disables the controls before the request. navigateUp and
            // navigateInto have already disabled them, while a load from reloadFolder relies on
            // this call.
            activity.progressBar.setVisibility(View.VISIBLE);
            postControlsEnabled(activity, false);
        }


        /**
         * Only closes the dialog; no retry starts.
         */
        private static void onDialogOk(DialogInterface dialog, int which) {
        }

    }


    // async task to list the children of a drive folder
    private static class FolderListTask extends AsyncTask<Void, Void, List<File>> {
        private com.google.api.services.drive.Drive driveService;
        private String parentId;
        private WeakReference<ChooseGoogleDriveFolderActivity> activityRef;

        /**
         * Filled by loadChildren on the background thread and read in onPostExecute on the UI
         * thread; AsyncTask orders those two steps, so no locking is used.
         */
        private List<File> folders, files;


        /**
         * folderIdOrRoot is the id FolderInfoTask got back from Drive, and it is placed inside the
         * query string.
         */
        FolderListTask(ChooseGoogleDriveFolderActivity activity, GoogleAccountCredential credential, String folderIdOrRoot) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            this.driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
                    .setRootUrl(getRootUrl(activity))
                    .setApplicationName("Video Kiosk")
                    .build();

            this.parentId = folderIdOrRoot;
            this.activityRef = new WeakReference<>(activity);
        }


        private List<File> loadChildren() throws IOException {
            // get children of "parent"
            List<File> children = new ArrayList<>();
            // Example: parentId abc gives 'abc' in parents and trashed = false, which selects the
            // non-trashed direct children of abc.
            String query = "'" + this.parentId + "' in parents and trashed = false";

            // Results are sorted by name, 100 per page. Only the id, name, MIME type and next-page
            // token come back, which is all this file reads.
            com.google.api.services.drive.Drive.Files.List request = driveService.files().list()
                    .setQ(query)
                    .setOrderBy("name")
                    .setPageSize(100)
                    .setFields("nextPageToken, files(id, name, mimeType)");

            // Pages until Drive returns no token. 250 children take three requests (100, 100, 50);
            // the last returns a null token, setPageToken stores null, and the loop stops. Name
            // order holds across pages.
            do {
                FileList result = request.execute();
                children.addAll(result.getFiles());
                request.setPageToken(result.getNextPageToken());

            } while (request.getPageToken() != null  &&  request.getPageToken().length() > 0);

            this.folders = new ArrayList<File>();
            this.files = new ArrayList<File>();

            // Splits the children by the Drive folder MIME type, keeping name order within each
            // list.
            for (File child : children) {
                if (child.getMimeType().contentEquals("application/vnd.google-apps.folder")) {
                    this.folders.add(child);
                } else {
                    this.files.add(child);
                }
            }

            return children;
        }


        @Override
        protected List<File> doInBackground(Void... voids) {
            List<File> result = null;
            try {
                // If loading fails, the task cancels itself, so AsyncTask calls onCancelled
                // instead of onPostExecute and the old listing stays.
                result = this.loadChildren();
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            return result;
        }


        @Override
        protected void onPostExecute(List<File> fileList) {
            final ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // Ends the load FolderInfoTask started: it hides progress and re-enables the controls,
            // and Up now follows the stack's size.
            activity.progressBar.setVisibility(View.GONE);
            postControlsEnabled(activity, true);

            // Neither list is null here, because onPostExecute runs only when loadChildren
            // finished without an exception.
            getFolderAdapter(activity).setItems(this.folders);
            getFileAdapter(activity).setItems(this.files);

            getFolderAdapter(activity).notifyDataSetChanged();
            getFileAdapter(activity).notifyDataSetChanged();
        }


        @Override
        protected void onCancelled() {
            // called on UI thread
            ChooseGoogleDriveFolderActivity activity = this.activityRef.get();
            if (activity == null || activity.isFinishing())
                return;

            // Hides progress and re-enables the controls. The previous listing stays, under the
            // name and id FolderInfoTask already set.
            activity.progressBar.setVisibility(View.GONE);
            postControlsEnabled(activity, true);
        }


        @Override
        protected void onPreExecute() {
            // called on UI thread
        }
    }

}
