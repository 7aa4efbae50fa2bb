/*
 * Mirrors one Google Drive folder tree into a local folder as a WorkManager job, then books the
 * next run with an alarm. doWork starts an asynchronous billing query and then runs runSync.
 * runSync signs in silently, checks connectivity and the subscription flag, and resolves the local
 * root. It can delete local items missing remotely, then downloads changed files through
 * syncRemoteFolder and downloadFile, removes stale files, and calls scheduleNextSync. The
 * syncedPaths list and the existingLocalFiles map are threaded through the recursive calls.
 * mSubscriptionValid can be cleared at any time by the billing callbacks, and every loop stops
 * through shouldStop.
 */
package com.galmelin.btsgoogledrive;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;
import app.storage.UniFile;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A worker that is also the purchases listener of the BillingClient it builds; updates pushed
 * through that listener are ignored, and only the explicit purchase queries affect the
 * subscription flag.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {

    private Context mContext;
    private boolean mEnableMobileData;
    private boolean mEnableLogging;
    private boolean mReportDebug;
    private boolean mReportProgress;
    private boolean mEnablePreDelete;
    /**
     * Read from the same input key as mFolderDisplayName; in this class it only appears in log
     * messages.
     */
    private String mFolderName;
    /**
     * Filled from the same key as mAlarmLocalPath; this copy is used by resolveLocalFolder, the
     * other is forwarded unchanged to the next alarm.
     */
    private String mLocalPath;
    /**
     * Takes priority over mLocalPath in resolveLocalFolder when it has three or more characters.
     */
    private String mLocalUri;
    /**
     * Delay in minutes before the next run after a successful pass; failures use 1 or 5 minutes
     * instead. Defaults to 60.
     */
    private int mSyncMinutes;
    private String mAccountName;
    private Drive mDriveService;
    private GoogleAccountCredential mCredential;
    private int mAlarmRequestCode;
    private String mAlarmAction;
    /**
     * Shared by every worker instance; raised in doWork, lowered in onStopped and clamped so it
     * never goes below zero.
     */
    private static int nActiveWorkers;
    private static String sLogStartMessage = "BTSDGDFDownloadWorker Started";
    private String mAlarmLocalPath;
    /**
     * Drive id of the remote root; when it is null the run does nothing but reschedule.
     */
    private String mFolderId;
    private String mFolderDisplayName;
    /**
     * Full Drive scope for the OAuth2 credential, while the sign-in options request
     * Drive.SCOPE_FILE.
     */
    private static final String[] SCOPES = { DriveScopes.DRIVE };
    private GoogleSignInAccount mGacc;
    /**
     * Starts true so a run proceeds until the billing callbacks report otherwise; only
     * checkSubscription changes it, and only to false.
     */
    private boolean mSubscriptionValid = true;
    /**
     * Product id the purchases must contain; when null no billing query is made, so the flag stays
     * true.
     */
    private String mSubscriptionToValidate;
    /**
     * Created on the first successful billing setup as a synchronized list, because it is filled
     * from billing callbacks.
     */
    private List<String> mPurchasedSkus;


    /**
     * All configuration is read here, so the fields are set before doWork runs.
     */
    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        readInputData(workerParams.getInputData());
    }


    //region Base Functionality
    // True when the work has been stopped or the subscription is no longer valid
    private boolean shouldStop() {
        // The subscription flag can be cleared by a billing callback after the sync has begun, so
        // callers re-check between items rather than once at the start.
        boolean retVal;
        retVal = isStopped();
        if (!mSubscriptionValid) retVal = true;
        return retVal;
    }
    private void logSyncStart() {
        // The logging flag is printed as a constant true; the real mEnableLogging value only
        // decides whether logDebug writes at all.
        CommonHandlers.logDebug(String.format(Locale.US,
                "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b",
                mFolderName, mLocalPath, mLocalUri, mReportProgress, true), mEnableLogging);
    }
    /**
     * Recursively mirrors one remote folder into localFolder. Each usable item adds
     * localFolderPath + name + separator to syncedPaths. A folder recurses with that string as its
     * prefix, and any other non-Google item goes to downloadFile. Example: with prefix "/", folder
     * "clips" holding "a.mp4" adds "/clips/" and then "/clips/a.mp4/". Returns false and ends the
     * loop at the first failed listing, failed folder creation, offline check or failed download.
     * A stop request ends the loop with the current result.
     */
    private boolean syncRemoteFolder(Context context, ArrayList<String> syncedPaths,
                                     HashMap<String, UniFile> localFiles, String remoteFolderId,
                                     UniFile localFolder, String localFolderPath) {
        List<File> remoteFiles;
        boolean retVal = true;
        try {
            // An IOException from any page of the listing ends this folder with false, and the
            // false travels up through every parent call.
            remoteFiles = listRemoteFiles(remoteFolderId);
        } catch (Exception e) {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Failed to get folder items from Google Drive, Exception was %s",
                    e.getLocalizedMessage()), mEnableLogging);
            retVal = false;
            CommonHandlers.logDebug(String.format(Locale.US, "No Files. The value being returned for success = %b", true), mEnableLogging);
            return retVal;
        }
        if (remoteFiles == null) return false;
        CommonHandlers.logDebug(String.format(Locale.US,
                "Got %d remote folder items", remoteFiles.size()),
                mEnableLogging);
        for (File remoteItem : remoteFiles) {
            String mimeType = remoteItem.getMimeType();
            String remoteFileName = remoteItem.getName();
            String remoteFileId = remoteItem.getId();
            DateTime modifiedTime = remoteItem.getModifiedTime();
            // -1 marks an unknown size. Drive sends no size for folders, so getSize gives null,
            // unboxing it throws, and the value stays -1; downloadFile then skips its size checks.
            long fileSize = -1;
            try {
                fileSize = remoteItem.getSize();
            } catch (Exception ignored) {
            }

            // Rejects empty names, ".", "..", and names with a slash or NUL, so the joined local
            // path always stays one level under the current folder.
            if (!isPlainFileName(remoteFileName)) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Skipping remote item with unusable name %s", remoteFileName), mEnableLogging);
                continue;
            }

            // Google-native items (Docs, Sheets, ...) have no content to download: Drive only
            // exports them. They are left out.
            if (mimeType.startsWith("application/vnd.google-apps.")
                    && !mimeType.contentEquals("application/vnd.google-apps.folder")) {
                continue;
            }

            // Every entry ends with the separator, files included, so removeStaleLocalFiles must
            // compare against paths in the same form.
            String fileNamePath = localFolderPath + remoteFileName + java.io.File.separator;
            syncedPaths.add(fileNamePath);

            // Only this MIME type is treated as a folder. Everything else takes the download branch.
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                // Returns the existing or newly created local subfolder; null means it is missing,
                // not writable or could not be made, which ends the whole pass with false.
                UniFile uniFile = ensureSubFolder(context, localFiles, localFolder, localFolderPath, remoteFileName);
                if (null == uniFile) {
                    retVal = false;
                    break;
                }

                // When a stop is pending the subfolder is still created and listed in syncedPaths,
                // but it is not descended into.
                if (!shouldStop()) {
                    CommonHandlers.logDebug(String.format(Locale.US,
                            "Looking for items in folder %s/%s", uniFile, fileNamePath), mEnableLogging);
                    retVal = syncRemoteFolder(context, syncedPaths, localFiles, remoteFileId, uniFile, fileNamePath);
                    if (!retVal) break;
                }

            } else {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "CreatingFile for items in folder %s%s", localFolderPath, remoteFileName), mEnableLogging);

                // Checked before each download so a connection lost mid-pass fails fast with
                // status 104 and the run is retried soon.
                if (CommonHandlers.isOffline(context, mEnableMobileData)) {
                    CommonHandlers.logStatus(context, null, 104, mEnableLogging, mReportProgress);
                    retVal = false;
                    break;
                }

                // Null means the download, close or size check failed; the rest of this folder and
                // of its parents is then skipped.
                UniFile uniFile = downloadFile(mContext, localFiles, localFolder, localFolderPath, remoteFileName,
                        remoteFileId, modifiedTime, fileSize);

                if (null == uniFile) {
                    retVal = false;
                    break;
                }
            }

            // Checked after each item, so at most one more item is processed once a stop or an
            // invalid subscription arrives.
            if (shouldStop()) break;

        }
        return retVal;
    }
    /**
     * Walks the remote tree only to fill syncedPaths for pre-deletion; nothing is downloaded.
     * Returns false on the first failed listing, of this folder or a subfolder; syncedPaths is
     * then incomplete.
     */
    private boolean collectRemoteFolders(ArrayList<String> syncedPaths,
                                         String remoteFolderId, String localFolderPath) {
        List<File> remoteFiles;
        boolean retVal = true;
        try {
            remoteFiles = listRemoteFiles(remoteFolderId);
        } catch (Exception e) {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Failed to get folder items from Google Drive, Exception was %s",
                    e.getLocalizedMessage()), mEnableLogging);
            retVal = false;
            CommonHandlers.logDebug(String.format(Locale.US, "No Files. The value being returned for success = %b", retVal), mEnableLogging);
            return retVal;
        }
        // Reports status 106 for each listed folder, using a wrapper built from the relative path
        // string.
        UniFile tempUniFile = new UniFile(localFolderPath);
        CommonHandlers.logStatus(mContext, tempUniFile, 106,
                mEnableLogging, mReportProgress);
        CommonHandlers.logDebug(String.format(Locale.US,
                "Got %d remote folder items", remoteFiles.size()),
                mEnableLogging);
        for (File remoteItem : remoteFiles) {
            String mimeType = remoteItem.getMimeType();
            String remoteFileName = remoteItem.getName();
            String remoteFileId = remoteItem.getId();
            // Google-native items are not filtered out here, so their paths enter syncedPaths too,
            // unlike in syncRemoteFolder.
            if (!isPlainFileName(remoteFileName)) {
                continue;
            }
            String fileNamePath = localFolderPath + remoteFileName + java.io.File.separator;
            syncedPaths.add(fileNamePath);
            if (mimeType.contentEquals("application/vnd.google-apps.folder")) {
                retVal = collectRemoteFolders(syncedPaths, remoteFileId, fileNamePath);
                if (!retVal) break;
            }
        }
        return retVal;
    }
    /**
     * Depth first: children are handled before the folder itself. A plain file is deleted when its
     * getPath() string is not one of the syncedPaths entries. Matching is exact string equality,
     * so entries and getPath() must share one format. Status -1 is reported for a deletion and 999
     * for a failed delete. After its children, the folder itself is also deleted when its own path
     * is not listed.
     */
    private void removeStaleLocalFiles(Context context, UniFile localPath, ArrayList<String> syncedPaths) {
        // A missing root ends the pass with nothing deleted.
        if (!localPath.exists()) {
            CommonHandlers.logDebug(String.format("Local Folder %s does *not* exist",
                    localPath.getPathString()), mEnableLogging);
            return;
        }
        for (UniFile child : localPath.listFiles()) {
            if (child.isDirectory()) {
                // Checked before descending so a stop request does not start another subtree.
                if (shouldStop()) break;
                removeStaleLocalFiles(context, child, syncedPaths);
            } else {
                if (!syncedPaths.contains(child.getPath())) {
                    if (child.delete()) {
                        CommonHandlers.logStatus(context, child,
                                -1, mEnableLogging, mReportProgress);
                    } else {
                        CommonHandlers.logStatus(context, child,
                                999, mEnableLogging, mReportProgress);
                    }
                }
            }
            if (shouldStop()) break;
        }
        // A stop skips the folder's own deletion, so a partly cleaned folder is never removed.
        if (!shouldStop()) {
            if (!syncedPaths.contains(localPath.getPath())) {
                if (localPath.delete()) {
                    CommonHandlers.logStatus(context, localPath,
                            -1, mEnableLogging, mReportProgress);
                } else {
                    CommonHandlers.logStatus(context, localPath,
                            999, mEnableLogging, mReportProgress);
                }
            }
        }
    }
    /**
     * Books the next run through SyncAlarm and passes the full configuration along, so the next
     * worker starts with the same input. The delay is minutes * 60 * 1000 milliseconds, so 60
     * gives 3,600,000. The int product stays in range only up to 35791 minutes.
     */
    private void scheduleNextSync(Context context, int minutes, String sku) {
        // Nothing is scheduled once shouldStop is true, whether from a stop or an invalid
        // subscription, so such a run leaves no next alarm.
        if (shouldStop()) return;

        if (CommonHandlers.isOffline(context, mEnableMobileData)) {
            // Being offline always overrides the requested delay, even mSyncMinutes, with a 5
            // minute retry.
            minutes = 5;
        }
        CommonHandlers.logDebug(String.format(Locale.US, "Scheduling next sync in %d minutes", minutes), mEnableLogging);
        SyncAlarm.scheduleAlarm(context, VKDriveAlarmReceiver.class, mAlarmRequestCode, mAlarmAction,
                minutes * 60 * 1000, true, sku, "google", mFolderId,
                mFolderDisplayName, mAlarmLocalPath, mLocalUri,
                mSyncMinutes, mEnableMobileData, mEnablePreDelete, mAccountName);
        // Records the chosen delay under kNextDownloadTime; the value stored is in minutes.
        CommonHandlers.storeNextDownloadTime(context, "kNextDownloadTime", minutes);
        // The account and credential are cleared so nothing from this run is reused;
        // signInToGoogle rebuilds both at the start of a run.
        mGacc = null;
        mCredential = null;
    }
    private void signInToGoogle(Context context) {
        mCredential = null;
        mGacc = null;
        GoogleSignInOptions gsio =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(com.google.android.gms.drive.Drive.SCOPE_FILE).requestEmail().build();
        // The silent sign-in task is not awaited. The account below comes from the last sign-in
        // already stored on the device, so a sign-in that finishes now only helps later runs.
        GoogleSignIn.getClient(context, gsio).silentSignIn();
        mGacc = GoogleSignIn.getLastSignedInAccount(context);
        // Without an account the credential stays null and mDriveService keeps its earlier value,
        // null in a new worker. The first Drive call in runSync then throws, which ends in status
        // 999 and a retry after 1 minute.
        if (null == mGacc) return;
        Account account = mGacc.getAccount();
        if (null == account) return;
        // The credential gets its OAuth2 token for the selected account using the full Drive scope
        // and exponential backoff.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setSelectedAccount(account)
                .setBackOff(new ExponentialBackOff());
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The Drive client is built on that credential, with its root URL taken from
        // ChooseGoogleDriveFolderActivity.getRootUrl.
        mDriveService =
                new Drive.Builder(transport, jsonFactory, mCredential)
                        .setRootUrl(ChooseGoogleDriveFolderActivity.getRootUrl(context))
                        .setApplicationName("Video Kiosk")
                        .build();
    }
    /**
     * Copies the work input into the fields. The defaults are request code 1234, a 60 minute
     * interval, mobile data and logging on, and debug toasts, progress reports and pre-deletion
     * off. Missing string keys leave their fields null, except the alarm action, which falls back
     * to a fixed action string.
     */
    private void readInputData(Data input) {
        mAlarmRequestCode = input.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        mAlarmAction = input.getString("com.galmelin.btsdrive.kAlarmAction");
        if (mAlarmAction == null)
            mAlarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        mFolderId = input.getString("com.galmelin.btsdrive.kFolderID");
        mFolderDisplayName = input.getString("com.galmelin.btsdrive.kFolderName");
        mAlarmLocalPath = input.getString("com.galmelin.btsdrive.kLocalPath");
        mAccountName = input.getString("com.galmelin.btsdrive.kAccountName");

        mFolderName = input.getString("com.galmelin.btsdrive.kFolderName");
        mSyncMinutes = input.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        mLocalPath = input.getString("com.galmelin.btsdrive.kLocalPath");
        mLocalUri = input.getString("com.galmelin.btsdrive.kLocalUri");
        mSubscriptionToValidate = input.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        mEnableMobileData = input.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        mEnableLogging = input.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        mReportDebug = input.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        mReportProgress = input.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        mEnablePreDelete = input.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }
    //endregion


    //region Actual Functionality
    private void runSync() {
        ArrayList<String> syncedPaths = new ArrayList<String>();
        UniFile localFolder = null;
        HashMap<String, UniFile> existingLocalFiles = new HashMap<String, UniFile>();

        // The toast is shown only when mReportDebug is on; the log line still depends on
        // mEnableLogging.
        CommonHandlers.showToast(sLogStartMessage, mReportDebug, mContext);
        CommonHandlers.logDebug(sLogStartMessage, mEnableLogging);
        // Sign-in runs before any check, so every later path, including the early returns, has
        // already replaced mGacc and mCredential.
        signInToGoogle(mContext);
        logSyncStart();

        // Offline at the start means status 104 and a 5 minute retry, with no Drive call made.
        if (CommonHandlers.isOffline(mContext, mEnableMobileData)) {
            CommonHandlers.logStatus(mContext, null, 104,
                    mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 5, mSubscriptionToValidate);
            return;
        }

        // The billing query from doWork is asynchronous, so this only sees a result that has
        // already arrived. A result that comes later is caught by shouldStop during the pass.
        if (!mSubscriptionValid) {
            CommonHandlers.logStatus(mContext, null, 103,
                    mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 5, mSubscriptionToValidate);
            return;
        }

        // Starts true so the exception log reports true when a failure happens before
        // syncRemoteFolder returns.
        boolean didDownloadFiles = true;
        // Resolved before the folder id check, so a missing local folder may be created even when
        // there is nothing to sync.
        localFolder = resolveLocalFolder();
        // A missing folder id is not an error: the normal interval is used.
        if (mFolderId == null) {
            CommonHandlers.logDebug("Folder ID is null, nothing to do", mEnableLogging);
            scheduleNextSync(mContext, mSyncMinutes, mSubscriptionToValidate);
            return;
        }

        try {
            syncedPaths.clear();
            CommonHandlers.logDebug(String.format(Locale.US,
                            "Requesting files for %s", mFolderName),
                    mEnableLogging);

            // Checked again just before the first Drive request.
            if (CommonHandlers.isOffline(mContext, mEnableMobileData)) {
                CommonHandlers.logStatus(mContext, null, 104,
                        mEnableLogging, mReportProgress);
                scheduleNextSync(mContext, 5, mSubscriptionToValidate);
                return;
            }

            // Drive reports HTTP errors by throwing, so a deleted or inaccessible folder ends in
            // the catch below with status 999 and a 1 minute retry.
            File remoteFolder = mDriveService.files().get(mFolderId).execute();

            if (remoteFolder != null) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "getRemoteFolder for %s returned %s", mFolderName, remoteFolder.getName()), mEnableLogging);
            } else {
                CommonHandlers.logDebug(String.format("getRemoteFolder for %s returned null",
                        mFolderName), mEnableLogging);
            }

            if (remoteFolder == null) {
                CommonHandlers.logStatus(mContext, null, 104,
                        mEnableLogging, mReportProgress);
                scheduleNextSync(mContext, 5, mSubscriptionToValidate);
                return;
            }

            // Without a usable configured folder, a folder named after the remote folder is
            // created under external storage.
            if (localFolder == null) {
                UniFile externalStorage = new UniFile(Environment.getExternalStorageDirectory());
                // existingLocalFiles is still empty at this point, so ensureRootFolder always goes
                // on to createChild here.
                localFolder = ensureRootFolder(mContext, externalStorage, java.io.File.separator, remoteFolder.getName(), existingLocalFiles);
            }
            if (localFolder != null) {
                CommonHandlers.logDebug(String.format("Final local path will be %s",
                        localFolder.toString()), mEnableLogging);
            } else {
                CommonHandlers.logDebug("Final local path will be null",
                        mEnableLogging);
            }

            // Adds the lone separator as an entry, for the root of the local tree, but only when
            // there is a local root.
            if (localFolder != null)
                syncedPaths.add(java.io.File.separator);

            // All local paths are relative to the local root and start with the separator, for
            // example "/clips/a.mp4".
            String localFolderPath = java.io.File.separator;
            String remoteFolderId = mFolderId;

            // The local root is mapped, the configured folder or the one created, so its items are
            // keyed "/a.mp4" and listed "/a.mp4/" as syncedPaths records them.
            if (localFolder != null)
                existingLocalFiles = localFolder.mapTree(java.io.File.separator);

            // collect the list of remote folders
            if (mEnablePreDelete) {
                // save the current synced paths
                ArrayList<String> remoteFolders = new ArrayList<String>();
                // Keeps a copy of the list, at most the root entry, so the download pass can start
                // from it again.
                remoteFolders.addAll(syncedPaths);
                if (null != localFolder && !shouldStop()) {
                    // Collection adds the full remote listing to syncedPaths before any deletion.
                    boolean collected = collectRemoteFolders(syncedPaths, remoteFolderId, localFolderPath);
                    if (shouldStop()) {
                        CommonHandlers.logStatus(mContext, null, 102,
                                mEnableLogging, mReportProgress);
                        return;
                    }
                    // After a failed listing nothing is removed, and the pass is retried in a
                    // minute.
                    if (!collected) {
                        // Deleting against a partial listing would remove files that still exist
                        // remotely, so nothing is deleted on this path.
                        scheduleNextSync(mContext, 1, mSubscriptionToValidate);
                        return;
                    }
                    //remove the local files not in the remote folder lists
                    removeStaleLocalFiles(mContext, localFolder, syncedPaths);
                    if (shouldStop()) {
                        CommonHandlers.logStatus(mContext, null, 102,
                                mEnableLogging, mReportProgress);
                        return;
                    }
                }
                //restore the synced paths
                syncedPaths.clear();
                syncedPaths.addAll(remoteFolders);
            }

            // Returns false on the first failure. Without pre-deletion, that false also prevents
            // the later removal of stale files.
            didDownloadFiles = syncRemoteFolder(mContext, syncedPaths, existingLocalFiles,
                    remoteFolderId, localFolder,
                    localFolderPath);
            // A stop only reports status 102 here. The code below still runs, and scheduleNextSync
            // books nothing while shouldStop is true.
            if (shouldStop()) {
                CommonHandlers.logStatus(mContext, null, 102,
                        mEnableLogging, mReportProgress);
            }

        } catch (Exception e) {
            String logStr = e.getMessage();
            if (logStr != null) {
                CommonHandlers.logDebug(logStr, mEnableLogging);
            }
            CommonHandlers.logDebug(String.format(Locale.US, "Exception. The value being returned for success = %b", didDownloadFiles), mEnableLogging);
            CommonHandlers.logStatus(mContext, null, 999,
                    mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 1, mSubscriptionToValidate);
            return;
        }

        // if we did not predelete and we did succeed and we did download files
        if (!mEnablePreDelete && localFolder != null && !shouldStop() && didDownloadFiles) {
            //remove the local files not in the remote folder lists
            removeStaleLocalFiles(mContext, localFolder, syncedPaths);
            if (shouldStop()) {
                CommonHandlers.logStatus(mContext, null, 102,
                        mEnableLogging, mReportProgress);
                return;
            }
        }

        CommonHandlers.logDebug(String.format(Locale.US, "Finished. The value being returned for success = %b", didDownloadFiles), mEnableLogging);

        // Success waits the configured interval; any failed pass retries after 1 minute.
        if (didDownloadFiles) {
            scheduleNextSync(mContext, mSyncMinutes, mSubscriptionToValidate);
        } else {
            scheduleNextSync(mContext, 1, mSubscriptionToValidate);
        }
    }
    /**
     * Connects to Play Billing. When setup returns response code 0 (OK), it chains an in-app
     * query, a subscriptions query and checkSubscription, each step starting from the previous
     * step's callback. Every step is asynchronous, so this returns before any result arrives.
     * Exceptions while building or connecting are swallowed, leaving the subscription flag at
     * true.
     */
    private void queryBillingPurchases(Context context, String subscriptionSKU) {
        if (subscriptionSKU == null) return;
        try {
            final BillingClient billingClient = BillingClient
                    .newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases().build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult p1) {
                    if (p1 != null && p1.getResponseCode() == 0) {
                        // The list is reset on each successful setup so products from an earlier
                        // connection are not counted twice.
                        if (mPurchasedSkus == null) {
                            mPurchasedSkus = Collections.synchronizedList(new ArrayList<String>());
                        } else {
                            mPurchasedSkus.clear();
                        }
                        queryInAppPurchases(billingClient, mPurchasedSkus);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception ignored) {
        }
    }
    /**
     * Downloads one remote file into a hidden sibling named with a leading dot. After the size
     * check, it deletes any old file and renames the hidden file into place. A failed download
     * therefore never replaces a good local copy. For prefix "/clips/" and name "a.mp4", the keys
     * are "/clips/a.mp4" and "/clips/.a.mp4". It returns the up to date file, or null after status
     * 999.
     */
    private UniFile downloadFile(Context context, HashMap<String, UniFile> existingLocalFiles,
                                 UniFile localFolder, String localFolderPath,
                                 String remoteFileName, String remoteItemId,
                                 DateTime modifiedTime, long itemSize) {
        String localPath = localFolderPath + remoteFileName;
        String hiddenLocalPath = localFolderPath + "." + remoteFileName;
        boolean fileExists = false;
        boolean hiddenExists = false;
        UniFile existingFile = null;
        UniFile previousHidden = null;

        fileExists = existingLocalFiles.containsKey(localPath);
        if (fileExists) existingFile = existingLocalFiles.get(localPath);

        hiddenExists = existingLocalFiles.containsKey(hiddenLocalPath);
        if (hiddenExists) previousHidden = existingLocalFiles.get(hiddenLocalPath);

        if (fileExists && (null != existingFile)) {
            long existingSize = existingFile.length();
            long existingTime = existingFile.lastModified();
            // Skip rule: the remote modification time, in epoch milliseconds, is not newer than
            // the local lastModified, and the sizes match or the remote size is unknown. Example:
            // remote 1000 bytes at T, local 1000 bytes modified at T or later, gives status 0 and
            // no download.
            if ((modifiedTime.getValue() <= existingTime) && ((itemSize == existingSize) || (-1 == itemSize))) {
                CommonHandlers.logStatus(context, existingFile, 0, mEnableLogging, mReportProgress);
                return existingFile;
            }
        }

        // A hidden file left by an earlier failed attempt is deleted before a new one is written.
        if (hiddenExists && (null != previousHidden)) {
            try {
                previousHidden.delete();
            } catch (Exception e) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Failed to delete previous download attempt %s",
                        previousHidden.getPathString()), mEnableLogging);
            }
        }
        // The map entry is dropped so later lookups do not see the deleted hidden file.
        existingLocalFiles.remove(hiddenLocalPath);
        UniFile hiddenFile = new UniFile(context, localFolder, hiddenLocalPath);
        CommonHandlers.logStatus(context, hiddenFile, 3, mEnableLogging, mReportProgress);
        OutputStream fos;
        try {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Opening output stream to %s", hiddenFile.getPathString()), mEnableLogging);
            fos = hiddenFile.openOutputStream();
        } catch (FileNotFoundException e) {
            if (mEnableLogging) {
                if (null != previousHidden) {
                    CommonHandlers.logDebug(String.format(Locale.US,
                            "Failed to open to the hidden file %s",
                            previousHidden.getPathString()), mEnableLogging);
                }
            }
            CommonHandlers.logStatus(context, hiddenFile, 999, mEnableLogging, mReportProgress);
            return null;
        }
        if (null != fos) {
            try {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Starting download to %s", hiddenFile.getPathString()), mEnableLogging);
                // A zero byte item makes no request; the empty hidden file then passes the size
                // check with length 0.
                if (0 != itemSize)
                    mDriveService.files().get(remoteItemId).executeMediaAndDownloadTo(fos);
            } catch (IOException e) {
                CommonHandlers.logDebug(e.getMessage(), mEnableLogging);
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Exception. Failed to download to the hidden file %s",
                        hiddenFile.getPathString()), mEnableLogging);
                CommonHandlers.logStatus(context, hiddenFile, 999, mEnableLogging, mReportProgress);
                // The stream is closed on failure; the partial hidden file is left for the next
                // attempt to delete, if that run's map lists it.
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                return null;
            }
        }
        if (null != fos) {
            try {
                fos.close();
            } catch (IOException e) {
                CommonHandlers.logDebug(e.getMessage(), mEnableLogging);
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Exception. Failed to close to the hidden file %s",
                        hiddenFile.getPathString()), mEnableLogging);
                CommonHandlers.logStatus(context, hiddenFile, 999, mEnableLogging, mReportProgress);
                return null;
            }
        }
        // Length check after closing: a known size that differs from the bytes written counts as a
        // failed download.
        if ((itemSize != hiddenFile.length()) && (-1 != itemSize)) {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Failed to close download file %s",
                    hiddenFile.getPathString()), mEnableLogging);
            CommonHandlers.logStatus(context, hiddenFile, 999, mEnableLogging, mReportProgress);
            return null;
        } else {
            // The old copy is deleted and removed from the map before the rename, so the hidden
            // file can take its name.
            if (fileExists && (null != existingFile)) {
                existingFile.delete();
                existingLocalFiles.remove(localPath);
            }
            UniFile localFile = new UniFile(context, localFolder, localPath);
            // A file at the target path that was not in the map is also deleted before the rename.
            if (localFile.exists()) localFile.delete();
            CommonHandlers.logDebug(String.format(Locale.US, "Renaming from %s to %s", hiddenFile.getPathString(), localFile.getPathString()), mEnableLogging);
            hiddenFile.renameTo(localFile);
            hiddenFile = localFile;
        }
        // Status 2 reports a completed download, using the final wrapper rather than the hidden
        // one.
        CommonHandlers.logStatus(context, hiddenFile, 2, mEnableLogging, mReportProgress);
        return hiddenFile;
    }
    /**
     * Returns a writable folder named folderName under destinationFolder, or null after status
     * 999. A missing or read-only destination, or an unusable name, fails at once. An existing map
     * entry that is a directory is returned as it is, with status 0 only when it is writable. A
     * non-directory entry is deleted first. A newly created child must exist and be writable,
     * which gives status 1.
     */
    private UniFile ensureRootFolder(Context context, UniFile destinationFolder, String folderPath,
                                     String folderName, HashMap<String, UniFile> existingLocalFiles) {
        UniFile returnValue = null;
        if (!destinationFolder.exists()) {
            CommonHandlers.logStatus(mContext, destinationFolder, 999, mEnableLogging, mReportProgress);
            return returnValue;
        }
        if (!destinationFolder.canWrite()) {
            CommonHandlers.logStatus(context, destinationFolder, 999, mEnableLogging, mReportProgress);
            return returnValue;
        }
        if (!isPlainFileName(folderName)) {
            CommonHandlers.logStatus(context, destinationFolder, 999, mEnableLogging, mReportProgress);
            return returnValue;
        }
        String childPath = folderPath + folderName;
        boolean exists = existingLocalFiles.containsKey(childPath);
        returnValue = existingLocalFiles.get(childPath);
        if (exists && (null != returnValue)) {
            if (returnValue.isDirectory()) {
                if (returnValue.canWrite())
                    CommonHandlers.logStatus(context, returnValue, 0, mEnableLogging, mReportProgress);
                return returnValue;
            }
            returnValue.delete();
        }
        returnValue = destinationFolder.createChild(folderPath, folderName);
        if (!returnValue.exists() || !returnValue.canWrite()) {
            CommonHandlers.logStatus(context, returnValue, 999, mEnableLogging, mReportProgress);
            returnValue = null;
        } else {
            CommonHandlers.logStatus(context, returnValue, 1, mEnableLogging, mReportProgress);
        }
        return returnValue;
    }
    /**
     * Same steps as ensureRootFolder under the current local folder. The name has already passed
     * isPlainFileName in syncRemoteFolder. An existing directory is returned even when it is not
     * writable; only a new one must be writable.
     */
    private UniFile ensureSubFolder(Context context, HashMap<String, UniFile> existingLocalFiles,
                                    UniFile localFolder, String localFolderPath,
                                    String remoteItemName) {
        UniFile returnFile = null;
        if (!localFolder.exists()) {
            CommonHandlers.logStatus(context, localFolder, 999,
                    mEnableLogging, mReportProgress);
            return null;
        }
        if (!localFolder.canWrite()) {
            CommonHandlers.logStatus(context, localFolder, 999,
                    mEnableLogging, mReportProgress);
            return null;
        }
        String childPath = localFolderPath + remoteItemName;
        boolean exists = existingLocalFiles.containsKey(childPath);
        returnFile = existingLocalFiles.get(childPath);
        if (exists && (null != returnFile)) {
            if (returnFile.isDirectory()) {
                if (returnFile.canWrite())
                    CommonHandlers.logStatus(context, returnFile, 0,
                            mEnableLogging, mReportProgress);
                return returnFile;
            }
            returnFile.delete();
        }
        returnFile = localFolder.createChild(localFolderPath, remoteItemName);
        if (!returnFile.exists() || !returnFile.canWrite()) {
            CommonHandlers.logStatus(context, returnFile, 999,
                    mEnableLogging, mReportProgress);
            returnFile = null;
        } else {
            CommonHandlers.logStatus(context, returnFile, 1,
                    mEnableLogging, mReportProgress);
        }
        return returnFile;
    }
    /**
     * Examples: "a.mp4" passes, while "", "..", "a/b" and "x\0" fail. Where the platform separator
     * is '/', the separator test repeats the slash test.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0
                && name.indexOf(java.io.File.separatorChar) < 0
                && name.indexOf('\0') < 0;
    }
    /**
     * Lists the direct children of one folder, skipping trashed items, in pages of 100. It follows
     * nextPageToken until the token is null or empty, so 250 items take three requests: 100, 100
     * and 50. Only the fields the sync reads are requested. An IOException from any page ends the
     * listing, and the callers treat it as a failed folder.
     */
    private List<File> listRemoteFiles(String remoteFolderId) throws IOException {
        List<File> result = new ArrayList<>();
        Drive.Files.List request =
                mDriveService.files().list()
                        .setQ("'" + remoteFolderId + "' in parents and trashed = false")
                        .setPageSize(100)
                        .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)");
        do {
            FileList files = request.execute();
            result.addAll(files.getFiles());
            request.setPageToken(files.getNextPageToken());
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        return result;
    }
    /**
     * The URI takes priority when it has at least 3 characters. Otherwise, or when wrapping it
     * throws, mLocalPath is used. A missing folder is created; null is returned when it cannot be
     * created, is not a directory or is not writable.
     */
    private UniFile resolveLocalFolder() {
        UniFile returnUniFile = null;
        if ((mLocalUri != null) && (mLocalUri.length() >= 3)) {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Using local Uri: %s",
                    mLocalUri), mEnableLogging);
            try {
                // A bad URI is caught, leaving the wrapper null so mLocalPath is tried below.
                returnUniFile = new UniFile(mContext, Uri.parse(mLocalUri));
            } catch (Exception ignored) {
            }
        } else {
            if (mLocalPath != null) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Using local path: %s",
                        mLocalPath), mEnableLogging);
            }
            try {
                returnUniFile = new UniFile(mLocalPath);
            } catch (Exception ignored) {
            }
        }
        // A constructor never returns null, so this fallback only runs when wrapping the URI or
        // path threw.
        if (null == returnUniFile) {
            if (mLocalPath != null) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Using local path: %s",
                        mLocalPath), mEnableLogging);
            }
            try {
                returnUniFile = new UniFile(mLocalPath);
            } catch (Exception ignored) {
            }
        }
        if (null == returnUniFile) {
            CommonHandlers.logDebug("Local path file wrapper is (null)", mEnableLogging);
        } else if (!returnUniFile.exists()) {
            // Only a missing folder is created; a failed mkdir clears the result, and the caller
            // then falls back to external storage.
            if (returnUniFile.mkdir()) {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Local folder created: %s",
                        returnUniFile.toString()), mEnableLogging);
            } else {
                CommonHandlers.logDebug(String.format(Locale.US,
                        "Local folder does *not* exist and could *not* be created: %s",
                        returnUniFile.toString()), mEnableLogging);
                returnUniFile = null;
            }
        } else {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Local folder exist: %s",
                    returnUniFile.toString()), mEnableLogging);
        }
        if (null == returnUniFile) {
            CommonHandlers.logDebug("Local folder is (null)", mEnableLogging);
        } else if (!returnUniFile.isDirectory()) {
            CommonHandlers.logDebug(String.format(Locale.US,
                "Local folder is *not* a directory : %s",
                returnUniFile.toString()), mEnableLogging);
            returnUniFile = null;
        } else if (!returnUniFile.canWrite()) {
            CommonHandlers.logDebug(String.format(Locale.US,
                    "Local folder is a directory but is *not* writeable: %s",
                    returnUniFile.toString()), mEnableLogging);
            returnUniFile = null;
        } else {
            CommonHandlers.logDebug(String.format(Locale.US,
                "Local folder is a directory and is writable: %s",
                    returnUniFile.toString()), mEnableLogging);
        }

        return returnUniFile;
    }
    //endregion


    //region Overrides
    @Override
    public void onPurchasesUpdated(BillingResult pResult, List<Purchase> pList) {

    }
    // Called when the work is stopped
    @Override
    public void onStopped() {
        // Clamped so extra stop calls cannot push the shared counter below zero.
        nActiveWorkers--;
        if (nActiveWorkers < 0) nActiveWorkers = 0;
        if (null != mCredential)
            mCredential = null;
    }
    // Entry point of the work
    @Override
    public ListenableWorker.Result doWork() {
        ListenableWorker.Result retResult;
        try {
            // Status 100 opens the run and 101 closes it, on both the normal path and the recovery
            // path.
            CommonHandlers.logStatus(mContext, null, 100,
                    mEnableLogging, mReportProgress);
            nActiveWorkers++;
            // Starts the asynchronous subscription check; runSync begins at once without waiting
            // for the result.
            queryBillingPurchases(mContext, mSubscriptionToValidate);
            runSync();
            CommonHandlers.logStatus(mContext, null, 101,
                    mEnableLogging, mReportProgress);
            // Success is returned whatever the sync outcome; retries come from the alarm booked in
            // runSync, not from WorkManager.
            retResult = ListenableWorker.Result.success();
        } catch (Exception e) {
            try {
                // An escaped exception still books a 1 minute retry; failure is returned only when
                // that recovery throws too.
                scheduleNextSync(mContext, 1, mSubscriptionToValidate);
                CommonHandlers.logStatus(mContext, null, 999,
                        mEnableLogging, mReportProgress);
                CommonHandlers.logStatus(mContext, null, 101,
                        mEnableLogging, mReportProgress);
                retResult = ListenableWorker.Result.success();
            } catch (Exception e1) {
                retResult = ListenableWorker.Result.failure();
            }
            return retResult;
        }
        return retResult;
    }
    //endregion

    //region Subs and InApps
    void queryInAppPurchases(BillingClient billingClient, List<String> list) {
        // Collects in-app purchases first and hands them to querySubscriptions, so both kinds of
        // product end up in one list.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                querySubscriptions(billingClient, list, purchases);
            }
        });
    }
    /**
     * Adds the product ids of the in-app purchases to list, which is mPurchasedSkus, then asks for
     * active subscriptions. It is synchronized with onSubscriptionsFetched because both run from
     * billing callbacks and write the same list.
     */
    public synchronized void querySubscriptions(BillingClient billingClient, List<String> list, List<Purchase> list2) {
        for (Purchase purchase : list2) {
            list.addAll(purchase.getProducts());
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                onSubscriptionsFetched(list, purchases);
            }
        });
    }
    /**
     * Adds the subscription product ids and then decides validity, so the decision sees both
     * in-app and subscription products.
     */
    public synchronized void onSubscriptionsFetched(List<String> purchasedSkus, List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            purchasedSkus.addAll(purchase.getProducts());
        }
        checkSubscription();
    }
    /**
     * Matches the required product id against every collected product, in-app and subscription
     * alike. A miss sets the flag to false; nothing sets it back, so it stays false for the rest
     * of this worker. Example: products that include the required id leave the flag true.
     */
    public void checkSubscription() {
        boolean isPro = false;
        if (mPurchasedSkus.contains(mSubscriptionToValidate)) {
            isPro = true;
        }
        if (!isPro) {
            mSubscriptionValid = false;
        }
    }
    //endregion

}
