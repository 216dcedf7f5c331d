package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Downloads an ad's video into the cache as appBundle + ".mp4".
 */
public class VideoDownloader extends Downloader {

    public VideoDownloader(Context _context, Handler _resultHandler, String _url, String _appBundle, String _subFolder) {
        super(_context, _resultHandler, _url, _appBundle, _subFolder);
        extension = ".mp4";
    }

    /**
     * Success with a video of any ad that is in the cache folder, Error when there is none.
     */
    public void TryToRetrieveFileInCache(final DownloadCallback<File> callback) {
        // Any .mp4 in the folder counts, not only this ad's. listFiles gives no set order, so with
        // several files the one chosen is arbitrary.
        File[] videos = getCacheFile().getParentFile().listFiles((dir, name) -> name.endsWith(extension));
        // listFiles returns null when the folder does not exist yet.
        if (videos != null && videos.length > 0)
            notifyResult(new Result.Success<>(videos[0]), callback, resultHandler);
        else
            notifyResult(new Result.Error<>(new FileNotFoundException("No video in cache")), callback, resultHandler);
    }
}
