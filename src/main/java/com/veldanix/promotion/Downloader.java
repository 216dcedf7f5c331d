package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file into the cache dir's subFolder as filename + extension, and hands the result
 * to the callback on resultHandler.
 */
public class Downloader {

    Context context;
    Handler resultHandler;
    String url;
    String filename;
    String subFolder;
    String extension = "";
    ExecutorService executor_download;

    // Timeouts in milliseconds: to connect, between two chunks, and for the whole download.
    int connectTimeout = 5000;
    int chunkTimeout = 5000;
    int downloadTimeout = 30000;

    public Downloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        context = _context;
        resultHandler = _resultHandler;
        url = _url;
        filename = _filename;
        subFolder = _subFolder;
    }

    /**
     * Success at once when the file is already in the cache; otherwise it is downloaded.
     */
    public void makeDownloadRequest(final DownloadCallback<File> callback) {
        // Each request gets its own single-thread executor. Calling shutdown right after execute
        // still runs the queued download, and lets the thread end after it.
        executor_download = Executors.newSingleThreadExecutor();
        executor_download.execute(() -> {
            File file = getCacheFile();
            // An existing file counts as complete without a check. Download only creates it by
            // renaming a finished .part file.
            notifyResult(file.exists() ? new Result.Success<>(file) : download(file), callback, resultHandler);
        });
        executor_download.shutdown();
    }

    File getCacheFile() {
        // subFolder is appended to the cache dir path as plain text, so it must start and end with
        // a separator, e.g. "/square/".
        return new File(context.getCacheDir() + subFolder, filename + extension);
    }

    /**
     * Downloads url into file. The body goes to a temporary file first, so a partial download never
     * stands as the file. TimeOut on a socket timeout or no network, Error otherwise.
     */
    Result<File> download(File file) {
        if (!isNetworkAvailable())
            return new Result.TimeOut<>(new SocketTimeoutException("No network"));

        File part = new File(file.getPath() + ".part");
        try {
            // Creates the subfolder on first use. mkdirs returns false when the folder already
            // exists, and that is ignored.
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setConnectTimeout(connectTimeout);
                conn.setReadTimeout(chunkTimeout);
                int response = conn.getResponseCode();
                // Any status other than 200 gives an Error result, not TimeOut.
                if (response != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + response + " for " + url);

                // The whole-download limit counts from the response, not from the connect. It is
                // checked only after each chunk is written, so a stalled read ends through
                // chunkTimeout instead.
                long start = System.currentTimeMillis();
                try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        if (System.currentTimeMillis() - start > downloadTimeout)
                            throw new SocketTimeoutException("Download of " + url + " took over " + downloadTimeout + "ms");
                    }
                }
            } finally {
                conn.disconnect();
            }
            // When the rename fails, the catch below removes the .part file.
            if (!part.renameTo(file))
                throw new IOException("Could not save " + file);
            return new Result.Success<>(file);
        } catch (SocketTimeoutException e) {
            part.delete();
            return new Result.TimeOut<>(e);
        } catch (Exception e) {
            part.delete();
            return new Result.Error<>(e);
        }
    }

    <T> void notifyResult(final Result<T> result, final DownloadCallback<T> callback, Handler handler) {
        // The callback always runs on the handler's thread, never on the download thread.
        handler.post(() -> callback.onComplete(result));
    }

    /**
     * Needs the ACCESS_NETWORK_STATE permission. Having no active network gives TimeOut in
     * download.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
