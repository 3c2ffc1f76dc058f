/*
 * Hands out a config and builds an update center from one.
 */
package com.baidu.wolf.sdk.pubinter.greedyupdate;

public interface CIGreedyUpdateModule {
    public CIGreedyUpdateConfig getUpdateConfig();

    public CIGreedyUpdateCenter getUpdateCenter(CIGreedyUpdateConfig config);
}
