/*
 * Record of one product registered through GreedyUpdateConfig.addProductId.
 */
package com.baidu.wolf.sdk.greedyupdate;

public class PluginInfo {
    public int id;
    public String packageName;
    public int versionCode;
}
