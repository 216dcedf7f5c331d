/*
 * Receives a download's Result, which Downloader posts on its result handler.
 */
package com.veldanix.promotion;

public interface DownloadCallback<T> {
    void onComplete(Result<T> result);
}
