/*
 * Checks the config builder. Chained setters return one config whose copy compares equal and
 * hashes alike but holds its own plugin map. addProductId rejects ids under 10000 and ids added
 * twice.
 */
package com.baidu.wolf.sdk.greedyupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreedyUpdateConfigTest {

    @Test
    public void configChainsAndCopiesKeepThePlugins() {
        CIGreedyUpdateConfig config = new GreedyUpdateModule().getUpdateConfig()
                .setContext(RuntimeEnvironment.getApplication()).setWolfKey("key")
                .setApkChannel("channel").setCoreLibId(10003).setUpdateVerifier(null)
                .addProductId(10001, "org.example.plugina", 1);

        // copyFrom takes the concrete GreedyUpdateConfig, hence the cast; apks is keyed by product
        // id.
        GreedyUpdateConfig copy = GreedyUpdateConfig.copyFrom((GreedyUpdateConfig) config);
        assertEquals(config, copy);
        assertEquals(config.hashCode(), copy.hashCode());
        assertEquals("org.example.plugina", copy.apks.get(10001).packageName);

        // Adding to the copy must leave the original at one plugin, which shows the two don't
        // share the map.
        copy.addProductId(10002, "org.example.pluginb", 1);
        assertNotEquals(config, copy);
        assertEquals(1, ((GreedyUpdateConfig) config).apks.size());
    }

    @Test
    public void productIdBelow10000OrAddedTwiceThrows() {
        CIGreedyUpdateConfig config = new GreedyUpdateModule().getUpdateConfig()
                .addProductId(10001, "org.example.plugina", 1);
        // 9999 is just under 10000, and 10001 is already taken; each must throw.
        for (int id : new int[] {9999, 10001}) {
            try {
                config.addProductId(id, "org.example.pluginb", 1);
                fail("id " + id + " was taken");
            } catch (RuntimeException expected) {
            }
        }
    }
}
