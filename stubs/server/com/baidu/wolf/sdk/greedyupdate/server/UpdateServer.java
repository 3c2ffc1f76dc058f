/*
 * STAND-IN for the update server that GreedyUpdateCenter's URLs name, which can't be reached here
 * (stubs/hosts points its host names at 127.0.0.1). It serves one folder of plugin APKs, each
 * named <dexId>-<versionCode>.apk:
 *   POST /json/updateService/getDexUpdateInfo  the newest version of each plugin that is newer
 *                                              than the one in dexVersionInfo;
 *   GET /<file name>                           the APK, from byte N on with "Range: bytes=N-".
 * Each request is noted in requests: "METHOD path", its Range header if any, then its body.
 */
package com.baidu.wolf.sdk.greedyupdate.server;

import com.baidu.wolf.sdk.greedyupdate.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UpdateServer {

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final File apkDir;
    private HttpServer server;

    public UpdateServer(File apkDir) {
        this.apkDir = apkDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String range = exchange.getRequestHeaders().getFirst("Range");
                String body = new String(read(exchange.getRequestBody()), "utf-8");
                requests.add(exchange.getRequestMethod() + " " + path
                        + (range == null ? "" : " " + range) + " " + body);
                try {
                    if (path.equals("/json/updateService/getDexUpdateInfo")) {
                        byte[] answer = updateInfo(body, exchange).getBytes("utf-8");
                        send(exchange, 200, answer);
                    } else {
                        sendApk(exchange, new File(apkDir, path.substring(1)), range);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String updateInfo(String body, HttpExchange exchange) {
        try {
            JSONObject request = new JSONObject(body);
            if (!request.has("appKey")) {
                return "{\"status\":1}";
            }
            JSONObject versions = request.getJSONObject("dexVersionInfo");
            JSONArray infos = new JSONArray();
            Iterator<String> ids = versions.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                File newest = null;
                int newestVersion = versions.getInt(id);
                for (File file : apkDir.listFiles()) {
                    String[] parts = file.getName().split("[-.]");
                    if (parts.length == 3 && parts[0].equals(id) && parts[2].equals("apk")
                            && Integer.parseInt(parts[1]) > newestVersion) {
                        newest = file;
                        newestVersion = Integer.parseInt(parts[1]);
                    }
                }
                if (newest != null) {
                    JSONObject info = new JSONObject();
                    info.put("dexId", Integer.parseInt(id));
                    info.put("dexVersionCode", newestVersion);
                    info.put("md5", Utils.md5sum(newest.getAbsolutePath()));
                    info.put("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                            + "/" + newest.getName());
                    infos.put(info);
                }
            }
            return new JSONObject().put("status", 0).put("dexUpdateInfos", infos).toString();
        } catch (JSONException e) {
            return "{\"status\":1}";
        }
    }

    private void sendApk(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, null);
            return;
        }
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long start = range == null ? 0 : Long.parseLong(range.replaceAll("[^0-9]", ""));
            if (start >= in.length()) {
                send(exchange, 416, null);
                return;
            }
            byte[] body = new byte[(int) (in.length() - start)];
            in.seek(start);
            in.readFully(body);
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + (in.length() - 1) + "/" + in.length());
            }
            send(exchange, range == null ? 200 : 206, body);
        } finally {
            in.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
