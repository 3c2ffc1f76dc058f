/*
 * STAND-IN for the plugin manager (com.baidu.android.gporter.pm), which can't be had here.
 * It keeps the installed plugins in memory, reads each APK through PackageManager and sends the
 * broadcasts that the real one sends. Installation is done at once, so nothing is ever
 * "installing". Only the members the greedy-update module calls.
 */
package com.baidu.android.gporter.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

public class GPTPackageManager {

    private static final String ACTION_INSTALLED = "com.baidu.android.porter.installed";
    private static final String ACTION_DELETED = "com.baidu.android.porter.deleted";
    private static final String ACTION_INSTALL_FAIL = "com.baidu.android.porter.installfail";
    private static final String EXTRA_PACKAGE_NAME = "package_name";

    private static GPTPackageManager instance;

    private final Context context;
    private final Map<String, GPTPackageInfo> installed = new HashMap<String, GPTPackageInfo>();

    private GPTPackageManager(Context context) {
        this.context = context;
    }

    /** One manager per application; a new application gets a new, empty one. */
    public static synchronized GPTPackageManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GPTPackageManager(app);
        }
        return instance;
    }

    public synchronized GPTPackageInfo getPackageInfo(String packageName) {
        return installed.get(packageName);
    }

    public boolean isPackageInstalling(String packageName) {
        return false;
    }

    public void installApkFile(String filePath) {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
        if (archive == null) {
            broadcast(ACTION_INSTALL_FAIL, null);
            return;
        }
        GPTPackageInfo info = new GPTPackageInfo();
        info.packageName = archive.packageName;
        info.versionCode = archive.versionCode;
        synchronized (this) {
            installed.put(info.packageName, info);
        }
        broadcast(ACTION_INSTALLED, info.packageName);
    }

    public void deletePackage(String packageName, Object observer, boolean deleteData) {
        synchronized (this) {
            installed.remove(packageName);
        }
        broadcast(ACTION_DELETED, packageName);
    }

    private void broadcast(String action, String packageName) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        context.sendBroadcast(intent);
    }
}
