/*
 * Fetches a JSON waterfall config over HTTPS and keeps a copy in the app cache, falling back to
 * that copy when the network is down, the request fails or it runs past its time limit.
 * makeWaterfallRequest runs makeSynchronousDownloadWaterfallRequest on a background thread and
 * passes the Result to notifyResult. That method submits a Task and waits up to five seconds for
 * it. Task sends the stored ETag and saves the response's ETag and optional app-open header in
 * shared preferences. It then either reuses the cached file on 304 or streams the body into a temp
 * file that is parsed and renamed over the cached one.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class WaterfallDownloader extends Downloader {

    /**
     * Overwritten from worker threads by Task and by the cache fallbacks, so the value given to
     * the constructor lasts only until the first parse.
     */
    Waterfall waterfall;
    /**
     * When true, Task copies the X-AppOpen-Enabled response header into preferences, or removes
     * the stored value when the header is absent.
     */
    private boolean saveAppOpen;

    private static String etagHeaderKey = "ETag";
    private static String etagPreferenceKey = "LastServerEtag";

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder, boolean _saveAppOpen) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        // The cached file is named filename plus this extension, e.g. "waterfall" becomes
        // "waterfall.json".
        extension = ".json";
        waterfall = _waterfall;
        saveAppOpen = _saveAppOpen;
    }

    public void makeWaterfallRequest(final DownloadCallback<Waterfall> callback) {
        // A fresh executor is made for each call; calling shutdown right after execute lets the
        // queued job finish and then lets the thread end.
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() -> {
            try {
                String path = context.getCacheDir().toString() + subFolder;
                Result<Waterfall> result = makeSynchronousDownloadWaterfallRequest(path, filename);
                notifyResult(result, callback, resultHandler);
            } catch (Exception e) {
                // Catches anything the synchronous method lets escape, so the callback still
                // receives a result.
                notifyResult(new Result.Error<>(e), callback, resultHandler);
            }
        });
        executor_download.shutdown();
    }

    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(String _path, String _filename) throws InterruptedException {
        try {
            // A plain TimeoutException is not a SocketTimeoutException, so with no network the
            // general catch below serves the cached copy or returns Error, never TimeOut.
            if (!isNetworkAvailable()) {
                throw new TimeoutException();
            }
            Log.d("URL", "url: " + url);
            File file = new File(_path, _filename + extension);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            ExecutorService uService = Executors.newSingleThreadScheduledExecutor();
            // Running the request as a Future lets the bounded get below cap the whole
            // connect-and-read time, apart from the connection's own timeouts.
            Future<Waterfall> future = uService.submit(new Task(url, context.getCacheDir().toString() + subFolder, context, _filename));

            try {
                System.out.println("Started..");
                Waterfall res = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");
                uService.shutdownNow();
                return new Result.Success<>(res);
            } catch (TimeoutException e) {
                future.cancel(true);
                System.out.println("Terminated!");
                uService.shutdownNow();
                throw new SocketTimeoutException();
            } finally {
                uService.shutdownNow();
            }
        } catch (SocketTimeoutException e) {
            File file = new File(_path, _filename + extension);
            if (file.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file);
                return new Result.Success<>(waterfall);
            }
            Log.d("timeout reached", e.toString());
            return new Result.TimeOut<>(e);
        } catch (Exception e) {
            Log.d("download fail", e.toString());

            File file = new File(_path, _filename + extension);
            if (file.exists()) {
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file);
                return new Result.Success<>(waterfall);
            }

            return new Result.Error<>(e);
        }
    }
    /**
     * Reads the file line by line, rejoins the lines with "\n" and parses the text with
     * WaterfallParser; if reading fails, the stack trace is printed and whatever was read so far,
     * possibly nothing, is parsed.
     */
    private Waterfall ContentToWaterfall(File _file) {

        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(_file.getPath()))) {

            String sCurrentLine;

            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine).append("\n");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        String content = contentBuilder.toString();

        WaterfallParser parser = new WaterfallParser(content);
        return parser.parseJson();
    }

    class Task implements Callable<Waterfall> {
        String _url = "";
        String _path = "";
        String _etagKey = "";
        Context _context;
        DeviceInformation _deviceInfos;

        public Task(String url, String path, Context _c, String etagKeySuffix) {
            _url = url;
            _path = path;
            _context = _c;
            _deviceInfos = new DeviceInformation(_c);

            // Each filename keeps its own ETag, e.g. the suffix "waterfall" gives the key
            // "LastServerEtag-waterfall".
            _etagKey = String.format("%s-%s", etagPreferenceKey, etagKeySuffix);
        }

        /**
         * Sets the stored index to 0 in the separate "WaterfallPreferences" file; commit writes
         * synchronously before the download goes on.
         */
        private void resetWaterfallIndex() {
            SharedPreferences sharedPreferences = context.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("waterfall_index_inter_shared_preferences", 0);
            editor.commit();
        }

        @Override
        public Waterfall call() throws Exception {

            URL refURL = new URL(_url);
            HttpsURLConnection conn;

            conn = (HttpsURLConnection) refURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeout);

            Map<String, String> customInfos = _deviceInfos.getHeaders();

            for (Map.Entry<String, String> entry : customInfos.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Adding eTag in request.
            String lastServerEtag;
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            lastServerEtag = sharedPref.getString(_etagKey, null);
            File fileToCheck = new File(_path, filename+extension);
            // The stored tag is sent only while the cached file it describes still exists;
            // otherwise the header is set to null.
            if ((lastServerEtag != null) && (fileToCheck.exists()))
            {
                conn.setRequestProperty(etagHeaderKey, lastServerEtag);
            }
            else
            {
                conn.setRequestProperty(etagHeaderKey, null);
            }

            long time = System.currentTimeMillis();

            Log.d("WaterfallDownloader", "call time before " + _url + " " + Long.toString(time) + " | Etag : " + (lastServerEtag != null ? lastServerEtag : "null"));
            conn.connect();

            long time2 = System.currentTimeMillis();
            int response = conn.getResponseCode();

            Log.d("call time after", "after " + _url + " " + Long.toString(time2 - time));

            // Saving response Etag in preferences
            String serverEtag = conn.getHeaderField(etagHeaderKey);
            String appOpenEnabled = conn.getHeaderField("X-AppOpen-Enabled");

            Log.d("WaterfallDownloader", String.format("HTTP Resp code = %d | %s = %s | %s : %s", response, "X-AppOpen-Enabled", appOpenEnabled, etagHeaderKey, serverEtag));
            SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();

            // The stored ETag mirrors the latest response that was read in full, so a response
            // without one clears it and the next request is sent without a tag.
            if (serverEtag != null)
                sharedPrefsEditor.putString(_etagKey, serverEtag);
            else
                sharedPrefsEditor.remove(_etagKey);

            if (saveAppOpen) {
                if (appOpenEnabled != null)
                    sharedPrefsEditor.putString("X-AppOpen-Enabled", appOpenEnabled);
                else
                    sharedPrefsEditor.remove("X-AppOpen-Enabled");
            }

            // The body is written to a temporary file first, so the cached copy is replaced only
            // after the full body has been read and parsed.
            File waterfallFile = new File(_context.getCacheDir() + subFolder, "waterfall.tmp");
            //check if response has not been modified
            if (response == 304) {
                sharedPrefsEditor.commit();
                File file = new File(_path, filename+extension);
                if (file.exists()) {
                    Log.d("WaterfallStatus", "Already in cache");
                    waterfall = ContentToWaterfall(file);
                    return waterfall;
                }
                else {
                    throw new SocketTimeoutException();
                }
            }

            FileOutputStream fos = new FileOutputStream(waterfallFile);
            InputStream is = conn.getInputStream();
            long timeStart = System.currentTimeMillis();
            conn.setReadTimeout(chunkTimeout);

            byte[] buffer = new byte[1024];
            int len;
            long timeStartChunk = System.currentTimeMillis();
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
                // At this point timeStart still holds the time of the previous chunk, so this
                // compares the time since the loop began with downloadTimeout; once past it, the
                // partial download is dropped in favour of the cached copy, or the task fails.
                if (timeStart - timeStartChunk > downloadTimeout) {
                    File file = new File(_path, filename+extension);
                    if (file.exists()) {
                        Log.d("WaterfallStatus", "Already in cache");
                        waterfall = ContentToWaterfall(file);
                        return waterfall;
                    }
                    else {
                        throw new SocketTimeoutException();
                    }
                }
                timeStart = System.currentTimeMillis();
            }
            fos.close();

            if (response == 200)
            {
                // The stored index is reset only when a 200 carries an ETag that differs from the
                // one that was stored, e.g. stored "a" and received "b"; if either tag is missing,
                // the index is kept.
                if ((serverEtag != null) && (lastServerEtag != null) && (!serverEtag.equals(lastServerEtag)))
                {
                    resetWaterfallIndex();
                }
            }

            // Parsing happens before commit, so if parsing throws, the new ETag is not saved and
            // the old cached file stays in place.
            waterfall = ContentToWaterfall(waterfallFile);
            sharedPrefsEditor.commit();
            // Moves the parsed temp file to the cached name that every cache fallback reads.
            waterfallFile.renameTo(new File(_path, filename+extension));
            is.close();
            conn.disconnect();
            return waterfall;
        }

    }
}
