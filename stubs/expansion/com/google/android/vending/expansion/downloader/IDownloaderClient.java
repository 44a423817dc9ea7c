/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 * Only the members the game calls.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the downloader reports to the app.
 */
public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_COMPLETED = 5;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
