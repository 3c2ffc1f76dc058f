/*
 * Coordinates plugin updates end to end: it queries the service, downloads the apks and installs
 * them one at a time through GPTPackageManager. update() starts a GetUpdateInfoTask when the
 * network is up and no run is in progress. Its callback stores the results in
 * updateInfoSparseArray and starts a DownloadPluginsTask on wifi, or on any connection when a
 * forced update was asked for. The download callback begins installing. Each installed or
 * installfail broadcast removes that package's entry and starts the next install. A connectivity
 * receiver retries update() on wifi until one download round has finished.
 */
package com.baidu.wolf.sdk.greedyupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.baidu.android.gporter.pm.GPTPackageInfo;
import com.baidu.android.gporter.pm.GPTPackageManager;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateCenter;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GreedyUpdateCenter implements CIGreedyUpdateCenter {

    private static final String OFFLINE_UPDATE_URL = "http://update-dev.example/json/updateService/getDexUpdateInfo";
    private static final String ONLINE_UPDATE_URL = "https://update.example/json/updateService/getDexUpdateInfo";
    private static final String TAG = "GreedyUpdateCenter";

    /**
     * Shared by both tasks: the executor runs network work, and the handler brings results back to
     * the main thread.
     */
    public static Executor executor = Executors.newCachedThreadPool();
    public static Handler handler = new Handler(Looper.getMainLooper());

    private GreedyUpdateConfig config;

    private NetworkBroadcastReceiver receiver = new NetworkBroadcastReceiver();
    private String userId;
    /**
     * Set when a query starts and cleared when the query yields no download or when the download
     * finishes, so overlapping update() calls are ignored.
     */
    private boolean isUpdating = false;
    private boolean isDebug = false;
    public static final int WOLF_SDK_VERSION = 1;
    /**
     * Lets one download proceed over a non-wifi connection; it is cleared once used, or when there
     * is no network.
     */
    private boolean foreUpdate = false;

    /**
     * Set after the first finished download round, and from then on connectivity changes no longer
     * trigger update().
     */
    private boolean hasUpdated = false;

    private GreedyModuleChangeReceiver moduleChangeReceiver = new GreedyModuleChangeReceiver();

    private GetUpdateInfoTask.GetUpdateInfoCallback getUpdateInfoCallback = new GetUpdateInfoTask.GetUpdateInfoCallback() {

        @Override
        public void onGetUpdateInfo(List<UpdateInfo> list) {
            // Cleared even when list is null, so a failed query makes getUpdateStatus report 0 for
            // every id.
            updateInfoSparseArray.clear();
            if (list != null) {
                for (int i = 0; i < list.size(); ++i) {
                    updateInfoSparseArray.put(list.get(i).id, list.get(i));
                }
            }
            // && binds tighter than ||, so this reads as wifi || (connected && foreUpdate).
            // Example: on mobile data with foreUpdate false, the download waits.
            if (list != null
                    && (Utils.isWifiConnected(config.context) || Utils
                            .isNetConnected(config.context) && foreUpdate)) {
                Log.d("greedy module update", "download");
                foreUpdate = false;
                new DownloadPluginsTask(config.context, list,
                        downloadPluginsCallback).execute();
            } else {
                Log.d("greedy module update", "wait download");
                // Clearing the flag lets a later update() or a wifi broadcast try again.
                isUpdating = false;
            }

        }
    };

    private DownloadPluginsTask.DownloadPluginsCallback downloadPluginsCallback = new DownloadPluginsTask.DownloadPluginsCallback() {

        @Override
        public void onPluginsDownload(List<UpdateInfo> list) {
            isUpdating = false;
            hasUpdated = true;
            // The list argument is not needed: the sparse array holds the same UpdateInfo objects,
            // whose fileName the download has just set.
            checkAndInstallPlugins();
        }
    };

    private SparseArray<UpdateInfo> updateInfoSparseArray;

    public GreedyUpdateCenter(CIGreedyUpdateConfig config) {
        // The public config must really be a GreedyUpdateConfig, or this cast throws.
        this.config = GreedyUpdateConfig.copyFrom((GreedyUpdateConfig) config);
        IntentFilter filter = new IntentFilter();

        filter.addAction("com.baidu.android.porter.installed");
        filter.addAction("com.baidu.android.porter.deleted");
        filter.addAction("com.baidu.android.porter.installfail");
        this.config.context.registerReceiver(moduleChangeReceiver, filter);

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Connectivity changes drive the automatic wifi retry in NetworkBroadcastReceiver.
        receiverFilter.setPriority(1000);
        this.config.context.registerReceiver(receiver, receiverFilter);

        updateInfoSparseArray = new SparseArray<UpdateInfo>();
    }

    public void addProductId(int apkId, String packageName, int versionCode) {
        config.addProductId(apkId, packageName, versionCode);
    }

    public void setDebug(boolean debug) {
        this.isDebug = debug;
    }

    /**
     * While a run is in progress, the call is dropped along with its foreUpdate value.
     */
    public void update(boolean foreUpdate) {
        if (isUpdating) {
            return;
        }
        this.foreUpdate = foreUpdate;
        if (Utils.isNetConnected(config.context)) {
            isUpdating = true;
            GetUpdateInfoTask task = new GetUpdateInfoTask(isDebug ? OFFLINE_UPDATE_URL
                    : ONLINE_UPDATE_URL, config, userId, getUpdateInfoCallback);
            task.execute();
        } else {
            // Without a network nothing is queued; only a later wifi broadcast or call retries.
            this.foreUpdate = false;
        }
    }

    /**
     * Returns 0 when no update is known for apkId, 2 when the entry is marked forceUpdate, and 1
     * otherwise.
     */
    public int getUpdateStatus(int apkId) {
        UpdateInfo info = updateInfoSparseArray.get(apkId);
        if (info != null) {
            if (info.forceUpdate) {
                return 2;
            } else {
                return 1;
            }
        }
        return 0;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private void checkAndInstallPlugins() {
        // Walks from the last index down, so removing the core-library entry does not shift the
        // indices still to visit. It stops after the first install that starts, and the next
        // broadcast resumes the chain.
        for (int i = updateInfoSparseArray.size() - 1; i >= 0; --i) {
            UpdateInfo updateInfo = updateInfoSparseArray.get(
                    updateInfoSparseArray.keyAt(i));
            Log.d(TAG, "plugin id:" + updateInfo.id + ":"
                    + config.coreLibId);
            if (updateInfo.id == config.coreLibId) {
                Log.d(TAG, "install corelib");
                // The core library entry is dropped without being installed.
                updateInfoSparseArray.remove(updateInfo.id);
                continue;
            }
            if (this.installApk(updateInfo)) {
                break;
            }
        }
    }

    /**
     * Returns true only when an install was started. This needs verifier approval (or no
     * verifier), no install already running for the package, a readable archive, and either no
     * installed copy or the same package at a lower version. Example: installed 7 and archive 8
     * means delete, then install. Otherwise the downloaded file is deleted.
     */
    private boolean installApk(UpdateInfo updateInfo) {
        if (updateInfo.fileName != null) {
            File fileToInstall = new File(updateInfo.fileName);
            if (fileToInstall.exists()) {
                GPTPackageInfo info = GPTPackageManager.getInstance(
                        config.context).getPackageInfo(updateInfo.packageName);
                PackageManager pm = config.context.getPackageManager();
                PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(
                        fileToInstall.getAbsolutePath(),
                        PackageManager.GET_ACTIVITIES
                                | PackageManager.GET_META_DATA);
                if ((config.verifier == null || config.verifier.shouldInstall(
                        config.context, updateInfo.fileName))
                        && !GPTPackageManager.getInstance(config.context)
                                .isPackageInstalling(updateInfo.packageName)
                        && packageArchiveInfo != null
                        && (info == null || info.packageName
                                .equals(updateInfo.packageName)
                                && packageArchiveInfo.versionCode > info.versionCode)) {
                    if (info != null) {
                        GPTPackageManager.getInstance(config.context)
                                .deletePackage(updateInfo.packageName, null,
                                        true);
                        GPTPackageManager.getInstance(config.context)
                                .installApkFile(fileToInstall.getAbsolutePath());
                    } else {
                        GPTPackageManager.getInstance(config.context)
                                .installApkFile(fileToInstall.getAbsolutePath());
                    }
                    return true;
                } else {
                    // The entry stays in the array, but with its file gone a later pass skips it.
                    fileToInstall.delete();
                }
            }
        } else {
            Log.d(TAG, "filename is null");
        }
        return false;
    }

    private class NetworkBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only wifi triggers the automatic retry, and only until one download round has
            // finished.
            if (Utils.isWifiConnected(context) && !hasUpdated) {
                GreedyUpdateCenter.this.update(false);
            }
        }
    }

    private class GreedyModuleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packageName = intent.getStringExtra("package_name");
            Log.d(TAG, "received broadcast");
            if (packageName != null) {
                // Removes the first entry for this package so the next checkAndInstallPlugins pass
                // does not pick it again.
                for (int i = 0; i < updateInfoSparseArray.size(); ++i) {
                    UpdateInfo updateInfo = updateInfoSparseArray
                            .get(updateInfoSparseArray.keyAt(i));
                    Log.d(TAG, "compare " + packageName + ":"
                            + updateInfo.packageName);
                    if (updateInfo.packageName.equals(packageName)) {
                        Log.d(TAG, "remove " + packageName);
                        updateInfoSparseArray.remove(updateInfoSparseArray
                                .keyAt(i));
                        break;
                    }
                }
            }
            // Both success and failure move the chain on to the next plugin; a deleted broadcast
            // only removes the entry.
            if (action.equals("com.baidu.android.porter.installed")) {
                Log.d(TAG, "install success" + packageName);
                checkAndInstallPlugins();
            } else if (action.equals("com.baidu.android.porter.installfail")) {
                Log.d(TAG, "install fail" + packageName);
                checkAndInstallPlugins();
            }
            Log.d(TAG, "end broadcast");
        }
    }
}
