package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

/**
 * Downloads an image into the cache as filename + extension.
 */
public class PhotoDownloader extends Downloader {

    public PhotoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _extension, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        // Set after super. getCacheFile reads it only when the request runs, so ".png" gives
        // <filename>.png.
        extension = _extension;
    }
}
