/*
 * Drives the update center end to end under Robolectric, against a local HTTP server that serves
 * copies of test APKs and notes each request. Each test configures plugins by id, package name and
 * version. It then starts an update, either by calling update or by sending a connectivity
 * broadcast. Next it pumps the main looper through settle until the plugin manager or an update
 * status reaches the expected state, and finally inspects the recorded requests and the files
 * under files/greedyupdate. Downloads are looked up as <md5>.apk, in apks once complete and in tmp
 * while partial.
 */
package com.baidu.wolf.sdk.greedyupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.android.gporter.pm.GPTPackageInfo;
import com.baidu.android.gporter.pm.GPTPackageManager;
import com.baidu.wolf.sdk.greedyupdate.server.UpdateServer;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyModuleInstallVerifier;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateCenter;
import com.baidu.wolf.sdk.pubinter.greedyupdate.CIGreedyUpdateConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GreedyUpdateCenterTest {

    private static final String A = "org.example.plugina";
    private static final String B = "org.example.pluginb";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File serverDir;
    /**
     * Set only when serve runs, so tearDown checks for null; one test stops it and starts it
     * again.
     */
    private UpdateServer server;
    /**
     * Every APK path passed to the verifier from verifier(), in call order; JUnit makes a new test
     * instance for each test, so the list starts empty each time.
     */
    private final List<String> verified = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new empty folder per test, so the server offers only what serve copies in, plus
        // anything a test writes there first.
        serverDir = tmp.newFolder();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Serves test APKs, each as "name" or "served name=test APK name". */
    private void serve(String... apks) throws Exception {
        for (String apk : apks) {
            // The last part names the test APK and the first the served name, so
            // "10001-3.apk=10001-2.apk" serves the 10001-2 bytes as 10001-3.apk, while a plain
            // "10002-1.apk" uses one name for both.
            String[] names = apk.split("=");
            Files.copy(apk(names[names.length - 1]).toPath(), new File(serverDir, names[0]).toPath());
        }
        server = new UpdateServer(serverDir);
        server.start();
    }

    private static File apk(String name) {
        // Relative to the working directory, so the tests must run from the module root.
        return new File("src/test/resources/apks", name);
    }

    private static String md5(String name) {
        return Utils.md5sum(apk(name).getPath());
    }

    private File file(String folder, String name) {
        // Builds files/greedyupdate/<folder>/<md5 of the test APK>.apk, with folder "apks" for
        // complete downloads and "tmp" for partial ones.
        return new File(context.getFilesDir(), "greedyupdate/" + folder + "/" + md5(name) + ".apk");
    }

    private CIGreedyUpdateConfig config() {
        // Key and channel are set so the request carries appKey and channel;
        // refusalLeavesNothingPending builds its config without them.
        return new GreedyUpdateModule().getUpdateConfig().setContext(context).setWolfKey("key")
                .setApkChannel("test-channel");
    }

    private CIGreedyUpdateCenter center(CIGreedyUpdateConfig config) {
        CIGreedyUpdateCenter center = new GreedyUpdateModule().getUpdateCenter(config);
        center.setDebug(true);
        return center;
    }

    private GPTPackageManager pluginManager() {
        return GPTPackageManager.getInstance(context);
    }

    private int installedVersion(String packageName) {
        GPTPackageInfo info = pluginManager().getPackageInfo(packageName);
        // -1 means not installed, so checks such as installedVersion(A) == 2 need no null test.
        return info == null ? -1 : info.versionCode;
    }

    /** Runs the main looper until done says so, for at most ten seconds. */
    private void settle(Callable<Boolean> done) throws Exception {
        // Wall-clock time bounds the wait; each pass idles the main looper so work posted to it,
        // such as broadcasts, runs, then sleeps 10 ms before polling again.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                // One more idle after done holds, so whatever the deciding step posted also runs
                // before the asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        fail("the update did not settle");
    }

    /** The check has ended once a download task, even an empty one, has been made. */
    private void settleCheck() throws Exception {
        settle(() -> new File(context.getFilesDir(), "greedyupdate").exists());
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null info leaves no active network, which Utils.isNetConnected and isWifiConnected
        // both read as not connected.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void setWifi() {
        // A connected, available Wi-Fi network of subtype 0, which isWifiConnected accepts.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private CIGreedyModuleInstallVerifier verifier(final String refused) {
        return new CIGreedyModuleInstallVerifier() {
            public boolean shouldInstall(Context context, String apkPath) {
                verified.add(apkPath);
                // Refuses only the path where the named test APK would be kept, found by its md5;
                // every other path is accepted, and all are recorded.
                return !apkPath.equals(file("apks", refused).getPath());
            }
        };
    }

    @Test
    public void checkMarksNewerPluginsPendingAndWaitsOnMobile() throws Exception {
        serve("10001-2.apk", "10002-1.apk");
        // A is installed at version 2 while the config says 1; the request is expected to send
        // "10001":2, and the server has nothing above 2 for A, so A stays at 0.
        pluginManager().installApkFile(apk("10001-2.apk").getPath());
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1));
        center.addProductId(10002, B, 0);
        center.setUserId("user-1");

        center.update(false);
        // Status 1 is what this test expects for a plugin whose newer version was found but not
        // yet fetched.
        settle(() -> center.getUpdateStatus(10002) == 1);

        assertEquals(0, center.getUpdateStatus(10001));
        // Exactly one request is expected: the check, with no download.
        assertEquals(1, server.requests.size());
        String posted = server.requests.get(0);
        // The server notes "METHOD path", then the Range header if any, then the body; the POST
        // has no Range, so the path is followed by a space.
        assertTrue(posted, posted.startsWith("POST /json/updateService/getDexUpdateInfo "));
        // Only the key of deviceModel is checked, since its value depends on the device.
        for (String field : new String[] {"\"appKey\":\"key\"", "\"userId\":\"user-1\"",
                "\"channel\":\"test-channel\"", "\"10001\":2", "\"10002\":0",
                "\"sdkVersionCode\":1", "\"deviceModel\""}) {
            assertTrue(field, posted.contains(field));
        }
        // on mobile without force the download waits
        assertFalse(new File(context.getFilesDir(), "greedyupdate").exists());
    }

    @Test
    public void refusalLeavesNothingPending() throws Exception {
        serve("10002-1.apk");
        // No wolf key, so the request lacks appKey; the server then answers status 1, and B is
        // expected to stay at 0.
        CIGreedyUpdateCenter center = center(new GreedyUpdateModule().getUpdateConfig()
                .setContext(context).addProductId(10002, B, 0));
        // Forced, so the mobile network can't hold back a download; settleCheck then only waits
        // for the greedyupdate folder.
        center.update(true);
        settleCheck();
        assertEquals(0, center.getUpdateStatus(10002));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void unreachableServerLeavesNothingPendingAndWifiAsksAgain() throws Exception {
        serve("10002-1.apk");
        CIGreedyUpdateCenter center = center(config().addProductId(10002, B, 0));
        // The first check, on mobile and not forced, marks B as pending without downloading.
        center.update(false);
        settle(() -> center.getUpdateStatus(10002) == 1);
        server.stop();

        // With the server stopped, the forced update fails, and B's status is expected to fall
        // back to 0.
        center.update(true);
        settle(() -> center.getUpdateStatus(10002) == 0);
        // Restarted on the same port with Wi-Fi reported, the connectivity broadcast alone must
        // lead to a new check, a download and the install of B.
        server.start();
        setWifi();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(() -> installedVersion(B) == 1);
    }

    @Test
    public void withoutNetworkNothingIsAsked() throws Exception {
        serve("10002-1.apk");
        // Set before the center is made, so even the first update sees no network.
        setNetwork(null);
        CIGreedyUpdateCenter center = center(config().addProductId(10002, B, 0));
        center.update(true);
        // There is no state to wait for, so a fixed pause and one idle give any request time to
        // show up before asserting none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests.isEmpty());
        assertEquals(0, center.getUpdateStatus(10002));
    }

    @Test
    public void forcedDownloadFetchesOnMobileAndKeepsWhatIsAlreadyThere() throws Exception {
        serve("10001-2.apk", "10002-1.apk");
        // B is already kept with the right md5, so no GET for it is expected.
        File kept = file("apks", "10002-1.apk");
        kept.getParentFile().mkdirs();
        Files.copy(apk("10002-1.apk").toPath(), kept.toPath());
        // a kept file with a wrong md5 is replaced, not added to
        Files.write(file("apks", "10001-2.apk").toPath(), new byte[100]);
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1)
                .addProductId(10002, B, 0));

        center.update(true);
        settle(() -> installedVersion(A) == 2 && installedVersion(B) == 1);

        assertEquals(md5("10001-2.apk"), Utils.md5sum(file("apks", "10001-2.apk").getPath()));
        // Two requests: the check and the GET of A; B's kept copy is used as it is.
        assertEquals(2, server.requests.size());
        // No Range header, since A's bad kept copy is fetched again from the start.
        assertTrue(server.requests.get(1).startsWith("GET /10001-2.apk "));
    }

    @Test
    public void partialDownloadResumesAndAWrongOneKeepsNothing() throws Exception {
        serve("10001-2.apk", "10002-1.apk");
        // The first 100 bytes of A's APK, under tmp and named by the full APK's md5, mimic a
        // download cut short.
        File partial = file("tmp", "10001-2.apk");
        partial.getParentFile().mkdirs();
        RandomAccessFile in = new RandomAccessFile(apk("10001-2.apk"), "r");
        byte[] head = new byte[100];
        in.readFully(head);
        in.close();
        FileOutputStream out = new FileOutputStream(partial);
        out.write(head);
        out.close();
        // B's tmp file holds 100 zero bytes, so B's download, resumed after them, cannot match its
        // md5.
        File wrong = file("tmp", "10002-1.apk");
        out = new FileOutputStream(wrong);
        out.write(new byte[100]);
        out.close();
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1)
                .addProductId(10002, B, 0));

        center.update(true);
        // Waits until A is installed and B's bad tmp file is gone; B's outcome is checked below.
        settle(() -> installedVersion(A) == 2 && !wrong.exists());

        // "bytes=100-" shows the resume starts right after the 100 bytes already held.
        assertTrue(server.requests.contains("GET /10001-2.apk bytes=100- "));
        assertFalse(partial.exists());
        // After its md5 fails, B is neither kept nor installed.
        assertFalse(file("apks", "10002-1.apk").exists());
        assertNull(pluginManager().getPackageInfo(B));
    }

    @Test
    public void downloadedPluginsAreInstalledInTurnReplacingOlderOnes() throws Exception {
        serve("10001-2.apk", "10002-1.apk");
        // Version 1 of A is installed first, so version 2 must replace it.
        pluginManager().installApkFile(apk("10001-1.apk").getPath());
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1)
                .addProductId(10002, B, 0));

        center.update(true);
        settle(() -> installedVersion(A) == 2 && installedVersion(B) == 1);
    }

    @Test
    public void unreadableDownloadOfAnInstalledPluginIsDropped() throws Exception {
        // Written into serverDir before serve, so the server offers 100 zero bytes as A's version
        // 2 with their own md5, which then matches after download.
        File unreadable = new File(serverDir, "10001-2.apk");
        Files.write(unreadable.toPath(), new byte[100]);
        serve("10002-1.apk");
        pluginManager().installApkFile(apk("10001-1.apk").getPath());
        // Where the zero file would be kept, named by its own md5.
        File kept = new File(context.getFilesDir(), "greedyupdate/apks/"
                + Utils.md5sum(unreadable.getPath()) + ".apk");
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1)
                .addProductId(10002, B, 0));

        center.update(true);
        settle(() -> installedVersion(B) == 1 && !kept.exists());
        // The zero bytes can't be installed, so A keeps version 1.
        assertEquals(1, installedVersion(A));
    }

    @Test
    public void coreLibRefusedAndNotNewerPluginsAreNotInstalled() throws Exception {
        // 10001-3 holds version 2 of A, which is installed already
        serve("10001-3.apk=10001-2.apk", "10002-1.apk", "10003-1.apk=10001-1.apk");
        pluginManager().installApkFile(apk("10001-2.apk").getPath());
        // 10003 is the core library, and its served file holds A's version 1; the verifier refuses
        // B's APK and records every path it sees.
        CIGreedyUpdateCenter center = center(config().addProductId(10001, A, 1)
                .addProductId(10002, B, 0).addProductId(10003, "org.example.core", 0)
                .setCoreLibId(10003).setUpdateVerifier(verifier("10002-1.apk")));

        center.update(true);
        // Two paths are expected at the verifier: A's download and B's.
        settle(() -> verified.size() == 2);

        assertEquals(0, center.getUpdateStatus(10003));
        // The core library's download, kept under the md5 of 10001-1.apk, never reaches the
        // verifier.
        assertFalse(verified.contains(file("apks", "10001-1.apk").getPath()));
        // A's download holds version 2, no newer than the installed one, so A stays at 2 and the
        // downloaded file is removed.
        assertEquals(2, installedVersion(A));
        assertFalse(file("apks", "10001-2.apk").exists());
        // B, refused by the verifier, is neither installed nor kept.
        assertNull(pluginManager().getPackageInfo(B));
        assertFalse(file("apks", "10002-1.apk").exists());
    }

    @Test
    public void wifiComingUpStartsOneUpdate() throws Exception {
        serve("10002-1.apk");
        // update is never called; the center exists only to react to the broadcast.
        center(config().addProductId(10002, B, 0));
        setWifi();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The first broadcast with Wi-Fi up makes one check and one download of B.
        context.sendBroadcast(change);
        settle(() -> installedVersion(B) == 1);
        // A second broadcast with Wi-Fi unchanged must start nothing, so the count stays at the
        // two requests from the first.
        context.sendBroadcast(change);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, server.requests.size());
    }
}
