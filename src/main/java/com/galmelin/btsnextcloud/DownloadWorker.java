/*
 * Runs as a WorkManager job. The constructor reads every setting from the input data. doWork
 * starts the asynchronous purchase check, then runSync resolves the local folder, connects,
 * mirrors the remote tree depth-first and removes local items the server no longer lists. Paths
 * through runSync end by scheduling the next run through SyncAlarm, after 1, 5 or mSyncMinutes
 * minutes, unless shouldStop() has turned true. mApi and mAccount exist only between connect and
 * disconnect. A billing callback can clear mSubscriptionValid at any point, and every loop checks
 * for this through shouldStop().
 */
package com.galmelin.btsnextcloud;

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
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.gson.GsonBuilder;
import com.nextcloud.android.sso.AccountImporter;
import com.nextcloud.android.sso.api.NextcloudAPI;
import com.nextcloud.android.sso.model.SingleSignOnAccount;
import com.owncloud.android.lib.resources.files.model.RemoteFile;

import nextcloud.RemoteFileService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Mirrors one Nextcloud folder, named by its path (kFolderName; kFolderID is only its etag), into a
 * local folder through the single-sign-on API, then sets the alarm of the next run. The Nextcloud
 * twin of the Google Drive worker: the same statuses, local keys and subscription check.
 */
public class DownloadWorker extends Worker implements PurchasesUpdatedListener {

    private Context mContext;
    private boolean mEnableMobileData;
    private boolean mEnableLogging;
    private boolean mReportDebug;
    private boolean mReportProgress;
    private boolean mEnablePreDelete;
    private String mFolderId;
    private String mFolderName;
    private String mLocalPath;
    private String mLocalUri;
    private int mSyncMinutes;
    private String mAccountName;
    private int mAlarmRequestCode;
    private String mAlarmAction;
    private SingleSignOnAccount mAccount;
    private NextcloudAPI mApi;
    /**
     * Starts true, so a run with no SKU to check, or whose billing answer has not yet arrived,
     * counts as subscribed; only checkSubscription sets it to false.
     */
    private boolean mSubscriptionValid = true;
    private String mSubscriptionToValidate;
    /**
     * Created as a synchronized list once billing setup succeeds, then filled by both purchase
     * queries before checkSubscription reads it.
     */
    private List<String> mPurchasedSkus;

    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        readInputData(workerParams.getInputData());
    }

    private void readInputData(Data input) {
        // The defaults (request code 1234, the built-in action, 60 sync minutes, mobile data and
        // logging on) apply when the input carries no value. scheduleNextSync passes the same
        // settings back into the alarm, so the next run sees them.
        mAlarmRequestCode = input.getInt("com.galmelin.btsdrive.kAlarmRequestCode", 1234);
        mAlarmAction = input.getString("com.galmelin.btsdrive.kAlarmAction");
        if (mAlarmAction == null)
            mAlarmAction = "com.galmelin.vkdrive.VKDRIVE_ALARM_ACTION";
        mFolderId = input.getString("com.galmelin.btsdrive.kFolderID");
        mFolderName = input.getString("com.galmelin.btsdrive.kFolderName");
        mAccountName = input.getString("com.galmelin.btsdrive.kAccountName");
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

    // True when the work has been stopped or the subscription is no longer valid
    private boolean shouldStop() {
        return isStopped() || !mSubscriptionValid;
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Whatever runSync decided, a normal return reports success to WorkManager, since runSync
        // arranges the next run itself through the alarm.
        try {
            CommonHandlers.logStatus(mContext, null, 100, mEnableLogging, mReportProgress);
            queryBillingPurchases(mContext, mSubscriptionToValidate);
            runSync();
            CommonHandlers.logStatus(mContext, null, 101, mEnableLogging, mReportProgress);
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            // An exception escaping runSync still schedules a retry in one minute and reports
            // success; WorkManager gets failure only when that scheduling throws too.
            try {
                scheduleNextSync(mContext, 1);
                CommonHandlers.logStatus(mContext, null, 999, mEnableLogging, mReportProgress);
                return ListenableWorker.Result.success();
            } catch (Exception e1) {
                return ListenableWorker.Result.failure();
            }
        } finally {
            // Runs on every exit, so the API connection never outlives doWork; onStopped calls the
            // same method when the job is stopped.
            disconnect();
        }
    }

    @Override
    public void onStopped() {
        disconnect();
    }

    private void disconnect() {
        if (mApi != null) mApi.stop();
        mApi = null;
        mAccount = null;
    }

    /** The account the folder was picked with, as the Nextcloud files app holds it now. */
    private void connect() throws Exception {
        // Both fields are set here before runSync makes any remote call, and disconnect clears
        // them again.
        mAccount = AccountImporter.getSingleSignOnAccount(mContext, mAccountName);
        mApi = new NextcloudAPI(mContext, mAccount, new GsonBuilder().create(), new NextcloudAPI.ApiConnectedListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onError(Exception ex) {
                CommonHandlers.logDebug("Nextcloud connection failed: " + ex.getMessage(), mEnableLogging);
            }
        });
    }

    private void runSync() {
        // Collects the local path of every remote item, so the removal pass knows what to keep.
        ArrayList<String> syncedPaths = new ArrayList<>();
        boolean didDownloadFiles;
        UniFile localFolder;

        CommonHandlers.showToast("BTSDNCFDownloadWorker Started", mReportDebug, mContext);
        CommonHandlers.logDebug(String.format(Locale.US, "Start sync: folder=%s, local path=%s, local Uri=%s",
                mFolderName, mLocalPath, mLocalUri), mEnableLogging);

        if (CommonHandlers.isOffline(mContext, mEnableMobileData)) {
            CommonHandlers.logStatus(mContext, null, 104, mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 5);
            return;
        }

        // The billing queries have answered by now where they answer at once.
        if (!mSubscriptionValid) {
            CommonHandlers.logStatus(mContext, null, 103, mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 5);
            return;
        }

        // Resolved before the folder-name check, so its log line appears even when there is
        // nothing to sync. A null result is handled only once the remote folder's name is known.
        localFolder = resolveLocalFolder();
        if (mFolderName == null) {
            CommonHandlers.logDebug("Folder path is null, nothing to do", mEnableLogging);
            scheduleNextSync(mContext, mSyncMinutes);
            return;
        }

        try {
            connect();
            // A null folder info retries in 5 minutes and reports the same status as the offline
            // branch.
            RemoteFile remoteFolder = RemoteFileService.fetchInfo(mApi, mAccount, mFolderName);
            if (remoteFolder == null) {
                CommonHandlers.logStatus(mContext, null, 104, mEnableLogging, mReportProgress);
                scheduleNextSync(mContext, 5);
                return;
            }

            // Without a usable configured folder, a folder named after the remote folder is
            // created under external storage. The top folder "/" has no name and is refused.
            if (localFolder == null) {
                // Example: for remote folder "/Kiosk/Videos" this asks for "Videos" under external
                // storage. The map passed is empty, so ensureFolder goes straight to createChild
                // after checking the parent.
                UniFile external = new UniFile(Environment.getExternalStorageDirectory());
                localFolder = ensureFolder(external, File.separator, new File(remoteFolder.getRemotePath()).getName(),
                        new HashMap<>());
            }
            // Still null when ensureFolder failed; the run retries in one minute.
            if (localFolder == null) {
                scheduleNextSync(mContext, 1);
                return;
            }

            // The local root is mapped, so its items are keyed "/a.mp4" and listed "/a.mp4/" as
            // syncedPaths records them; the root's own entry keeps it.
            HashMap<String, UniFile> localFiles = localFolder.mapTree(File.separator);
            syncedPaths.add(File.separator);

            // Pre-delete removes stale local items against a full remote listing before any
            // download.
            if (mEnablePreDelete) {
                // The copy starts with the root's "/" and is filled by a listing-only pass
                // (download false), so pre-delete and the download pass build separate path lists.
                ArrayList<String> remotePaths = new ArrayList<>(syncedPaths);
                if (!syncRemoteFolder(remotePaths, localFiles, mFolderName, localFolder, File.separator, false)) {
                    scheduleNextSync(mContext, 1);
                    return;
                }
                // With pre-delete, removal runs here against the full listing and is skipped after
                // the download pass (see the check below).
                removeStaleLocalFiles(localFolder, remotePaths);
            }

            // syncedPaths is complete only when this returns true, so removing stale files after
            // a partial pass never deletes what is still on the server.
            didDownloadFiles = syncRemoteFolder(syncedPaths, localFiles, mFolderName, localFolder, File.separator, true);
        } catch (Exception e) {
            CommonHandlers.logDebug("Exception: " + e.getMessage(), mEnableLogging);
            CommonHandlers.logStatus(mContext, null, 999, mEnableLogging, mReportProgress);
            scheduleNextSync(mContext, 1);
            return;
        }

        // A stopped run, including one whose subscription check failed during the pass, reports
        // its status and schedules nothing.
        if (shouldStop()) {
            CommonHandlers.logStatus(mContext, null, 102, mEnableLogging, mReportProgress);
            return;
        }
        if (!mEnablePreDelete && didDownloadFiles) {
            removeStaleLocalFiles(localFolder, syncedPaths);
        }

        // A failed pass retries after 1 minute; success waits mSyncMinutes.
        scheduleNextSync(mContext, didDownloadFiles ? mSyncMinutes : 1);
    }

    /**
     * Mirrors one remote folder into localFolder, depth-first, and records every usable item in
     * syncedPaths ("/sub/a.mp4/", as UniFile.listFiles names them). Without download it only
     * records. Returns false on the first listing, folder, connectivity or download failure.
     */
    private boolean syncRemoteFolder(ArrayList<String> syncedPaths, HashMap<String, UniFile> localFiles,
                                     String remotePath, UniFile localFolder, String localFolderPath, boolean download) {
        List<RemoteFile> remoteFiles;
        try {
            remoteFiles = RemoteFileService.listFiles(mApi, remotePath);
        } catch (Exception e) {
            CommonHandlers.logDebug("Failed to list " + remotePath + ": " + e.getMessage(), mEnableLogging);
            return false;
        }
        // Example: from localFolderPath "/", a file "a.mp4" and a folder "Clips" that holds
        // "b.mp4" record "/a.mp4/", "/Clips/" and "/Clips/b.mp4/". The recursion uses "/Clips/" as
        // the next local prefix and the folder's remote path as the next listing.
        for (RemoteFile remoteItem : remoteFiles) {
            String name = new File(remoteItem.getRemotePath()).getName();
            // Names that fail isPlainFileName are skipped and never recorded.
            if (!isPlainFileName(name)) continue;
            String itemPath = localFolderPath + name + File.separator;
            syncedPaths.add(itemPath);
            if (remoteItem.getMimeType().contentEquals("DIR")) {
                // In a listing-only pass subFolder stays null and the recursion never touches
                // local storage. In a download pass, a folder that cannot be made ends the whole
                // pass.
                UniFile subFolder = download ? ensureFolder(localFolder, localFolderPath, name, localFiles) : null;
                if (download && subFolder == null) return false;
                if (!syncRemoteFolder(syncedPaths, localFiles, remoteItem.getRemotePath(), subFolder, itemPath, download)) {
                    return false;
                }
            } else if (download) {
                // Connectivity is checked again before each file, so a dropped network ends the
                // pass instead of starting another download.
                if (CommonHandlers.isOffline(mContext, mEnableMobileData)) {
                    CommonHandlers.logStatus(mContext, null, 104, mEnableLogging, mReportProgress);
                    return false;
                }
                if (downloadFile(localFiles, localFolder, localFolderPath, name, remoteItem) == null) return false;
            }
            // Checked after every item, so a stop or a failed subscription check ends the pass
            // within one item.
            if (shouldStop()) return false;
        }
        return true;
    }

    /**
     * Depth-first removal of every local file and folder whose path is not in syncedPaths.
     * Deletions report -1 and failures 999.
     */
    private void removeStaleLocalFiles(UniFile localPath, ArrayList<String> syncedPaths) {
        if (!localPath.exists()) return;
        for (UniFile item : localPath.listFiles()) {
            if (shouldStop()) return;
            // A folder is recursed into first and judged after its contents, so a folder recorded
            // in syncedPaths stays while its stale files go.
            if (item.isDirectory()) {
                removeStaleLocalFiles(item, syncedPaths);
            } else if (!syncedPaths.contains(item.getPath())) {
                CommonHandlers.logStatus(mContext, item, item.delete() ? -1 : 999, mEnableLogging, mReportProgress);
            }
        }
        // Runs after the loop, so a folder is judged only once its stale contents have been
        // handled, and is deleted only when its own path is absent.
        if (!shouldStop() && !syncedPaths.contains(localPath.getPath())) {
            CommonHandlers.logStatus(mContext, localPath, localPath.delete() ? -1 : 999, mEnableLogging, mReportProgress);
        }
    }

    /**
     * Downloads into a dot-prefixed sibling, renamed into place once its length matches the
     * server's, so a partial transfer never replaces the real file. A local copy not older than
     * the remote one and of its length is kept.
     */
    private UniFile downloadFile(HashMap<String, UniFile> localFiles, UniFile localFolder, String localFolderPath,
                                 String name, RemoteFile remoteItem) {
        // Example: "a.mp4" under "/Clips/" is looked up as "/Clips/a.mp4" and downloaded into
        // "/Clips/.a.mp4". Keys here lack the trailing separator that syncedPaths entries carry.
        String localPath = localFolderPath + name;
        String hiddenPath = localFolderPath + "." + name;
        UniFile existing = localFiles.get(localPath);
        // Example: with equal lengths, a remote timestamp of 1000 against a local 2000 keeps the
        // local copy; a remote 3000 downloads again. Any difference in length always downloads.
        if (existing != null && remoteItem.getModifiedTimestamp() <= existing.lastModified()
                && remoteItem.getLength() == existing.length()) {
            CommonHandlers.logStatus(mContext, existing, 0, mEnableLogging, mReportProgress);
            return existing;
        }
        // A hidden file left by an earlier attempt is deleted and dropped from the map, so the new
        // download starts from nothing.
        UniFile previousAttempt = localFiles.remove(hiddenPath);
        if (previousAttempt != null) previousAttempt.delete();

        UniFile hiddenFile = new UniFile(mContext, localFolder, hiddenPath);
        CommonHandlers.logStatus(mContext, hiddenFile, 3, mEnableLogging, mReportProgress);
        try (OutputStream out = hiddenFile.openOutputStream();
             InputStream in = mApi.get(remoteItem.getRemotePath())) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns a count of zero or less. Both streams
            // close when the block ends, before the length is compared.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            CommonHandlers.logDebug("Failed to download " + remoteItem.getRemotePath() + ": " + e.getMessage(), mEnableLogging);
            CommonHandlers.logStatus(mContext, hiddenFile, 999, mEnableLogging, mReportProgress);
            return null;
        }
        // On a mismatch the hidden file stays behind and the pass fails.
        if (hiddenFile.length() != remoteItem.getLength()) {
            CommonHandlers.logStatus(mContext, hiddenFile, 999, mEnableLogging, mReportProgress);
            return null;
        }
        // The old copy is removed only after the download has been verified, so until then the
        // previous version stays in place.
        if (existing != null) {
            existing.delete();
            localFiles.remove(localPath);
        }
        UniFile localFile = new UniFile(mContext, localFolder, localPath);
        // Clears any entry at the target path that the map did not know about, so the rename has a
        // free target.
        if (localFile.exists()) localFile.delete();
        hiddenFile.renameTo(localFile);
        CommonHandlers.logStatus(mContext, localFile, 2, mEnableLogging, mReportProgress);
        return localFile;
    }

    /**
     * Finds or creates folderName under parent, replacing a non-directory entry of that name.
     * Returns null when the parent is missing or read-only, the name is unusable, or the folder
     * cannot be written.
     */
    private UniFile ensureFolder(UniFile parent, String parentPath, String folderName, HashMap<String, UniFile> localFiles) {
        if (!parent.exists() || !parent.canWrite() || !isPlainFileName(folderName)) {
            CommonHandlers.logStatus(mContext, parent, 999, mEnableLogging, mReportProgress);
            return null;
        }
        // Keys are parentPath plus the name, e.g. "/" + "Clips" gives "/Clips". A plain file of
        // that name is deleted and a new folder is created in its place.
        UniFile folder = localFiles.get(parentPath + folderName);
        if (folder != null) {
            if (folder.isDirectory()) {
                CommonHandlers.logStatus(mContext, folder, 0, mEnableLogging, mReportProgress);
                return folder;
            }
            folder.delete();
        }
        folder = parent.createChild(parentPath, folderName);
        if (folder == null || !folder.exists() || !folder.canWrite()) {
            CommonHandlers.logStatus(mContext, folder, 999, mEnableLogging, mReportProgress);
            return null;
        }
        CommonHandlers.logStatus(mContext, folder, 1, mEnableLogging, mReportProgress);
        return folder;
    }

    /** Rejects names that would escape or break the local path: empty, "." or "..", a separator or NUL. */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * The local Uri when it has at least 3 characters, else the local path; a missing folder is
     * created. Null when there is none, or it cannot be created or written.
     */
    private UniFile resolveLocalFolder() {
        UniFile folder = null;
        try {
            // A Uri string shorter than 3 characters counts as unset, and the path is used
            // instead. An error while parsing or constructing leaves folder null.
            if (mLocalUri != null && mLocalUri.length() >= 3) {
                folder = new UniFile(mContext, Uri.parse(mLocalUri));
            } else if (mLocalPath != null) {
                folder = new UniFile(mLocalPath);
            }
        } catch (Exception ignored) {
        }
        // A missing folder gets one mkdir attempt. Anything that is still not a writable directory
        // is then dropped, and runSync falls back to external storage.
        if (folder != null && !folder.exists() && !folder.mkdir()) folder = null;
        if (folder != null && (!folder.isDirectory() || !folder.canWrite())) folder = null;
        CommonHandlers.logDebug("Local folder: " + folder, mEnableLogging);
        return folder;
    }

    private void scheduleNextSync(Context context, int minutes) {
        // Nothing is scheduled once shouldStop() is true, and an invalid subscription makes it
        // true.
        if (shouldStop()) return;
        // When offline, the requested delay is replaced by 5 minutes, even when mSyncMinutes is
        // longer.
        if (CommonHandlers.isOffline(context, mEnableMobileData)) minutes = 5;
        CommonHandlers.logDebug(String.format(Locale.US, "Scheduling next sync in %d minutes", minutes), mEnableLogging);
        // Example: 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms. The alarm carries every setting
        // of this run and the literal "nextcloud", so the receiver can start the next run with the
        // same input.
        SyncAlarm.scheduleAlarm(context, VKDriveAlarmReceiver.class, mAlarmRequestCode, mAlarmAction,
                minutes * 60 * 1000, true, mSubscriptionToValidate, "nextcloud", mFolderId,
                mFolderName, mLocalPath, mLocalUri, mSyncMinutes, mEnableMobileData, mEnablePreDelete, mAccountName);
        // Records the next run under kNextDownloadTime, using the same minute count as the alarm.
        CommonHandlers.storeNextDownloadTime(context, "kNextDownloadTime", minutes);
    }

    /**
     * Starts the purchase check: in-app products, then subscriptions. A missing SKU clears
     * mSubscriptionValid, which stops the run at its next check. Without a SKU nothing is checked.
     */
    private void queryBillingPurchases(Context context, String subscriptionSku) {
        if (subscriptionSku == null) return;
        try {
            // The answers arrive later through callbacks, while runSync carries on at once; they
            // reach the run only through mSubscriptionValid.
            final BillingClient billingClient = BillingClient.newBuilder(context).setListener(this)
                    .enablePendingPurchases().build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // A failed setup leaves mPurchasedSkus null and mSubscriptionValid true, so
                    // the run goes on without a check.
                    if (result == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    mPurchasedSkus = Collections.synchronizedList(new ArrayList<>());
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP).build(), (inAppResult, inApps) -> {
                        addProducts(inApps);
                        // The subscription query is started inside the in-app callback, so
                        // checkSubscription runs only after both lists have been added.
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS).build(), (subsResult, subs) -> {
                            addProducts(subs);
                            checkSubscription();
                        });
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Exception ignored) {
        }
    }

    private void addProducts(List<Purchase> purchases) {
        for (Purchase purchase : purchases) mPurchasedSkus.addAll(purchase.getProducts());
    }

    /** Only ever clears the flag: a missing SKU stops the rest of this run. */
    public void checkSubscription() {
        // Example: a SKU "monthly" missing from both lists clears the flag. Nothing in this worker
        // sets it back to true.
        if (!mPurchasedSkus.contains(mSubscriptionToValidate)) mSubscriptionValid = false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    }
}
