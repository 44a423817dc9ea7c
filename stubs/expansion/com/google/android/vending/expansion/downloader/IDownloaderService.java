/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The app's handle on the downloader service.
 */
public interface IDownloaderService {
    /**
     * Tells the service the Messenger on which to report state and progress.
     */
    void onClientUpdated(Messenger clientMessenger);
}
