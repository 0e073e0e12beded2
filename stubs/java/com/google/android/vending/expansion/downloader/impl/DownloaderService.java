// Stand-in for the Play Store expansion-file downloader library: the download service. This build
// ships no expansion files, so no download is ever required.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    public static final int NO_DOWNLOAD_REQUIRED = 0;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return NO_DOWNLOAD_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return NO_DOWNLOAD_REQUIRED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
