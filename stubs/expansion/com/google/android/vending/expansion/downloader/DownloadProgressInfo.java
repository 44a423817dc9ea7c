/*
 * Stand-in for Google Play's APK-expansion Downloader library, which no registry here serves.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Bytes downloaded so far of all the expansion files.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
