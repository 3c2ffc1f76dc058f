/*
 * Plugin ids and package names come from the APK files themselves. The update is forced so that it
 * runs on any network. The main looper is then pumped until every plugin is installed or 20
 * seconds pass, and the results are printed either way.
 */
package com.baidu.wolf.sdk.greedyupdate;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.android.gporter.pm.GPTPackageInfo;
import com.baidu.android.gporter.pm.GPTPackageManager;
import com.baidu.wolf.sdk.greedyupdate.server.UpdateServer;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateCenter;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's part, run under Robolectric by `mvn -q test -Dtest=UpdateExample`.
 * It serves a folder of plugin APKs named <dexId>-<versionCode>.apk (-Dapks=DIR, else the test
 * APKs) from the update server stand-in, configures each plugin at version 0, updates, and prints
 * each plugin's update status and the version that the plugin manager then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        // Defaults to the test APKs, relative to the working directory.
        File apks = new File(System.getProperty("apks", "src/test/resources/apks"));
        // The same folder lists the plugins to configure and holds what the server offers.
        UpdateServer server = new UpdateServer(apks);
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            CIGreedyUpdateConfig config = new GreedyUpdateModule().getUpdateConfig()
                    .setContext(context).setWolfKey("example-key");
            Map<Integer, String> plugins = new TreeMap<Integer, String>();
            for (File apk : apks.listFiles()) {
                // The id is the text before the first dash, so 10001-2.apk gives 10001; a name
                // without a number there makes parseInt throw NumberFormatException.
                int id = Integer.parseInt(apk.getName().split("-")[0]);
                // A folder may hold several versions of one plugin; only the first file seen for
                // an id registers it, since addProductId throws on a repeated id.
                if (!plugins.containsKey(id)) {
                    String packageName = context.getPackageManager()
                            .getPackageArchiveInfo(apk.getPath(), 0).packageName;
                    // At version 0, any served version is newer, so every plugin is offered.
                    config.addProductId(id, packageName, 0);
                    plugins.put(id, packageName);
                }
            }
            CIGreedyUpdateCenter center = new GreedyUpdateModule().getUpdateCenter(config);
            center.setDebug(true);
            center.update(true);

            GPTPackageManager pluginManager = GPTPackageManager.getInstance(context);
            long end = System.currentTimeMillis() + 20000;
            int installed = 0;
            // Polls until all plugins are installed or 20 seconds pass; a plugin that never
            // installs only makes the loop use up the time.
            while (installed < plugins.size() && System.currentTimeMillis() < end) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                // Recounted from zero each pass, since plugins may install in any order.
                installed = 0;
                for (String packageName : plugins.values()) {
                    installed += pluginManager.getPackageInfo(packageName) == null ? 0 : 1;
                }
            }
            // Reports whatever state was reached, even if time ran out.
            for (Map.Entry<Integer, String> plugin : plugins.entrySet()) {
                GPTPackageInfo info = pluginManager.getPackageInfo(plugin.getValue());
                System.out.println("plugin " + plugin.getKey() + " (" + plugin.getValue()
                        + "): update status " + center.getUpdateStatus(plugin.getKey())
                        + ", installed version " + (info == null ? "none" : info.versionCode));
            }
        } finally {
            // Stopped in finally, so port 80 is freed even when the run fails.
            server.stop();
        }
    }
}
