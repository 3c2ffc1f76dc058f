/*
 * Asks the update service which configured plugins have newer versions and turns the reply into
 * UpdateInfo entries. On the shared executor, getUpdateInfo builds a JSON body with the app key,
 * SDK version, device and build details, filter fields and the current version code of each
 * configured plugin. It POSTs this and parses the reply. Only entries whose dexId matches a
 * configured plugin with a package name are kept. The callback runs on the main thread with the
 * list, which is empty when status is not 0, or with null when any exception was thrown.
 */
package com.baidu.wolf.sdk.greedyupdate;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.baidu.android.gporter.pm.GPTPackageInfo;
import com.baidu.android.gporter.pm.GPTPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUpdateInfoTask {

    private String updateUrl;
    private GreedyUpdateConfig config;

    private GetUpdateInfoCallback callback;

    private String userId;

    private Map<String, String> filterMap;

    public interface GetUpdateInfoCallback {
        public void onGetUpdateInfo(List<UpdateInfo> list);
    }

    GetUpdateInfoTask(String url, GreedyUpdateConfig config, String userId,
            GetUpdateInfoCallback callback) {
        this.updateUrl = url;
        this.config = GreedyUpdateConfig.copyFrom(config);
        this.callback = callback;
        this.userId = userId;
    }

    /**
     * Returns at once; the network request and parsing happen on an executor thread.
     */
    public void execute() {
        GreedyUpdateCenter.executor.execute(new Runnable() {
            public void run() {
                getUpdateInfo();
            }
        });
    }

    private void getUpdateInfo() {

        // A new client is used for each request and shut down in the finally block.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(updateUrl);
        httpPost.addHeader("Content-Type", "text/json; charset=utf-8");
        JSONObject postArgs = new JSONObject();
        final List<UpdateInfo> list = new ArrayList<UpdateInfo>();
        List<UpdateInfo> result = null;
        TelephonyManager phoneInfo = (TelephonyManager) config.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            postArgs.put("appKey", config.wolfKey);
            postArgs.put("sdkVersionCode", GreedyUpdateCenter.WOLF_SDK_VERSION);
            try {
                // A null TelephonyManager or a refused permission throws here and is caught, so
                // deviceId is simply left out of the body.
                if (phoneInfo.getDeviceId() != null) {
                    postArgs.put("deviceId", phoneInfo.getDeviceId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (userId != null) {
                postArgs.put("userId", userId);
            }
            if (android.os.Build.MODEL != null) {
                postArgs.put("deviceModel", android.os.Build.MODEL);
            }
            if (android.os.Build.BRAND != null) {
                postArgs.put("brand", android.os.Build.BRAND);
            }

            // Maps each plugin id, as a string, to a version code. The installed GPT package's
            // version wins over the configured one. Example: id 3 configured at 5 but installed at
            // 7 is sent as "3":7.
            JSONObject dexVersionInfo = new JSONObject();
            for (int i = 0; i < config.apks.size(); i++) {
                // SparseArray is walked by index: keyAt gives the id, and get looks the plugin up
                // by that id.
                int id = config.apks.keyAt(i);
                PluginInfo info = config.apks.get(id);
                String packageName = info.packageName;
                GPTPackageInfo gptInfo = GPTPackageManager.getInstance(
                        config.context).getPackageInfo(packageName);
                if (gptInfo == null) {
                    dexVersionInfo.put("" + id, info.versionCode);
                } else {
                    dexVersionInfo.put("" + id, gptInfo.versionCode);
                }

            }
            postArgs.put("dexVersionInfo", dexVersionInfo);

            JSONObject filterInfo = new JSONObject();
            filterInfo.put("device", android.os.Build.DEVICE);
            filterInfo.put("model", android.os.Build.MODEL);
            filterInfo.put("product", android.os.Build.PRODUCT);
            filterInfo.put("display", android.os.Build.DISPLAY);
            filterInfo.put("osCode", android.os.Build.VERSION.SDK_INT);
            filterInfo.put("osName", android.os.Build.VERSION.CODENAME);
            // Unlike the block above, this block checks for null first, and it still catches
            // permission failures so imei and imsi are just omitted.
            if (phoneInfo != null) {
                try {
                    if (phoneInfo.getDeviceId() != null) {
                        filterInfo.put("imei", phoneInfo.getDeviceId());
                    }
                    if (phoneInfo.getSubscriberId() != null) {
                        filterInfo.put("imsi", phoneInfo.getSubscriberId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (config.channel != null) {
                filterInfo.put("channel", config.channel);
            }
            // JSONObject.put replaces existing keys, so a filterMap entry named like a built-in
            // field, for example "model", overrides it.
            if (filterMap != null) {
                Iterator<Map.Entry<String, String>> iterator = filterMap
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    filterInfo.put(entry.getKey(), entry.getValue());
                }
            }
            postArgs.put("filterInfo", filterInfo);

            StringEntity input = new StringEntity(postArgs.toString(), "utf-8");
            httpPost.setEntity(input);

            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity entity = httpResponse.getEntity();

            InputStream inputStream = entity.getContent();

            ByteArrayOutputStream contentStream = new ByteArrayOutputStream();

            byte[] buff = new byte[2048];
            int len;
            // Reads until the stream returns -1; a zero-length read keeps the loop going.
            while ((len = inputStream.read(buff)) >= 0) {
                contentStream.write(buff, 0, len);
                contentStream.flush();
            }

            String receivedStr = new String(contentStream.toByteArray(),
                    "utf-8");
            // A reply that is not JSON or has no status throws JSONException, which ends with a
            // null result.
            JSONObject receivedObject = new JSONObject(receivedStr);
            // A non-zero status leaves the list empty but still reports it as a non-null result.
            if (receivedObject.getInt("status") == 0) {
                JSONArray updateDexInfoArray = receivedObject
                        .getJSONArray("dexUpdateInfos");
                if (updateDexInfoArray != null) {
                    int length = updateDexInfoArray.length();
                    for (int i = 0; i < length; ++i) {
                        UpdateInfo updateInfo = new UpdateInfo();
                        JSONObject updateDexInfo = updateDexInfoArray
                                .getJSONObject(i);
                        // A missing field in any entry throws and discards the whole reply,
                        // including entries already parsed.
                        updateInfo.url = updateDexInfo.getString("url");
                        updateInfo.md5 = updateDexInfo.getString("md5");
                        updateInfo.id = updateDexInfo.getInt("dexId");
                        updateInfo.versionCode = updateDexInfo
                                .getInt("dexVersionCode");
                        // Entries for ids that are not configured, or that have no package name,
                        // are dropped because install lookups need the package name.
                        PluginInfo pluginInfo = config.apks.get(updateInfo.id);
                        if (pluginInfo != null && pluginInfo.packageName != null) {
                            updateInfo.packageName = pluginInfo.packageName;
                        } else {
                            continue;
                        }
                        list.add(updateInfo);
                    }
                }
            }
            // Set only after the whole reply parsed, so every exception path leaves result null.
            result = list;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // a failed request posts null: nothing is pending and the center may ask again
        final List<UpdateInfo> posted = result;
        // list may hold only the entries parsed before an exception, while posted is null in that
        // case.
        Log.d("greedy module update", "onGetInfo" + list.size());
        // The callback is delivered on the main looper, where the center reads and writes its
        // state.
        GreedyUpdateCenter.handler.post(new Runnable() {
            public void run() {
                callback.onGetUpdateInfo(posted);
            }
        });
    }

}
