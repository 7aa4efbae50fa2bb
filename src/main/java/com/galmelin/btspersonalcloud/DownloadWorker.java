/*
 * Runs one background pass that mirrors a remote personal-cloud folder into a local folder, then
 * arms an alarm for the next pass. doWork starts an asynchronous purchase query whose callbacks
 * may clear the subscribed flag, then runSync loads the account, resolves the local root, indexes
 * the existing local tree into a map and walks the remote tree. That walk downloads each changed
 * file into a hidden temp file and renames it over the target. Every remote item visited is
 * recorded in a list of included paths, and local entries missing from that list are deleted,
 * either before downloading from a separate listing or after a fully successful pass. shouldStop
 * is polled between items, and every exit of runSync except those taken after shouldStop
 * reschedules through scheduleNextSync.
 */
package com.galmelin.btspersonalcloud;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.api.client.util.DateTime;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import app.storage.CommonHandlers;
import app.storage.SyncAlarm;
import app.storage.UniFile;
import util.PathUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * WorkManager builds a new instance per run, and the constructor reads all configuration from the
 * input Data. The class is registered as the billing client's purchases listener, but its update
 * callback does nothing; subscription state comes from the query callbacks further down.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {
    /**
     * Static, so shared by every instance in the process; doWork increments it, only onStopped
     * decrements it, and the decrement is floored at zero.
     */
    private static int activeCount;

    private Context appContext;
    /**
     * Starts true, so any check made before the asynchronous billing callbacks finish sees the run
     * as subscribed.
     */
    private boolean subscribed = true;
    /**
     * Product id that must appear among owned purchases. When null the billing query is skipped
     * entirely, and the value is passed on to every rescheduled alarm.
     */
    private String subscriptionToValidate;
    private String alarmAction;
    private int alarmRequestCode;
    /**
     * folderId, folderName, savedLocalPath and accountName are only forwarded to the next alarm so
     * the next run receives the same inputs; the sync itself uses remoteFolderPath, localPath and
     * localUri.
     */
    private String folderId;
    private String folderName;
    private String savedLocalPath;
    private String accountName;

    /**
     * Interval used after a successful pass, or when no folder is configured; defaults to 60.
     */
    private int syncMinutes;
    private boolean enableMobileData;
    private boolean enableLogging;
    private boolean reportDebug;
    private boolean reportProgress;
    private String localPath;
    /**
     * When at least 3 characters long, it is preferred over localPath by resolveLocalFolder.
     */
    private String localUri;

    /**
     * Product ids gathered from both in-app and subscription purchases; reset each time billing
     * setup succeeds.
     */
    private ArrayList<String> skus;
    private String remoteFolderPath;
    /**
     * Loaded at the start of runSync and left null if loading throws; scheduleNextSync clears it
     * so each run reloads credentials.
     */
    private SigninPersonalCloudActivity.CloudAccount cloudAccount;
    /**
     * When set, stale local entries are pruned before downloading, from a listing-only walk,
     * instead of after a successful pass.
     */
    private boolean enablePreDelete;

    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.appContext = context;

        Data inputs = workerParams.getInputData();
        // Parameters must be read before the status call below, because it uses the enableLogging
        // and reportProgress flags they set.
        readParameters(inputs);

        CommonHandlers.logStatus(this.appContext, null,
                108, enableLogging, reportProgress);
    }

    /**
     * True once WorkManager has stopped this worker or a billing callback has cleared subscribed.
     * It is only polled between items, so a download in progress always finishes before the pass
     * ends.
     */
    private boolean shouldStop() {
        if (isStopped()) return true;

        if (!subscribed) return true;

        return false;
    }

    private void logStart() {
        String msg;
        msg = String.format(Locale.US, "Start SyncFoldersTask: " +
                        "mRemoteFolderPath=%s, " +
                        "mLocalPath=%s, " +
                        "mLocalUriString=%s, " +
                        "mReportProgress=%b, " +
                        "mEnableLogging=%b",
                remoteFolderPath,
                localPath,
                localUri,
                reportProgress,
                true);

        CommonHandlers.logDebug(msg, enableLogging);
    }

    /**
     * Recursively mirrors one remote folder into localFolder, recording each item's local relative
     * path with a trailing separator in includedPaths. Subfolders go through ensureLocalFolder
     * plus a recursive call, and files go through downloadFile. A listing failure, a null listing,
     * a folder that can't be made, going offline or any failed download returns false and aborts
     * the whole tree. A stop request breaks out with the current success value, so a cancelled
     * pass can still return true; runSync checks shouldStop right after.
     */
    private boolean syncRemoteFolder(Context context,
                                     String remoteFolderPath,
                                     UniFile localFolder,
                                     String localFolderPath,
                                     ArrayList<String> includedPaths,
                                     HashMap<String, UniFile> localFiles
    ) {
        String msg;
        String localRelativePath;
        List<RemoteFile> files;
        boolean success;

        try {
            files = PersonalCloudClient.listFiles(context, remoteFolderPath);
        } catch (Exception e) {
            msg = String.format(Locale.US, "Failed to get folder items from Personal Cloud Drive, Exception was %s", e.getLocalizedMessage());
            CommonHandlers.logDebug(msg, enableLogging);
            msg = String.format(Locale.US, "No Files. The value being returned for success = %b", true);
            CommonHandlers.logDebug(msg, enableLogging);
            return false;
        }
        if (files == null) {
            return false;
        }

        msg = String.format(Locale.US, "Got %d remote folder items", files.size());
        CommonHandlers.logDebug(msg, enableLogging);

        success = true;
        for (RemoteFile file : files) {
            String mimeType;
            String remoteFilePath;
            String remoteFileId;
            DateTime modifiedTimeStamp;
            long remoteFileSize;

            mimeType = file.getMimeType();
            remoteFilePath = file.getRemotePath();
            remoteFileId = file.getRemoteId();
            modifiedTimeStamp = new DateTime(file.getModifiedTimestamp());
            remoteFileSize = file.getLength();

            localRelativePath = localFolderPath + PathUtil.prefixedPath("personalcloud", remoteFilePath) + File.separator;
            // Recorded before any work on the item, so an item that later fails is still counted
            // as present when pruning.
            includedPaths.add(localRelativePath);

            // A mime type of "DIR" marks a remote folder; every other item is treated as a file to
            // download.
            if (mimeType.contentEquals("DIR")) {
                UniFile subFolder = ensureLocalFolder(context, localFolder, localFolderPath,
                        PathUtil.prefixedPath("personalcloud", remoteFilePath), localFiles);
                if (subFolder == null) {
                    return false;
                }

                // When a stop is requested the subfolder is created but not walked, and the check
                // at the end of the loop then breaks out.
                if (!shouldStop()) {
                    msg = String.format(Locale.US, "Looking for items in folder %s/%s",
                            subFolder, localRelativePath);
                    CommonHandlers.logDebug(msg, enableLogging);

                    success = syncRemoteFolder(context, remoteFilePath, subFolder, localRelativePath,
                            includedPaths, localFiles);
                    if (!success) {
                        return success;
                    }
                }
            } else {
                msg = String.format(Locale.US, "CreatingFile for items in folder %s%s", localFolderPath, remoteFilePath);
                CommonHandlers.logDebug(msg, enableLogging);

                // Connectivity is checked before each file download rather than once per pass, so
                // losing the network mid-pass ends it before the next download starts.
                if (CommonHandlers.isOffline(context, enableMobileData)) {
                    // No usable connection, no more work possible
                    CommonHandlers.logStatus(context, null, 104, enableLogging, reportProgress);
                    return false;
                }

                String downloadUrl;

                // A download URL is built for each file and carries the account token.
                // cloudAccount is dereferenced here, so if loadAccount left it null, the exception
                // reaches runSync's catch, which reschedules in one minute.
                downloadUrl = new FileRequest(CloudApi.FileAction.get_file.name(), cloudAccount.url, "",
                        "", remoteFilePath, cloudAccount.token).build();

                UniFile localFile = downloadFile(
                        context, localFiles, localFolder,
                        localFolderPath,
                        PathUtil.prefixedPath("personalcloud", remoteFilePath),
                        downloadUrl,
                        modifiedTimeStamp,
                        remoteFileSize);
                // One failed file ends the whole pass with false; runSync then retries in one
                // minute and skips the post-sync prune.
                if (localFile == null) {
                    return false;
                }
            }

            if (shouldStop()) {
                break;
            }
        }

        return success;
    }

    /**
     * Used only for pre-delete: it walks the remote tree and records paths without downloading
     * anything, each path made relative to basePath. It returns false on a listing exception or a
     * stop request, and runSync then deletes nothing.
     */
    private boolean listRemoteFiles(ArrayList<String> includedPaths, String remoteFolderPath, String basePath) {
        String msg;
        List<RemoteFile> files;

        try {
            files = PersonalCloudClient.listFiles(appContext, remoteFolderPath);
        } catch (Exception e) {
            msg = String.format(Locale.US, "Failed to get folder items from Personal Cloud Drive, Exception was %s", e.getLocalizedMessage());
            CommonHandlers.logDebug(msg, enableLogging);
            msg = String.format(Locale.US, "No Files. The value being returned for success = %b", false);
            CommonHandlers.logDebug(msg, enableLogging);
            return false;
        }

        // A status line is logged for each folder listed, with the remote path wrapped as a
        // UniFile.
        CommonHandlers.logStatus(appContext, new UniFile(remoteFolderPath), 106, enableLogging, reportProgress);
        msg = String.format(Locale.US, "Got %d remote folder items", files.size());
        CommonHandlers.logDebug(msg, enableLogging);

        for (RemoteFile file : files) {
            if (shouldStop()) {
                return false;
            }
            String remoteFilePath;
            String mimeType;

            mimeType = file.getMimeType();
            remoteFilePath = file.getRemotePath();

            String sanitizedPath;

            // Recorded as syncRemoteFolder records it: the path below the top folder between
            // separators, "/a.mp4/" or "/Sub/" (File drops a folder's trailing separator).
            sanitizedPath = stripPrefix(remoteFilePath, basePath);
            includedPaths.add(File.separator + new File(sanitizedPath).getPath() + File.separator);

            if (mimeType.contentEquals("DIR")) {
                // Nested paths are always stripped of the root folder path
                if (!listRemoteFiles(includedPaths, file.getRemotePath(), this.remoteFolderPath)) {
                    return false;
                }
            }
        }

        msg = String.format(Locale.US, "The value being returned for success = %b", true);
        CommonHandlers.logDebug(msg, enableLogging);
        return true;
    }

    /**
     * Walks the local tree depth first and deletes every file whose getPath is absent from
     * includedPaths. A folder is handled only after its children, so it is removed only if its own
     * path is absent too. runSync seeds the list with File.separator before calling this on the
     * root.
     */
    private void pruneLocalFiles(Context context, UniFile parentFolder, ArrayList<String> includedPaths) {
        String msg;
        boolean success;

        // A missing folder is logged and nothing under it is touched.
        if (!parentFolder.exists()) {
            msg = String.format("Local Folder %s does *not* exist", parentFolder.getPathString());
            CommonHandlers.logDebug(msg, enableLogging);
            return;
        }

        UniFile[] files = parentFolder.listFiles();
        for (UniFile file : files) {
            if (file.isDirectory()) {
                if (!shouldStop()) {
                    pruneLocalFiles(context, file, includedPaths);
                }
            } else {
                // Matching is exact string comparison, so the stored paths must use the same form
                // that UniFile.getPath returns.
                if (!includedPaths.contains(file.getPath())) {
                    // delete the file
                    success = file.delete();
                    // Deletions are reported with status -1 and failed deletions with 999; the
                    // walk continues either way.
                    if (success) {
                        CommonHandlers.logStatus(context, file, -1, enableLogging, reportProgress);
                    } else {
                        CommonHandlers.logStatus(context, file, 999, enableLogging, reportProgress);
                    }
                }
            }

            if (shouldStop()) {
                break;
            }
        }

        // After a stop no folder is deleted, so a partly pruned tree keeps all of its folders.
        if (!shouldStop()) {
            if (!includedPaths.contains(parentFolder.getPath())) {
                success = parentFolder.delete();
                if (success) {
                    CommonHandlers.logStatus(context, parentFolder, -1, enableLogging, reportProgress);
                } else {
                    CommonHandlers.logStatus(context, parentFolder, 999, enableLogging, reportProgress);
                }
            }
        }
    }

    /**
     * Arms the alarm for the next run, re-sending every input so that run is configured
     * identically, and stores the delay under "kNextDownloadTime". Being offline overrides the
     * requested interval: a successful pass asking for 60 minutes while offline schedules 5
     * minutes, that is 300000 ms.
     */
    private void scheduleNextSync(Context context, int minutes, String subscriptionId) {
        if (CommonHandlers.isOffline(context, enableMobileData)) minutes = 5;
        String msg = String.format(Locale.US, "Scheduling next sync in %d minutes", minutes);
        CommonHandlers.logDebug(msg, enableLogging);

        // The delay is computed in int milliseconds, so minutes must stay at or below 35791 for
        // the product to fit.
        SyncAlarm.scheduleAlarm(
                context,
                VKDriveAlarmReceiver.class,
                alarmRequestCode,
                alarmAction,
                minutes * 60 * 1000,
                true,
                subscriptionId,
                "personalcloud",
                folderId,
                folderName,
                savedLocalPath,
                localUri,
                syncMinutes,
                enableMobileData,
                enablePreDelete,
                accountName);

        CommonHandlers.storeNextDownloadTime(context, "kNextDownloadTime", minutes);
        cloudAccount = null;
    }

    private void loadAccount(Context context) {
        try {
            cloudAccount = SigninPersonalCloudActivity.loadCredentials(context);
        } catch (Exception e) {
            cloudAccount = null;
        }
    }

    /**
     * Order of one pass: load account, check connectivity and subscription, resolve the local
     * root, confirm the remote folder exists, pick the target, index it, optionally pre-prune,
     * download, optionally post-prune, then reschedule. Offline, unsubscribed or a missing remote
     * folder retry in 5 minutes; an exception or a failed pass retries in 1 minute; success or no
     * configured folder waits syncMinutes.
     */
    private void runSync() {
        String msg;
        UniFile parentFolder;
        UniFile targetFolder;
        boolean success;
        ArrayList<String> includedPaths;
        HashMap<String, UniFile> localFiles;

        includedPaths = new ArrayList<>();
        localFiles = new HashMap<>();
        success = true;

        CommonHandlers.showToast("BTSDPCFDownloadWorker Started", reportDebug, appContext);
        CommonHandlers.logDebug("BTSDPCFDownloadWorker Started", enableLogging);

        loadAccount(appContext);
        logStart();

        if (CommonHandlers.isOffline(appContext, enableMobileData)) {
            CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }

        // The billing query started just before this call is asynchronous, so this check usually
        // still sees true; a later result acts through shouldStop instead.
        if (!subscribed){
            CommonHandlers.logStatus(appContext, null, 103, enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }



        // Resolved before the null check on remoteFolderPath, so a missing local folder may be
        // created even when there is nothing to sync.
        parentFolder = resolveLocalFolder();
        if (remoteFolderPath != null) {
            try {
                includedPaths.clear();

                msg = String.format(Locale.US, "Requesting files for %s", remoteFolderPath);
                CommonHandlers.logDebug(msg, enableLogging);

                // Checked again because resolving the local folder may have taken time.
                if (CommonHandlers.isOffline(appContext, enableMobileData)) {
                    CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
                    scheduleNextSync(appContext, 5, subscriptionToValidate);
                    return;
                }

                // Look up the remote folder first
                RemoteFile remoteFolder = PersonalCloudClient.getFolder(cloudAccount, remoteFolderPath);
                if (remoteFolder != null) {
                    msg = String.format(Locale.US, "getRemoteFolder for %s returned %s", remoteFolderPath, remoteFolder.getRemotePath());
                    CommonHandlers.logDebug(msg, enableLogging);
                } else {
                    msg = String.format("getRemoteFolder for %s returned null", remoteFolderPath);
                    CommonHandlers.logDebug(msg, enableLogging);
                }

                if (remoteFolder == null) {
                    CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
                    scheduleNextSync(appContext, 5, subscriptionToValidate);
                    return;
                }

                // Determine base path
                if (parentFolder == null) {
                    // Default to a folder named as the remote one on external storage
                    UniFile defaultFolder = new UniFile(Environment.getExternalStorageDirectory());
                    targetFolder = ensureLocalFolder(appContext, defaultFolder, File.separator, remoteFolder.getRemotePath(), localFiles);
                } else {
                    targetFolder = parentFolder;
                }

                if (targetFolder != null) {
                    msg = String.format("Final local path will be %s", targetFolder.toString());
                    CommonHandlers.logDebug(msg, enableLogging);

                } else {

                    CommonHandlers.logDebug("Final local path will be null", enableLogging);
                }

                if (targetFolder != null) {
                    // Seeds the list with the root marker so pruning never removes the root folder
                    // itself.
                    includedPaths.add(File.separator);
                }

                // The local root is indexed, the configured folder or the fallback, so its items
                // are keyed "/a.mp4" and listed "/a.mp4/" as includedPaths records them.
                if (targetFolder != null) {
                    // Replaces the empty map with an index of what already exists locally.
                    // downloadFile and ensureLocalFolder look entries up here to skip unchanged
                    // files and reuse existing folders.
                    localFiles = targetFolder.mapTree(File.separator);
                }

                // The snapshot holds only the root marker. After the listing-only walk and prune,
                // the list is restored to it, so syncRemoteFolder rebuilds the list from scratch;
                // the post-sync prune is skipped in this mode.
                if (enablePreDelete) {
                    ArrayList<String> includedFilesAndFolders = new ArrayList<>(includedPaths);

                    if (targetFolder != null) {
                        if (!shouldStop()) {

                            boolean listed = listRemoteFiles(includedPaths, remoteFolderPath, remoteFolderPath);

                            if (shouldStop()) {
                                CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                                return;
                            }

                            // An incomplete listing deletes nothing.
                            if (listed) {
                                pruneLocalFiles(appContext, targetFolder, includedPaths);
                            }

                            if (shouldStop()) {
                                CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                                return;
                            }
                        }
                    }

                    includedPaths.clear();
                    includedPaths.addAll(includedFilesAndFolders);
                }

                success = syncRemoteFolder(appContext, remoteFolderPath, targetFolder, File.separator,
                        includedPaths, localFiles);

                if (shouldStop()) {
                    CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                    return;
                }

            } catch (Exception e) {
                msg = e.getMessage();
                if (msg != null){
                    CommonHandlers.logDebug(msg, enableLogging);
                }

                msg = String.format(Locale.US, "Exception. The value being returned for success = %b", success);
                CommonHandlers.logDebug(msg, enableLogging);
                CommonHandlers.logStatus(appContext, null, 999, enableLogging, reportProgress);
                scheduleNextSync(appContext, 1, subscriptionToValidate);
                return;
            }

            // The post-sync prune runs only after a fully successful, unstopped pass, so a failed
            // download never leads to deletions.
            if (!enablePreDelete && targetFolder != null) {
                if (!shouldStop() && success) {
                    pruneLocalFiles(appContext, targetFolder, includedPaths);

                    if (shouldStop()) {
                        CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                        return;
                    }
                }
            }
        } else {
            // Reached when remoteFolderPath, read from the folder-name input, is null; the folder
            // id itself is not checked.
            CommonHandlers.logDebug("Folder ID is null, nothing to do", enableLogging);
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
            return;
        }

        msg = String.format(Locale.US, "Finished. The value being returned for success = %b", success);
        CommonHandlers.logDebug(msg, enableLogging);

        if (success) {
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
        } else {
            scheduleNextSync(appContext, 1, subscriptionToValidate);
        }
    }

    /**
     * Returns right after starting the connection, so runSync runs before any result arrives. On a
     * successful setup, the chain resets skus, queries in-app purchases, then subscriptions, and
     * finally checkSubscription clears subscribed if the wanted id is absent. A failed setup or
     * any exception here leaves subscribed true.
     */
    private void queryPurchases(Context context, String subscriptionToValidate) {
        if (subscriptionToValidate == null) return;

        final BillingClient client;
        try {
            client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();

            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult result) {
                    if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        if (skus == null)
                            skus = new ArrayList<>();
                        else
                            skus.clear();

                        queryInAppPurchases(client, skus);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; any exception is swallowed and reported as
     * false. Neither stream is closed here, because the callers' try-with-resources own them.
     */
    private boolean copyStream(InputStream is, OutputStream os) {
        try {
            int n;
            byte[] buffer;

            buffer = new byte[1024];
            while ((n = is.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }

            return true;
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * Looks up the target and its hidden temp file in the index: for localFolderPath "/" and
     * fileName "a.mp4" the keys are "/a.mp4" and "/.a.mp4". An up-to-date target is returned at
     * once. Otherwise the file is downloaded into the hidden file, checked for size and renamed
     * over the target. Any failure returns null.
     */
    private UniFile downloadFile(Context context,
                                   HashMap<String, UniFile> localFiles, UniFile parentFolder, String localFolderPath, String fileName, String downloadUrl,
                                   DateTime remoteTimeStamp, long remoteFileSize) {
        UniFile targetFile;
        UniFile tempFile;
        UniFile hiddenTempFile;
        String hiddenLocalFileName;
        String localFileName;
        String msg;
        boolean doneSuccess;

        localFileName = localFolderPath + fileName;
        boolean targetExists = localFiles.containsKey(localFileName);
        targetFile = localFiles.get(localFileName);

        hiddenLocalFileName = localFolderPath + "." + fileName;
        boolean hiddenTempFileExists = localFiles.containsKey(hiddenLocalFileName);
        hiddenTempFile = localFiles.get(hiddenLocalFileName);

        if (targetExists && targetFile != null) {
            long localTimeStamp;
            long localFileSize;

            localTimeStamp = targetFile.lastModified();
            localFileSize = targetFile.length();

            // The skip needs both conditions: a remote timestamp in milliseconds not newer than
            // the local one, and equal sizes. Remote 1000 against local 1500 with 2048 bytes each
            // skips; the same times with 2048 against 4096 bytes downloads again.
            if (remoteTimeStamp.getValue() <= localTimeStamp) {
                if (remoteFileSize == localFileSize) {
                    // Local copy is already up to date
                    CommonHandlers.logStatus(context, targetFile, 0, enableLogging, reportProgress);
                    return targetFile;
                }
            }
        }

        // A hidden file left by an interrupted earlier attempt is removed so the new download
        // starts from an empty file.
        if (hiddenTempFileExists && hiddenTempFile != null) {
            try {
                hiddenTempFile.delete();
            } catch (Exception e) {
                msg = String.format(Locale.US, "Failed to delete previous download attempt %s", hiddenTempFile.getPathString());
                CommonHandlers.logDebug(msg, enableLogging);
            }
        }

        localFiles.remove(hiddenLocalFileName);

        // Download into a hidden file first, then rename it over the target
        tempFile = new UniFile(context, parentFolder, hiddenLocalFileName);
        CommonHandlers.logStatus(context, tempFile, 3, enableLogging, reportProgress);

        msg = String.format(Locale.US, "Opening output stream to %s", tempFile.getPathString());
        CommonHandlers.logDebug(msg, enableLogging);

        doneSuccess = false;
        // The output stream is closed by try-with-resources before the length check and rename
        // below read the file.
        try (OutputStream outS = tempFile.openOutputStream()) {
            msg = String.format(Locale.US, "Starting download to %s", tempFile.getPathString());
            CommonHandlers.logDebug(msg, enableLogging);
            doneSuccess = downloadUrl(outS, downloadUrl);
        } catch (Exception e) {
            Log.i("BTSDPCFDownloadWorker", "Exception", e);
        }

        if (!doneSuccess) {
            if (hiddenTempFile != null) {
                msg = String.format(Locale.US, "Failed to download to the hidden file %s", hiddenTempFile.getPathString());
                CommonHandlers.logDebug(msg, enableLogging);
            }
            CommonHandlers.logStatus(context, tempFile, 999, enableLogging, reportProgress);
            return null;
        }

        // A short or oversized result is rejected and the temp file is left behind; a later run
        // indexes it and deletes it before retrying.
        if (remoteFileSize != tempFile.length()) {
            msg = String.format(Locale.US, "Failed to close download file %s", tempFile.getPathString());
            CommonHandlers.logDebug(msg, enableLogging);
            CommonHandlers.logStatus(context, tempFile, 999, enableLogging, reportProgress);
            return null;
        }

        // The old copy is only removed after the new bytes are fully downloaded and size-checked,
        // so a failed download keeps the previous version.
        if (targetExists && targetFile != null) {
            targetFile.delete();
            localFiles.remove(localFileName);
        }

        // The second existence check covers a file that is on disk but was not in the index.
        targetFile = new UniFile(context, parentFolder, localFileName);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        msg = String.format(Locale.US, "Renaming from %s to %s", tempFile.getPathString(), targetFile.getPathString());
        CommonHandlers.logDebug(msg, enableLogging);

        if (!tempFile.renameTo(targetFile)) {
            CommonHandlers.logStatus(context, tempFile, 999, enableLogging, reportProgress);
            return null;
        }

        CommonHandlers.logStatus(context, targetFile, 2, enableLogging, reportProgress);
        return targetFile;
    }

    /**
     * Returns the writable local folder for localFolderName under parentFolder, reusing an indexed
     * directory or creating one. The canWrite check on an existing directory only decides whether
     * status 0 is logged; the directory is returned either way. An indexed non-directory under the
     * same key is deleted and replaced. Returns null when the parent is missing or read-only, the
     * name is empty, or the new folder isn't writable.
     */
    private UniFile ensureLocalFolder(Context context, UniFile parentFolder, String parentPath, String localFolderName, HashMap<String, UniFile> localFiles) {
        UniFile targetFile;
        boolean isKey;

        if (!parentFolder.exists()) {
            CommonHandlers.logStatus(context, parentFolder, 999, enableLogging, reportProgress);
            return null;
        }


        if (!parentFolder.canWrite()) {
            CommonHandlers.logStatus(context, parentFolder, 999, enableLogging, reportProgress);
            return null;
        }

        // A name with no folder in it (the root's "/") would be the parent itself.
        if (new File(localFolderName).getName().isEmpty()) {
            CommonHandlers.logStatus(context, parentFolder, 999, enableLogging, reportProgress);
            return null;
        }

        String localFileName = parentPath + localFolderName;

        isKey = localFiles.containsKey(localFileName);
        targetFile = localFiles.get(localFileName);

        if (isKey && targetFile != null) {
            if (targetFile.isDirectory()) {
                if (targetFile.canWrite()) {
                    CommonHandlers.logStatus(context, targetFile, 0, enableLogging, reportProgress);
                }
                return targetFile;
            } else {
                targetFile.delete();
            }
        }

        targetFile = parentFolder.createChild(parentPath, localFolderName);

        if (targetFile.exists() && targetFile.canWrite()) {
            CommonHandlers.logStatus(context, targetFile, 1, enableLogging, reportProgress);
            return targetFile;
        }

        CommonHandlers.logStatus(context, targetFile, 999, enableLogging, reportProgress);
        return null;
    }

    /**
     * Opens the URL with default connection settings and streams it into out. The input stream is
     * closed here and the output stream by the caller; any exception gives false.
     */
    private boolean downloadUrl(OutputStream out, String downloadUrl) {
        boolean success;
        try (InputStream in = new URL(downloadUrl).openStream()) {
            success = copyStream(in, out);
        } catch (Exception e) {
            Log.e("BTSDPCFDownloadWorker", "Exception", e);
            success = false;
        }

        return success;
    }

    /**
     * Prefers localUri when it is at least 3 characters long and falls back to localPath if
     * wrapping it throws. A missing folder is created with mkdir, and null is returned if that
     * fails or the folder is a read-only directory. An existing entry that is not a directory is
     * only logged and returned as is.
     */
    private UniFile resolveLocalFolder() {
        String msg;
        UniFile parentFolder = null;

        if (localUri != null && localUri.length() >= 3) {
            msg = String.format(Locale.US, "Using local Uri: %s", localUri);
            CommonHandlers.logDebug(msg, enableLogging);
            try {
                parentFolder = new UniFile(appContext, Uri.parse(localUri));
            } catch (Exception e) {
            }
        } else {
            if (localPath != null) {
                msg = String.format(Locale.US, "Using local path: %s", localPath);
                CommonHandlers.logDebug(msg, enableLogging);
            }
            try {
                parentFolder = new UniFile(localPath);
            } catch (Exception e) {
            }
        }

        if (parentFolder == null) {
            if (localPath != null) {
                msg = String.format(Locale.US, "Using local path: %s", localPath);
                CommonHandlers.logDebug(msg, enableLogging);
            }
            try {
                parentFolder = new UniFile(localPath);
            } catch (Exception e) {
            }
        }

        if (parentFolder == null) {
            CommonHandlers.logDebug("Local path file wrapper is (null)", enableLogging);
        } else {
            if (!parentFolder.exists()) {
                boolean success = parentFolder.mkdir();
                if (!success) {
                    msg = String.format(Locale.US, "Local folder does *not* exist and could *not* be created: %s", parentFolder.toString());
                    CommonHandlers.logDebug(msg, enableLogging);
                    parentFolder = null;
                } else {
                    msg = String.format(Locale.US, "Local folder created: %s", parentFolder.toString());
                    CommonHandlers.logDebug(msg, enableLogging);
                }
            } else {
                msg = String.format(Locale.US, "Local folder exist: %s", parentFolder.toString());
                CommonHandlers.logDebug(msg, enableLogging);
            }
        }

        if (parentFolder != null && parentFolder.isDirectory()) {
            if (!parentFolder.canWrite()) {
                msg = String.format(Locale.US, "Local folder is a directory but is *not* writeable: %s", parentFolder.toString());
                CommonHandlers.logDebug(msg, enableLogging);
                return null;
            }

            msg = String.format(Locale.US, "Local folder is a directory and is writable: %s", parentFolder.toString());
            CommonHandlers.logDebug(msg, enableLogging);
        } else if (parentFolder == null) {
            CommonHandlers.logDebug("Local folder is (null)", enableLogging);

        } else {
            msg = String.format(Locale.US, "Local folder is *not* a directory : %s", parentFolder.toString());
            CommonHandlers.logDebug(msg, enableLogging);
        }
        return parentFolder;
    }

    /**
     * Folder name and remote path come from one key, as do savedLocalPath and localPath; the saved
     * copies are only forwarded to the next alarm. Defaults: request code 1234, 60 minutes, mobile
     * data and logging on, everything else off.
     */
    private void readParameters(Data inputs) {
        alarmRequestCode = inputs.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);

        alarmAction = inputs.getString("com.galmelin.btsdrive.kAlarmAction");
        if (alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }

        folderId = inputs.getString("com.galmelin.btsdrive.kFolderID");
        folderName = inputs.getString("com.galmelin.btsdrive.kFolderName");
        savedLocalPath = inputs.getString("com.galmelin.btsdrive.kLocalPath");
        accountName = inputs.getString("com.galmelin.btsdrive.kAccountName");

        remoteFolderPath = inputs.getString("com.galmelin.btsdrive.kFolderName");
        syncMinutes = inputs.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        localPath = inputs.getString("com.galmelin.btsdrive.kLocalPath");
        localUri = inputs.getString("com.galmelin.btsdrive.kLocalUri");
        subscriptionToValidate = inputs.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        enableMobileData = inputs.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        enableLogging = inputs.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        reportDebug = inputs.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        reportProgress = inputs.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        enablePreDelete = inputs.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {

    }

    /**
     * Last step of the billing chain; skus has been reset by the setup callback before this runs.
     * Once cleared, subscribed is never set back to true within this worker.
     */
    public void checkSubscription() {
        if (!skus.contains(subscriptionToValidate)) {
            subscribed = false;
        }
    }

    /**
     * Synchronized because billing callbacks may run on other threads. It adds the in-app product
     * ids, then queries subscriptions; neither response code is checked, so each returned list is
     * used as is.
     */
    public synchronized void collectSubscriptions(BillingClient client, ArrayList<String> skus, List<Purchase> list) {

        for (Purchase purchase :
                list) {
            skus.addAll(purchase.getProducts());
        }

        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list1) {
                        collectPurchases(skus, list1);
                    }
                });
    }

    /**
     * Adds the subscription product ids, then decides whether the wanted id was found among all
     * purchases collected so far.
     */
    public synchronized void collectPurchases(ArrayList<String> skus, List<Purchase> list) {

        for (Purchase purchase :
                list) {
            skus.addAll(purchase.getProducts());
        }

        checkSubscription();

    }

    /**
     * Removes prefixToStrip only when fullPath starts with it: "/Movies/a.mp4" with "/Movies"
     * gives "/a.mp4". The match is plain text, so "/MoviesOld/x" gives "Old/x". Either argument
     * null or empty returns fullPath unchanged.
     */
    public String stripPrefix(String fullPath, String prefixToStrip) {
        String result = fullPath;
        if (TextUtils.isEmpty(fullPath) || TextUtils.isEmpty(prefixToStrip)) return result;

        if (fullPath.startsWith(prefixToStrip)){
            result = fullPath.substring(prefixToStrip.length());
        }

        return result;
    }

    /**
     * After WorkManager stops the worker, isStopped turns true, so the next shouldStop poll ends
     * the pass.
     */
    @Override
    public void onStopped() {
        activeCount--;
        if (activeCount < 0)
            activeCount = 0;
    }

    /**
     * Reports start and end statuses around one purchase query and sync pass. An exception
     * escaping runSync reschedules in 5 minutes and still returns success, so WorkManager itself
     * never retries; continuation always comes from the alarm. Failure is returned only if that
     * rescheduling throws too.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        try {
            CommonHandlers.logStatus(appContext, null, 100, enableLogging, reportProgress);
            activeCount++;
            queryPurchases(appContext, subscriptionToValidate);
            runSync();
            CommonHandlers.logStatus(appContext, null, 101, enableLogging, reportProgress);
        } catch (Exception e) {
            try {
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                CommonHandlers.logStatus(appContext, null, 999, enableLogging, reportProgress);
                CommonHandlers.logStatus(appContext, null, 101, enableLogging, reportProgress);
            } catch (Exception ex){
                return ListenableWorker.Result.failure();
            }
            return ListenableWorker.Result.success();
        }
        return ListenableWorker.Result.success();
    }

    /**
     * First query of the billing chain: in-app purchases, whose callback goes on to the
     * subscription query.
     */
    @SuppressWarnings("ConstantConditions")
    void queryInAppPurchases(BillingClient client, ArrayList<String> skus) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("inapp").build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
                        collectSubscriptions(client, skus, list);
                    }
                });
    }


}
