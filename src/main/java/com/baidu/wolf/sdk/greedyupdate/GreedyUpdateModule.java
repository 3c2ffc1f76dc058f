/*
 * Each getUpdateConfig call returns a new, empty GreedyUpdateConfig for the caller to fill, and
 * getUpdateCenter passes the given config straight to a new GreedyUpdateCenter.
 */
package com.baidu.wolf.sdk.greedyupdate;

import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateCenter;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateModule;

public class GreedyUpdateModule implements CIGreedyUpdateModule {
    @Override
    public CIGreedyUpdateConfig getUpdateConfig() {
        return new GreedyUpdateConfig();
    }

    @Override
    public CIGreedyUpdateCenter getUpdateCenter(CIGreedyUpdateConfig config) {
        return new GreedyUpdateCenter(config);
    }

}
