/*
 * STAND-IN for the plugin manager's package info (com.baidu.android.gporter.pm), which can't be
 * had here. Only what the greedy-update module reads.
 */
package com.baidu.android.gporter.pm;

public class GPTPackageInfo {
    public String packageName;
    public int versionCode;
}
