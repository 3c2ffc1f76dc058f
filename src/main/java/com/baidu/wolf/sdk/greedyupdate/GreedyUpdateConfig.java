/*
 * Collects the settings for a greedy-update run through chained setters, each of which returns the
 * same object. addProductId records every product twice, once keyed by id and once by package
 * name, and both entries share one PluginInfo. equals and hashCode treat configs with the same
 * settings and the same set of product ids as one value. copyFrom builds a new config that shares
 * the same PluginInfo objects.
 */
package com.baidu.wolf.sdk.greedyupdate;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyModuleInstallVerifier;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;

import java.util.HashMap;
import java.util.Map;

public class GreedyUpdateConfig implements CIGreedyUpdateConfig {
    /**
     * Products keyed by id; SparseArray keeps its keys in ascending order.
     */
    SparseArray<PluginInfo> apks = new SparseArray<PluginInfo>();
    /**
     * The same PluginInfo objects, keyed by package name.
     */
    Map<String, PluginInfo> apkPlugins = new HashMap<String, PluginInfo>();
    CIGreedyModuleInstallVerifier verifier;
    Context context;
    String wolfKey;
    int coreLibId;
    String channel;

    /**
     * Registers one product; rejected ids throw RuntimeException before either map is touched.
     */
    @Override
    public CIGreedyUpdateConfig addProductId(int productId, String packageName, int curVersion) {
        // 10000 itself passes, 9999 throws.
        if (productId < 10000) {
            throw new RuntimeException("apkId must be larger than 10000");
        }
        if (apks.get(productId) != null) {
            throw new RuntimeException("apkId has already been set!");
        }

        PluginInfo info = new PluginInfo();
        info.id = productId;
        info.packageName = packageName;
        info.versionCode = curVersion;
        apks.put(productId, info);
        // If a second id reuses a package name, this entry is replaced, while both ids stay in
        // apks.
        apkPlugins.put(info.packageName, info);
        return this;
    }

    @Override
    public CIGreedyUpdateConfig setWolfKey(String wolfKey) {
        this.wolfKey = wolfKey;
        return this;
    }

    @Override
    public CIGreedyUpdateConfig setContext(Context context) {
        // Keeps only the application context; passing null throws NullPointerException here.
        this.context = context.getApplicationContext();
        return this;
    }

    @Override
    public CIGreedyUpdateConfig setUpdateVerifier(CIGreedyModuleInstallVerifier verifier) {
        this.verifier = verifier;
        return this;
    }

    @Override
    public CIGreedyUpdateConfig setCoreLibId(int coreApkId) {
        this.coreLibId = coreApkId;
        return this;
    }

    @Override
    public CIGreedyUpdateConfig setApkChannel(String channel) {
        this.channel = channel;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (obj instanceof GreedyUpdateConfig == false) return false;
        GreedyUpdateConfig other = (GreedyUpdateConfig) obj;

        // Ids are unique per config, so equal sizes plus every id of other being found here means
        // the two id sets are identical.
        if (apks.size() != other.apks.size()) {
            return false;
        }

        // verifier and context are compared by identity; coreLibId, channel and wolfKey by value,
        // with two nulls counting as equal.
        boolean resultBasic = verifier == other.verifier && context == other.context &&
                    coreLibId == other.coreLibId &&
                    (channel == null && other.channel == null ||
                    channel != null && channel.equals(other.channel)) &&
                    (wolfKey == null && other.wolfKey == null ||
                    wolfKey != null && wolfKey.equals(other.wolfKey));

        if (!resultBasic) {
            return false;
        }

        // Only ids are checked; package names and version codes in the PluginInfo entries are not
        // compared.
        for (int i = 0; i < other.apks.size(); i++) {
            if (apks.get(other.apks.keyAt(i)) != null) {
                continue;
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // Context is left out, so configs that equals treats as equal still hash alike. With no
        // optional fields, coreLibId 0 and no products, the result is 17 + 37*17 + 0 = 646.
        int result = 17;
        if (verifier != null) {
            result += 37 * 17 + verifier.hashCode();
        }
        if (wolfKey != null) {
            result += 37 * result + wolfKey.hashCode();
        }
        if (channel != null) {
            result += 37 * result + channel.hashCode();
        }
        result += 37 * result + coreLibId;

        // Keys are visited in ascending order, so two configs with the same ids hash the same
        // whatever order they were added in.
        for (int i = 0; i < apks.size(); i++) {
            result += 37 * result + apks.keyAt(i);
        }

        return result;
    }

    /**
     * The new config refers to the same verifier, context and PluginInfo objects as the source.
     */
    public static GreedyUpdateConfig copyFrom(GreedyUpdateConfig config) {
        GreedyUpdateConfig copy = new GreedyUpdateConfig();
        copy.verifier = config.verifier;
        copy.context = config.context;
        copy.wolfKey = config.wolfKey;
        copy.coreLibId = config.coreLibId;
        copy.channel = config.channel;

        for (int i = 0; i < config.apks.size(); i++) {
            PluginInfo info = config.apks.valueAt(i);
            copy.apks.put(config.apks.keyAt(i), info);
            copy.apkPlugins.put(info.packageName, info);
        }

        return copy;
    }
}
