package com.solneren.android.core;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Expansion-file download service that PDMainActivity and PDAlarmReceiver start when a download is required.
 */
public class PDGoogleDownloadService extends DownloaderService {
}
