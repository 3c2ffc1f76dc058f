/*
 * Plain mutable holder of one update's id, package, version, url, force flag, md5 and file name.
 */
package com.baidu.wolf.sdk.greedyupdate;

public class UpdateInfo {
    public int id;
    public String packageName;
    public int versionCode;
    public String url;
    public boolean forceUpdate;
    public String md5;
    public String fileName;
}
