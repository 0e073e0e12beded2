// Stand-in for the Play Store expansion-file downloader library: download progress.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Overall total bytes. */
    public long mOverallTotal;
    /** Overall bytes downloaded so far. */
    public long mOverallProgress;

    public DownloadProgressInfo(long total, long progress) {
        mOverallTotal = total;
        mOverallProgress = progress;
    }
}
