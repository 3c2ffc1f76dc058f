package com.baidu.wolf.sdk.pubinter.greedyupdate;

import android.content.Context;

/**
 * Handed in by the app: asked before each downloaded plugin is installed.
 */
public interface CIGreedyModuleInstallVerifier {
    public boolean shouldInstall(Context context, String apkPath);
}
