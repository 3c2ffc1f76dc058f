/*
 * Holds static helpers. One gives the hex MD5 digest of a file, which the tests and the test
 * update server use to name and match plugin APKs. Two others check the device's network, both
 * reading the ConnectivityManager's active NetworkInfo.
 */
package com.baidu.wolf.sdk.greedyupdate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Utils {

    /**
     * Lowercase hex md5 of a file, or "" when it can't be read.
     */
    public static String md5sum(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 4 KB blocks and feeds only the first n bytes of each read, since the last
            // block is usually short.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff, not
                // ffffffff, and %02x pads 0x0a to 0a; the 16 digest bytes therefore always give 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Being connected is not enough here: a connected mobile network gives false.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which both callers read as
        // not connected.
        return cm.getActiveNetworkInfo();
    }
}
