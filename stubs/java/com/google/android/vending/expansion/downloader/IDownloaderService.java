// Stand-in for the Play Store expansion-file downloader library: the download service's remote controls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);
}
