// Stand-in for the Play Store expansion-file downloader library: download progress.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Overall total bytes. */
    public long a;
    /** Overall bytes downloaded so far. */
    public long b;

    public DownloadProgressInfo(long total, long progress) {
        a = total;
        b = progress;
    }
}
