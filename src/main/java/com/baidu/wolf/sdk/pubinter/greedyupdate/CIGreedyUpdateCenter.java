/*
 * Lets an app register plugins and their versions, start an update, and read each plugin's update
 * status.
 */
package com.baidu.wolf.sdk.pubinter.greedyupdate;

public interface CIGreedyUpdateCenter {
    public void addProductId(int apkId, String packageName, int versionCode);

    public void setDebug(boolean debug);

    public void update(boolean foreUpdate);

    public int getUpdateStatus(int apkId);

    public void setUserId(String userId);
}
