/*
 * Downloads every plugin apk named in a list of update entries into app-private storage, checks
 * each against its md5 and hands the list back on the main thread. The constructor prepares a temp
 * directory and an output directory, both under filesDir/greedyupdate. execute() passes one
 * runnable to the shared executor, which handles the entries one after another. For each entry it
 * either reuses a matching apk already in the output directory, or downloads into the temp file
 * (resuming with a Range header), verifies the md5, copies the file to the output directory and
 * records its path in fileName. downloadApk leaves fileName untouched on any failure, and the
 * callback still gets the whole list afterwards.
 */
package com.baidu.wolf.sdk.greedyupdate;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPluginsTask {

    private static final String TAG = "DownloadPluginsTask";
    /**
     * Shared with the background runnable, which writes fileName into these same entries before
     * passing the list to the callback.
     */
    private List<UpdateInfo> updateList;

    private Context context;
    private File tempDir;
    private File outDir;
    private DownloadPluginsCallback callback;

    public interface DownloadPluginsCallback {
        public void onPluginsDownload(List<UpdateInfo> list);
    }

    DownloadPluginsTask(Context context, List<UpdateInfo> list,
            DownloadPluginsCallback callback) {
        this.context = context;
        this.updateList = list;
        this.callback = callback;
        // Both files are named after the expected md5, so an entry always maps to the same temp
        // name and the same output name.
        tempDir = new File(context.getFilesDir().getAbsolutePath()
                + File.separator + "greedyupdate", "tmp");
        outDir = new File(context.getFilesDir().getAbsolutePath()
                + File.separator + "greedyupdate", "apks");
        // The result of mkdirs is not checked here; downloadApk calls mkdirs again on the temp
        // file's parent before it creates that file.
        try {
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute() {
        // For a null or empty list the callback runs at once on the caller's thread with null, not
        // through the main-thread handler.
        if (updateList == null || updateList.size() <= 0) {
            this.callback.onPluginsDownload(null);
            return;
        } else {
            Log.d("greedy module update", "begin download");
            GreedyUpdateCenter.executor.execute(downloadRunnable);
        }
    }

    private Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            // Entries are processed in order on a single executor thread, so at most one download
            // from this task is in flight.
            for (int i = 0; i < updateList.size(); ++i) {
                UpdateInfo updateInfo = updateList.get(i);
                if (!isFileExist(updateInfo.packageName, updateInfo.md5)) {
                    downloadApk(updateInfo);
                } else {
                    // The valid apk is already in place, so only its path is recorded and nothing
                    // is copied.
                    updateInfo.fileName = new File(outDir, updateInfo.md5
                            + ".apk").getAbsolutePath();
                }
            }

            // Posted to the main looper whether or not each download succeeded; callers tell
            // success apart by a non-null fileName.
            GreedyUpdateCenter.handler.post(new Runnable() {
                public void run() {
                    callback.onPluginsDownload(updateList);
                    Log.d(TAG, "download success");
                }
            });
        }
    };

    private void downloadApk(UpdateInfo updateInfo) {
        // With an empty url nothing is fetched and fileName stays as it was.
        if (!TextUtils.isEmpty(updateInfo.url)) {
            HttpClient client = null;
            try {
                client = new DefaultHttpClient();
                HttpGet get = new HttpGet(updateInfo.url);
                File tempFile = apkFile(tempDir, updateInfo.md5);
                File outFile = apkFile(outDir, updateInfo.md5);
                // apkFile returns null when the md5 would resolve outside its directory, so such
                // an entry is skipped.
                if (tempFile == null || outFile == null) {
                    return;
                }
                if (tempFile.exists()) {
                    // resume a partial download from where the temp file ends
                    long range = tempFile.length();
                    // Example: a 1000-byte temp file from an earlier attempt sends "bytes=1000-",
                    // and a 206 reply carries only the remaining bytes.
                    get.addHeader("Range", "bytes=" + range + "-");
                } else {
                    // The parent is created again in case the constructor's mkdirs did not take
                    // effect.
                    tempFile.getParentFile().mkdirs();
                    tempFile.createNewFile();
                }
                HttpResponse httpResponse = client.execute(get);
                int status = httpResponse.getStatusLine().getStatusCode();
                // 416: the temp file already holds the whole apk, so only its md5 is checked
                if (HttpStatus.SC_OK == status || HttpStatus.SC_PARTIAL_CONTENT == status
                        || HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE == status) {
                    InputStream inputStream = httpResponse.getEntity()
                            .getContent();
                    FileOutputStream fos = null;
                    FileInputStream fis = null;
                    try {
                        // Opened in append mode so that a 206 body extends the bytes already on
                        // disk. If the combined file then fails the md5 check, it is deleted and
                        // the next attempt starts from zero.
                        fos = new FileOutputStream(tempFile, true);
                        byte[] buffer = new byte[4096];
                        int n = 0;
                        // For 416 the loop never reads the body, and the existing temp file goes
                        // straight to the md5 check.
                        while (HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE != status
                                && (n = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, n);
                        }
                        fos.flush();
                        String destMd5sum = Utils.md5sum(tempFile
                                .getAbsolutePath());
                        if (destMd5sum.equals(updateInfo.md5)) {
                            // The append stream is closed before the same variable is reused for
                            // the output file, so the finally block only closes the last stream.
                            fos.close();
                            // Opening without append truncates any older output file before the
                            // verified bytes are copied over.
                            fos = new FileOutputStream(outFile);
                            fis = new FileInputStream(tempFile);
                            while ((n = fis.read(buffer)) != -1) {
                                fos.write(buffer, 0, n);
                            }
                            fis.close();
                            fos.flush();
                            // The temp copy is removed only after the full copy, so an exception
                            // during the copy leaves the temp file for the md5 check on a later
                            // attempt.
                            tempFile.delete();
                            updateInfo.fileName = outFile.getAbsolutePath();
                        } else {
                            // A mismatched temp file is discarded so a later attempt does not
                            // resume from bad bytes.
                            tempFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            fis.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (client != null) {
                    // Each download uses its own client, and it is shut down even when an
                    // exception was thrown.
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Builds dir/<md5>.apk and returns it only if its canonical path stays inside dir. Example:
     * md5 "../x" under tmp resolves to greedyupdate/x.apk, fails the prefix test and yields null.
     * An IOException also yields null.
     */
    private File apkFile(File dir, String md5) {
        File file = new File(dir, md5 + ".apk");
        try {
            String base = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(base)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the output apk exists and its computed md5 equals the expected one; a stale
     * or corrupt file makes this false, so the file is downloaded again.
     */
    private boolean isFileExist(String packageName, String md5) {
        File file = apkFile(outDir, md5);
        if (file != null && file.exists()) {
            String destMd5sum = Utils.md5sum(file.getAbsolutePath());
            if (destMd5sum.equals(md5)) {
                return true;
            }
        }
        return false;
    }
}
