/*
 * Runs one background pass that mirrors a WebDAV folder into a local folder and then schedules the
 * next pass through an alarm. doWork starts an asynchronous billing check that can clear the
 * subscribed flag, then runSync loads the account, resolves the local target, walks the remote
 * tree with syncRemoteFolder (folders through ensureLocalFolder, files through downloadFile into
 * hidden temporary names) and prunes local items whose paths were not recorded in fullPathList.
 * shouldAbort is polled between steps, so a stopped worker or a cleared subscription ends the walk
 * early. Each exit from runSync schedules the next run through scheduleNextSync, except the
 * aborts, which only log a status.
 */
package com.galmelin.btswebdav;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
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
import webdav.WebdavClient;
import webdavimpl.WebdavClientImpl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements PurchasesUpdatedListener so the worker itself can be passed to the billing client
 * builder; its update callback is empty, and purchases are read through explicit queries instead.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {
    private final Context appContext;
    /**
     * Identifies the alarm handed to SyncAlarm.scheduleAlarm; it defaults to 1234 when the input
     * data lacks the key.
     */
    private int alarmRequestCode;
    private String alarmAction;
    private String folderId;
    private String folderName;
    private String accountName;
    /**
     * Read from the same input key as folderName, so both fields hold the same value; this one is
     * the WebDAV path that is listed, and it is the base that collectWebdavPaths strips from item
     * paths.
     */
    private String remoteFolderPath;
    /**
     * The configured interval. scheduleNextSync forwards this field, not its own shorter retry
     * value, to the alarm, so the following run comes back with the normal interval.
     */
    private int syncMinutes;
    private String localPath;
    /**
     * Preferred over localPath by resolveLocalFolder whenever it has at least three characters.
     */
    private String localUri;
    /**
     * Read from the same key as localPath; it is used only to pass the setting on to the next
     * alarm.
     */
    private String localFolderPath;
    private boolean enableMobileData;
    private boolean enableLogging;
    private boolean reportDebug;
    private boolean reportProgress;
    /**
     * When true, pruning runs before downloads against a fresh remote listing; when false, it runs
     * after a fully successful sync against the paths recorded during that sync.
     */
    private boolean enablePreDelete;
    /**
     * Static, so every instance in the process shares it; doWork increments it and onStopped
     * decrements it, flooring at zero.
     */
    private static int activeWorkers = 0;

    /**
     * Loaded at the start of each runSync, set to null when loading throws, and cleared again by
     * each scheduleNextSync call.
     */
    private SigninWebdavActivity.WebdavConfig account;
    private WebdavClient webdavClient;
    /**
     * Product id that must appear among the user's purchases; when it is null the billing check is
     * skipped entirely.
     */
    private String subscriptionToValidate;
    private ArrayList<String> purchasedSkus;
    /**
     * Starts true so a sync proceeds unless a billing callback has already found the product
     * missing.
     */
    private boolean subscribed = true;

    public DownloadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
        appContext = context;

        // Get values passed from caller
        readInputData(params.getInputData());

        // Relies on enableLogging and reportProgress, so readInputData has to run before this
        // call.
        CommonHandlers.logStatus(context, null, 108, enableLogging, reportProgress);
    }

    @Override
    public void onStopped() {
        // Reached when WorkManager stops the worker; the floor keeps the shared counter from going
        // negative if a stop is not paired with a start.
        --activeWorkers;
        if (activeWorkers < 0)
            activeWorkers = 0;
    }

    /**
     * Checked between steps and inside loops so a long walk ends soon after cancellation or after
     * the billing callback clears subscribed.
     */
    private boolean shouldAbort() {
        return isStopped() || !subscribed;
    }

    private void readInputData(Data data) {
        // Missing string keys yield null; numeric and boolean keys fall back to the defaults given
        // in each call.
        alarmRequestCode = data.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);

        alarmAction = data.getString("com.galmelin.btsdrive.kAlarmAction");
        // Guarantees scheduleNextSync always has a non-null action to hand to the alarm.
        if (alarmAction == null) {
            alarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        }
        folderId = data.getString("com.galmelin.btsdrive.kFolderID");
        folderName = data.getString("com.galmelin.btsdrive.kFolderName");
        localFolderPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        accountName = data.getString("com.galmelin.btsdrive.kAccountName");

        remoteFolderPath = data.getString("com.galmelin.btsdrive.kFolderName");
        syncMinutes = data.getInt("com.galmelin.btsdrive.kSyncMinutes", 60);
        localPath = data.getString("com.galmelin.btsdrive.kLocalPath");
        localUri = data.getString("com.galmelin.btsdrive.kLocalUri");
        subscriptionToValidate = data.getString("com.galmelin.btsdrive.kSubscriptionToValidate");
        enableMobileData = data.getBoolean("com.galmelin.btsdrive.kEnableMobileData", true);
        enableLogging = data.getBoolean("com.galmelin.btsdrive.kEnableLogging", true);
        reportDebug = data.getBoolean("com.galmelin.btsdrive.kReportDebug", false);
        reportProgress = data.getBoolean("com.galmelin.btsdrive.kReportProgress", false);
        enablePreDelete = data.getBoolean("com.galmelin.btsdrive.kEnablePreDelete", false);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            CommonHandlers.logStatus(appContext, null, 100, enableLogging, reportProgress);
            activeWorkers++;

            // Only starts the billing connection and returns; the purchase answer arrives later on
            // callbacks, so subscribed may change while runSync is already running.
            queryBillingPurchases(appContext, subscriptionToValidate);

            runSync();
            CommonHandlers.logStatus(appContext, null, 101, enableLogging, reportProgress);
        } catch (Exception e) {
            try {
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                CommonHandlers.logStatus(appContext, null, 999, enableLogging, reportProgress);
                CommonHandlers.logStatus(appContext, null, 101, enableLogging, reportProgress);
                return Result.success();
            } catch (Exception e2) {
                return Result.failure();
            }
        }
        return Result.success();
    }

    /**
     * Builds a fresh WebdavClient and gives it the stored username and decrypted password; if
     * anything throws, account is null, though webdavClient may already be replaced.
     */
    private void loadAccount(Context ctx) {
        try {
            account = SigninWebdavActivity.loadWebdavConfig(ctx);
            webdavClient = new WebdavClientImpl();
            String password =     SigninWebdavActivity.decrypt(account.token);
            webdavClient.setCredentials(account.username, password);
        } catch (Exception e) {
            account = null;
        }
    }

    private void runSync() {
        // Stays true unless syncRemoteFolder reports a failure; the exception path logs it as it
        // stands at that moment.
        boolean success = true;

        // Collects the relative paths of everything to keep; pruneLocalFiles deletes any local
        // item whose path is not in this list.
        ArrayList<String> fullPathList = new ArrayList<>();

        // Index of local items keyed by relative path, used by downloadFile and ensureLocalFolder
        // to find what already exists.
        HashMap<String, UniFile> existingFileMap = new HashMap<>();

        CommonHandlers.showToast("BTSDWFDownloadWorker Started", reportDebug, appContext);
        CommonHandlers.logDebug("BTSDWFDownloadWorker Started", enableLogging);

        loadAccount(appContext);

        logSyncStart();

        // Checked before any network work; being offline means a retry in five minutes instead of
        // the configured interval.
        if (CommonHandlers.isOffline(appContext, enableMobileData)) {
            CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }

        // Only catches a result from a billing callback that has already arrived; later ones are
        // caught by shouldAbort.
        if (!subscribed) {
            CommonHandlers.logStatus(appContext, null, 103, enableLogging, reportProgress);
            scheduleNextSync(appContext, 5, subscriptionToValidate);
            return;
        }

        UniFile configuredFolder = resolveLocalFolder();
        // With no remote path there is nothing to mirror, so the next run is scheduled at the
        // normal interval rather than as a quick retry.
        if(remoteFolderPath == null) {
            CommonHandlers.logDebug("Folder ID is null, nothing to do", enableLogging);
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
            return;
        }

        UniFile localFolder = configuredFolder;
        try {
            fullPathList.clear();
            CommonHandlers.logDebug(String.format(Locale.US, "Requesting files for %s", remoteFolderPath), enableLogging);
            // Checked again just before the first network request, since connectivity can change
            // after the earlier check.
            if(CommonHandlers.isOffline(appContext, enableMobileData)) {
                CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                return;
            }

            RemoteFile remoteFolder = WebdavFileClient.getRemoteFolder(account, remoteFolderPath);
            if(remoteFolder != null) {
                CommonHandlers.logDebug(String.format(Locale.US, "getRemoteFolder for %s returned %s", remoteFolderPath, remoteFolder.getRemotePath()), enableLogging);
            }
            else {
                CommonHandlers.logDebug(String.format("getRemoteFolder for %s returned null", remoteFolderPath), enableLogging);
            }

            // An unreachable or missing remote folder is treated like being offline: a retry in
            // five minutes.
            if(remoteFolder == null) {
                CommonHandlers.logStatus(appContext, null, 104, enableLogging, reportProgress);
                scheduleNextSync(appContext, 5, subscriptionToValidate);
                return;
            }

            if (localFolder == null) {
                // With no usable configured folder, the fallback is a folder under external
                // storage named after the remote path, created when absent.
                UniFile localRootFolder = new UniFile(Environment.getExternalStorageDirectory());
                localFolder = ensureLocalFolder(appContext, localRootFolder, File.separator, remoteFolder.getRemotePath(), existingFileMap);
            }
            if(localFolder != null) {
                CommonHandlers.logDebug(String.format("Final local path will be %s", localFolder.toString()), enableLogging);
            }
            else {
                CommonHandlers.logDebug("Final local path will be null", enableLogging);
            }

            // The root's own path goes in first, ahead of anything syncRemoteFolder or
            // collectWebdavPaths appends.
            if(localFolder != null) {
                fullPathList.add(File.separator);
            }

            // The local root is indexed, the configured folder or the fallback, so its items are
            // keyed "/a.mp4" and listed "/a.mp4/" as fullPathList records them.
            if(localFolder != null)
                existingFileMap = localFolder.mapTree(File.separator);

            // Pre-delete fills fullPathList from a separate remote listing, prunes against it, and
            // then restores the list so syncRemoteFolder records paths starting from the same root
            // entry.
            if(enablePreDelete) {
                ArrayList<String> originalFullPathList = new ArrayList<>(fullPathList);

                if(localFolder != null && !shouldAbort()) {
                    boolean listed = collectWebdavPaths(fullPathList, remoteFolderPath, remoteFolderPath);

                    // An abort logs status 107 and returns without scheduling another run.
                    if (shouldAbort()) {
                        CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                        return;
                    }

                    // An incomplete listing deletes nothing.
                    if (listed) {
                        pruneLocalFiles(appContext, localFolder, fullPathList);
                    }
                    if (shouldAbort()) {
                        CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                        return;
                    }
                }

                // Throws away the collected paths; the post-sync prune below is skipped in this
                // mode, so they are not needed again.
                fullPathList.clear();
                fullPathList.addAll(originalFullPathList);
            }

            // A false result skips the post-sync prune and leads to a one-minute retry.
            success = syncRemoteFolder(appContext, remoteFolderPath, localFolder, File.separator, fullPathList, existingFileMap);
            // syncRemoteFolder ends an aborted walk with a plain break, which can still report
            // success, so the abort has to be checked separately here.
            if (shouldAbort()) {
                CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                return;
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null) {
                CommonHandlers.logDebug(message, enableLogging);
            }

            CommonHandlers.logDebug(String.format(Locale.US, "Exception. The value being returned for success = %b", success), enableLogging);
            CommonHandlers.logStatus(appContext, null, 999, enableLogging, reportProgress);
            //schedule for retry as soon as possible
            scheduleNextSync(appContext, 1, subscriptionToValidate);
            return;
        }

        // Post-sync pruning needs success, because only a complete walk leaves every remote path
        // in fullPathList; a partial list would mark items that were never reached for deletion.
        if(!enablePreDelete && localFolder != null && !shouldAbort() && success) {
            pruneLocalFiles(appContext, localFolder, fullPathList);

            if (shouldAbort()) {
                CommonHandlers.logStatus(appContext, null, 107, enableLogging, reportProgress);
                return;
            }
        }

        CommonHandlers.logDebug(String.format(Locale.US, "Finished. The value being returned for success = %b", success), enableLogging);

        if(success) {
            scheduleNextSync(appContext, syncMinutes, subscriptionToValidate);
        }
        else {
            //schedule for retry as soon as possible
            scheduleNextSync(appContext, 1, subscriptionToValidate);
        }
    }

    /**
     * Log tag used by the Log calls in the download helpers.
     */
    private static final String TAG = "BTSDWFDownloadWorker";

    /* Get purchases, if any. */

    private void queryBillingPurchases(Context context, String subscriptionToValidate) {
        // Without a product to check, subscribed keeps its initial true.
        if(subscriptionToValidate == null)
            return;

        // Billing failures are swallowed, so a setup error leaves subscribed true and the sync
        // goes ahead.
        try {
            useStockBillingClient(context);
        }
        catch(Exception e) {
            // do nothing...
        }
    }

    /**
     * Builds a client with this worker as listener and pending purchases enabled, then starts the
     * connection; on an OK setup it resets purchasedSkus and begins the INAPP query. A disconnect
     * is ignored, and the caller discards the returned client.
     */
    private BillingClient useStockBillingClient(Context context) {
        BillingClient billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult != null && billingResult.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK) {
                    // The list is reused across connections and cleared, so products from an
                    // earlier setup are not counted twice.
                    if(purchasedSkus == null) {
                        purchasedSkus = new ArrayList<>();
                    }
                    else
                        purchasedSkus.clear();

                    queryInAppPurchases(billingClient, purchasedSkus);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        return billingClient;
    }

    /**
     * First link of the chain INAPP query, then SUBS query, then checkSubscription, so the check
     * sees products of both types.
     */
    void queryInAppPurchases(BillingClient billingClient, ArrayList<String> skus) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(
                            @NonNull BillingResult billingResult,
                            @NonNull List<Purchase> list) {
                        onInAppPurchases(billingClient, skus, list);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    }

    /**
     * Synchronized on the worker so the two callbacks do not add to the shared list at the same
     * time; it gathers the in-app product ids and then starts the subscription query.
     */
    public synchronized void onInAppPurchases(BillingClient billingClient, ArrayList<String> skus, List<Purchase> purchasesList) {
        for(Purchase purchase : purchasesList) {
            skus.addAll(purchase.getProducts());
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                        onSubsPurchases(skus, list);
                    }
                });
    }

    /**
     * Adds the subscription product ids and then runs the check, so the check happens only after
     * both queries have answered.
     */
    public synchronized void onSubsPurchases(ArrayList<String> skus, List<Purchase> purchasesList) {
        for(Purchase purchase : purchasesList) {
            skus.addAll(purchase.getProducts());
        }

        checkSubscription();
    }

    /**
     * Can only clear the flag, never set it back. For example, with subscriptionToValidate "pro"
     * and collected products ["basic"], subscribed becomes false and shouldAbort turns true.
     */
    public void checkSubscription() {
        if(!purchasedSkus.contains(subscriptionToValidate)) {
            subscribed = false;
        }
    }

    /* End billing purchases stuff */

    public String relativePath(String src, String prefix) {
        // Strips a leading prefix. For example, src "/docs/a.txt" with prefix "/docs/" gives
        // "a.txt"; an empty prefix or a src that does not start with it is returned unchanged.
        if(!TextUtils.isEmpty(src) && !TextUtils.isEmpty(prefix) && src.startsWith(prefix))
            return src.substring(prefix.length());
        else
            return src;
    }

    private UniFile downloadFile(Context ctx,
                                   HashMap<String, UniFile> existingFileMap,
                                   UniFile localRootFolder,
                                   String relativePath,
                                   String fileName,
                                   String urlPath,
                                   DateTime modifiedTime,
                                   long length) {

        // Both keys share the map's format. For example, relativePath "/" and fileName "a.mp4"
        // give key "/a.mp4" and hidden key "/.a.mp4", the name a download is written to first.
        String key = relativePath + fileName;
        String hiddenKey = relativePath + "." + fileName;
        boolean containsKey = existingFileMap.containsKey(key);
        UniFile destFile = existingFileMap.get(key);
        boolean containsHiddenKey = existingFileMap.containsKey(hiddenKey);
        UniFile previousHiddenFile = existingFileMap.get(hiddenKey);
        // Skips only when the remote time is not newer and the sizes match. For example, remote
        // 1000 ms against local 1500 ms with equal lengths skips; any length difference downloads
        // again, even for an older remote file.
        if(containsKey && destFile != null) {
            long localModTime = destFile.lastModified();
            long localSize = destFile.length();
            long modTime = modifiedTime.getValue();
            if(modTime <= localModTime && length == localSize) {
                CommonHandlers.logStatus(ctx, destFile, 0, enableLogging, reportProgress);
                return destFile; //skip, no need to download
            }
        }

        // A hidden file left by an earlier attempt is removed first; if that delete throws, it is
        // only logged and the download still goes ahead.
        if(containsHiddenKey && previousHiddenFile != null) {
            try {
                previousHiddenFile.delete();
            } catch(Exception e) {
                CommonHandlers.logDebug(String.format(Locale.US, "Failed to delete previous download attempt %s", previousHiddenFile.getPathString()), enableLogging);
            }
        }
        // Removed from the index either way so the map no longer points at the old temporary file.
        existingFileMap.remove(hiddenKey);

        // Writing into the hidden name leaves the existing visible file untouched until the new
        // copy is complete and verified.
        UniFile hiddenFile = new UniFile(ctx, localRootFolder, hiddenKey);
        CommonHandlers.logStatus(ctx, hiddenFile, 3, enableLogging, reportProgress);
        CommonHandlers.logDebug(String.format(Locale.US, "Opening output stream to %s", hiddenFile.getPathString()), enableLogging);
        boolean copied = false;
        // The try-with-resources closes the stream before the length check below, so the size read
        // from disk is final.
        try(OutputStream outputStream = hiddenFile.openOutputStream()) {
            CommonHandlers.logDebug(String.format(Locale.US, "Starting download to %s", hiddenFile.getPathString()), enableLogging);
            copied = downloadToStream(outputStream, urlPath);
        } catch (Exception e) {
            Log.i(TAG, "Exception", e);
        }

        // On a failed transfer the visible file, if any, is kept and null tells syncRemoteFolder
        // to stop with failure.
        if(!copied) {
            if(previousHiddenFile != null) {
                CommonHandlers.logDebug(String.format(Locale.US, "Failed to download to the hidden file %s", previousHiddenFile.getPathString()), enableLogging);
            }
            CommonHandlers.logStatus(ctx, hiddenFile, 999, enableLogging, reportProgress);
            return null;
        }

        // the downloaded size must match the remote size
        long downloadedLength = hiddenFile.length();
        if(length != downloadedLength) {
            CommonHandlers.logDebug(String.format(Locale.US, "Failed to close download file %s", hiddenFile.getPathString()), enableLogging);
            CommonHandlers.logStatus(ctx, hiddenFile, 999, enableLogging, reportProgress);
            return null;
        }

        // The old copy is deleted only after the new one has passed the size check.
        if(containsKey && destFile != null) {
            destFile.delete();
            existingFileMap.remove(key);
        }

        // A fresh handle at the key also covers a file on disk that the index did not list, which
        // is deleted so the rename has a free target.
        destFile = new UniFile(ctx, localRootFolder, key);
        if(destFile.exists()) {
            destFile.delete();
        }

        CommonHandlers.logDebug(String.format(Locale.US, "Renaming from %s to %s", hiddenFile.getPathString(), destFile.getPathString()), enableLogging);

        // A failed rename leaves the data in the hidden file and reports failure with null.
        if(!hiddenFile.renameTo(destFile)) {
            CommonHandlers.logStatus(ctx, hiddenFile, 999, enableLogging, reportProgress);
            return null;
        }
        CommonHandlers.logStatus(ctx, destFile, 2, enableLogging, reportProgress);
        return destFile;
    }

    /**
     * The remote stream is closed by try-with-resources; any exception from opening or copying
     * becomes false, which downloadFile treats as a failed transfer.
     */
    private boolean downloadToStream(OutputStream outputStream, String urlPath) {
        boolean copied;
        try (InputStream inputStream = webdavClient.get(urlPath)) {
            copied = copyStream(inputStream, outputStream);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            copied = false;
        }
        return copied;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at the end of the stream; a read or write
     * exception returns false. The stream is not flushed here; closing it in downloadFile does
     * that.
     */
    private boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the child folder, created when absent, when it is writable; otherwise it returns
     * null. Status 0 means already indexed and 1 means found on disk. A name with no folder in it
     * (the root's "/") is refused: it would be the parent itself.
     */
    private UniFile ensureLocalFolder(Context ctx, UniFile localRootFolder, String parentPath, String dirName, HashMap<String, UniFile> existingFileMap) {
        boolean exists = localRootFolder.exists();
        if(!exists) {
            CommonHandlers.logStatus(ctx, localRootFolder, 999, enableLogging, reportProgress);
            return null;
        }

        boolean canWrite = localRootFolder.canWrite();
        if(!canWrite) {
            CommonHandlers.logStatus(ctx, localRootFolder, 999, enableLogging, reportProgress);
            return null;
        }

        if(new File(dirName).getName().isEmpty()) {
            CommonHandlers.logStatus(ctx, localRootFolder, 999, enableLogging, reportProgress);
            return null;
        }

        // Keyed the same way as the index built by mapTree and as the files in downloadFile, so an
        // existing folder is found.
        String key = parentPath + dirName;
        boolean containsKey = existingFileMap.containsKey(key);
        UniFile destFolder = existingFileMap.get(key);
        // A non-directory indexed under the folder's key is deleted so a folder can be created in
        // its place.
        if(containsKey && destFolder != null) {
            boolean isFolder = destFolder.isDirectory();
            if (isFolder) {
                boolean isDestWriteable = destFolder.canWrite();
                if (isDestWriteable) { CommonHandlers.logStatus(ctx, destFolder, 0, enableLogging, reportProgress); }
                return destFolder; //already exists, need to do nothing
            }
            else {
                //delete the "file" and set it up to make a new one
                destFolder.delete();
            }
        }

        // Success is judged only by whether the child exists afterwards and is writable.
        destFolder = localRootFolder.createChild(parentPath, dirName);
        if(destFolder.exists()) {
            if(!destFolder.canWrite()) {
                //the target folder already exists but not permitted
                CommonHandlers.logStatus(ctx, destFolder, 999, enableLogging, reportProgress);
                return null;
            }
            else {
                CommonHandlers.logStatus(ctx, destFolder, 1, enableLogging, reportProgress);
                return destFolder;
            }
        }

        CommonHandlers.logStatus(ctx, destFolder, 999, enableLogging, reportProgress);
        return null;
    }

    /**
     * Logs the sync settings as a single debug line at the start of each runSync.
     */
    private void logSyncStart() {
        CommonHandlers.logDebug(String.format(Locale.US, "Start SyncFoldersTask: mRemoteFolderPath=%s, mLocalPath=%s, mLocalUriString=%s, mReportProgress=%b, mEnableLogging=%b",
                remoteFolderPath,
                localPath,
                localUri,
                reportProgress,
                true), enableLogging);
    }

    /**
     * Depth-first walk that records every item's path before handling it. It returns false at once
     * when a listing fails or is null, a folder cannot be made or a download fails; being offline
     * or a failed subfolder breaks out with false, and an abort breaks with the current value.
     */
    private boolean syncRemoteFolder(Context ctx, String remotePathInDrive, UniFile parentFolder, String localParentPath, ArrayList<String> fullPathList, HashMap<String, UniFile> existingFileMap) {
        boolean success = true;
        List<RemoteFile> remoteFiles;
        try {
            remoteFiles = WebdavFileClient.listFolder(ctx, remotePathInDrive);
        } catch (Exception e) {
            CommonHandlers.logDebug(String.format(Locale.US, "Failed to get folder items from Google Drive, Exception was %s", e.getLocalizedMessage()), enableLogging);
            success = false;
            CommonHandlers.logDebug(String.format(Locale.US, "No Files. The value being returned for success = %b", success), enableLogging);
            return success;
        }

        if(remoteFiles == null)
            return false;

        CommonHandlers.logDebug(String.format(Locale.US, "Got %d remote folder items", remoteFiles.size()), enableLogging);
        for (RemoteFile item : remoteFiles)    // Recurse through all files.
        {
            String mimeType = item.getMimeType();
            String itemPathInDrive = item.getRemotePath();
            String itemId = item.getRemoteId();
            DateTime modifiedTime = new DateTime(item.getModifiedTimestamp());
            long length = item.getLength();

            // Each item's recorded path ends in a separator and starts from its parent's path, and
            // for a folder it also becomes the parent path passed to the recursive call.
            String localPath = localParentPath + PathUtil.prefixedPath("webdav", itemPathInDrive) + File.separator;
            fullPathList.add(localPath);

            // Folders are recognised only by the mime type string "DIR"; everything else is
            // downloaded as a file.
            if (mimeType.contentEquals("DIR")) {
                UniFile createdFolder = ensureLocalFolder(ctx, parentFolder, localParentPath, PathUtil.prefixedPath("webdav", itemPathInDrive), existingFileMap);
                if(createdFolder == null) //couldnt be created for some reason
                    return false;

                if (shouldAbort())
                    break;

                CommonHandlers.logDebug(String.format(Locale.US, "Looking for items in folder %s/%s", createdFolder, localPath), enableLogging);
                success = syncRemoteFolder(ctx, itemPathInDrive, createdFolder, localPath, fullPathList, existingFileMap);

                if(!success)
                    break;

            } else {//file
                CommonHandlers.logDebug(String.format(Locale.US, "CreatingFile for items in folder %s%s", localParentPath, itemPathInDrive), enableLogging);

                // Checked before each file so losing connectivity mid-walk ends the pass with
                // failure instead of a string of failed transfers.
                if(CommonHandlers.isOffline(ctx, enableMobileData)) {
                    CommonHandlers.logStatus(ctx, null, 104, enableLogging, reportProgress);
                    success = false;
                    break;
                }

                // The URL carries the account url, username, decrypted password, item path and
                // token, and is built anew for each file.
                String password =  SigninWebdavActivity.decrypt(account.token);
                String urlPath = new WebdavUrlBuilder(WebdavRequest.FileAction.get_file.name(),
                        account.url,
                        account.username,
                        password,
                        itemPathInDrive,
                        account.token).build();
                UniFile downloadedFile = downloadFile(
                        ctx,
                        existingFileMap,
                        parentFolder,
                        localParentPath,
                        PathUtil.prefixedPath("webdav", itemPathInDrive),
                        urlPath,
                        modifiedTime,
                        length);
                // One failed file ends the whole walk with false, which skips pruning and leads to
                // a one-minute retry.
                if(downloadedFile == null)
                    return false;
             }

            if(shouldAbort()) {
                break;
            }
        }
        return success;
    }

    /**
     * Builds the keep-list for pre-delete pruning from a full remote listing. With base "/docs/",
     * the file "/docs/a.txt" is recorded as "/a.txt/" and the folder "/docs/sub" as "/sub".
     * Subfolders are walked recursively, and any listing failure or abort returns false so nothing
     * is pruned.
     */
    private boolean collectWebdavPaths(ArrayList<String> fullPathList, String remoteFolderPath, String remoteBasePath) {
        List<RemoteFile> remoteFiles;
        try {
            remoteFiles = WebdavFileClient.listFolder(appContext, remoteFolderPath);
        } catch (Exception e) {
            CommonHandlers.logDebug(String.format(Locale.US, "Failed to get folder items from Webdav Drive, Exception was %s", e.getLocalizedMessage()), enableLogging);
            boolean success = false;
            CommonHandlers.logDebug(String.format(Locale.US, "No Files. The value being returned for success = %b", success), enableLogging);
            return success;
        }

        // Wraps the remote path only to pass it to the status log.
        UniFile localFile = new UniFile(remoteFolderPath);
        CommonHandlers.logStatus(appContext, localFile, 106, enableLogging, reportProgress);
        CommonHandlers.logDebug(String.format(Locale.US, "Got %d remote folder items", remoteFiles.size()), enableLogging);
        for (RemoteFile item : remoteFiles) {
            // Returning false on abort stops the caller from pruning against a partial list.
            if (shouldAbort()) {
                return false;
            }
            String mimeType = item.getMimeType();
            String itemPathInDrive = item.getRemotePath();

            String relativePath = relativePath(itemPathInDrive, remoteBasePath);

            String path;
            if (mimeType.contentEquals("DIR")) {
                path = File.separator + relativePath;
            }
            else {
                path = File.separator + relativePath + File.separator;
            }

            fullPathList.add(path);
            if(mimeType.contentEquals("DIR")) { //directory
                // Nested calls strip the top-level remote path, so every recorded path is relative
                // to the synced root rather than to the folder being listed.
                if (!collectWebdavPaths(fullPathList, item.getRemotePath(), this.remoteFolderPath)) {
                    return false;
                }
            }
        }
        boolean success = true;
        CommonHandlers.logDebug(String.format(Locale.US, "The value being returned for success = %b", success), enableLogging);
        return success;
    }
    
    /**
     * Deletes local files whose path is not in fullPathList, going into subfolders first, then
     * checks the folder itself. Matching is exact string equality with contains, so the list
     * entries must have the same form as getPath. Each delete logs -1 on success or 999 on
     * failure.
     */
    private void pruneLocalFiles(Context ctx, UniFile localParentFolder, ArrayList<String> fullPathList) {
        boolean exists = localParentFolder.exists();
        if(!exists) {
            CommonHandlers.logDebug(String.format("Local Folder %s does *not* exist", localParentFolder.getPathString()), enableLogging);
            return;
        }

        for(UniFile item : localParentFolder.listFiles()) {
            if(item.isDirectory()) {
                if(!shouldAbort()) {
                    pruneLocalFiles(ctx, item, fullPathList);
                }
            }
            else {
                String path = item.getPath();
                if(!fullPathList.contains(path)) {
                    if(item.delete())
                        CommonHandlers.logStatus(ctx, item, -1, enableLogging, reportProgress);
                    else
                        CommonHandlers.logStatus(ctx, item, 999, enableLogging, reportProgress);
                }
            }

            if(shouldAbort()) {
                break;
            }
        }

        // The folder is checked after its children so a folder that is no longer remote can be
        // removed once emptied; its delete result decides which status is logged.
        if(!shouldAbort()) {
            String path = localParentFolder.getPath();
            if(!fullPathList.contains(path)) {
                if(localParentFolder.delete()) {
                    CommonHandlers.logStatus(ctx, localParentFolder, -1, enableLogging, reportProgress);
                }
                else {
                    CommonHandlers.logStatus(ctx, localParentFolder, 999, enableLogging, reportProgress);
                }
            }
        }
    }

    /**
     * Chooses the URI when localUri has three or more characters; for example "" or "ab" falls
     * back to localPath. A missing folder is created with mkdir, and a folder that cannot be
     * created or is not writable gives null. A non-directory is logged but returned as it is.
     */
    private UniFile resolveLocalFolder() {
        UniFile localFolder = null;
        if (localUri == null || localUri.length() < 3) {
            if (localPath != null) {
                CommonHandlers.logDebug(String.format(Locale.US, "Using local path: %s", localPath), enableLogging);
            }
            try {
                localFolder = new UniFile(localPath);
            } catch (Exception e) {
            }
        }
        else {
            CommonHandlers.logDebug(String.format(Locale.US, "Using local Uri: %s", localUri), enableLogging);
            try {
                Uri uri = Uri.parse(localUri);
                localFolder = new UniFile(appContext, uri);
            } catch (Exception e) {
            }
        }

        // Also covers a URI that could not be parsed or wrapped, falling back to the plain path.
        if(localFolder == null) {
            if (localPath != null) {
                CommonHandlers.logDebug(String.format(Locale.US, "Using local path: %s", localPath), enableLogging);
            }
            try {
                localFolder = new UniFile(localPath);
            } catch (Exception e) {

            }
        }

        if(localFolder == null)
            CommonHandlers.logDebug("Local path file wrapper is (null)", enableLogging);
        else {
            if (!localFolder.exists()) {
                if (localFolder.mkdir()) {
                    CommonHandlers.logDebug(String.format(Locale.US, "Local folder created: %s", localFolder.toString()), enableLogging);
                } else {
                    CommonHandlers.logDebug(String.format(Locale.US, "Local folder does *not* exist and could *not* be created: %s", localFolder.toString()), enableLogging);
                    localFolder = null;
                }
            } else {
                CommonHandlers.logDebug(String.format(Locale.US, "Local folder exist: %s", localFolder.toString()), enableLogging);
            }
        }

        if(localFolder == null) {
            CommonHandlers.logDebug("Local folder is (null)", enableLogging);
        }
        else if(!localFolder.isDirectory()) {
            CommonHandlers.logDebug(String.format(Locale.US, "Local folder is *not* a directory : %s", localFolder.toString()), enableLogging);
        }
        else if(!localFolder.canWrite()) {
            CommonHandlers.logDebug(String.format(Locale.US, "Local folder is a directory but is *not* writeable: %s", localFolder.toString()), enableLogging);
            localFolder = null;
        }
        else {
            CommonHandlers.logDebug(String.format(Locale.US, "Local folder is a directory and is writable: %s", localFolder.toString()), enableLogging);
        }

        return localFolder;
    }

    private void scheduleNextSync(Context ctx, int syncMinutes, String subscriptionToValidate) {
        // Being offline overrides any requested delay with five minutes.
        if(CommonHandlers.isOffline(ctx, enableMobileData)) {
            syncMinutes = 5;
        }
        CommonHandlers.logDebug(String.format(Locale.US, "Scheduling next sync in %d minutes", syncMinutes), enableLogging);

        // Converts minutes to milliseconds in int arithmetic: 60 minutes gives 3,600,000, and the
        // product stays in int range only up to 35,791 minutes.
        int delay = syncMinutes * 60 * 1000;
        // Passes the configured this.syncMinutes together with every other setting, so the next
        // worker starts with the same input data and not with the retry delay used here.
        SyncAlarm.scheduleAlarm(ctx, VKDriveAlarmReceiver.class, alarmRequestCode, alarmAction, delay, true, subscriptionToValidate, "webdav", folderId, folderName, localFolderPath, localUri, this.syncMinutes, enableMobileData, enablePreDelete, accountName);

        // Stored as the clock time of the next run, syncMinutes from now.
        CommonHandlers.storeNextDownloadTime(ctx, "kNextDownloadTime", syncMinutes);
        // Drops the account so the next run loads it again from storage.
        account = null;
    }
}
