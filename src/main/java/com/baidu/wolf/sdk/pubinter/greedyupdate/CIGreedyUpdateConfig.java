/*
 * Builds the update setup as a chain, each setter returning a config: the plugins to watch, the
 * key, context, install verifier, core library id and channel.
 */
package com.baidu.wolf.sdk.pubinter.greedyupdate;

import android.content.Context;

public interface CIGreedyUpdateConfig {
    public CIGreedyUpdateConfig addProductId(int productId, String packageName, int curVersion);

    public CIGreedyUpdateConfig setWolfKey(String wolfKey);

    public CIGreedyUpdateConfig setContext(Context context);

    public CIGreedyUpdateConfig setUpdateVerifier(CIGreedyModuleInstallVerifier verifier);

    public CIGreedyUpdateConfig setCoreLibId(int coreApkId);

    public CIGreedyUpdateConfig setApkChannel(String channel);
}
