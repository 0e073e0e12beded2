/*
 * Fetches files through Android's DownloadManager, copies each finished download to a
 * caller-chosen path, and reports success or failure to a DownloadListener. download first reuses
 * the newest DownloadManager entry for the same source URL. A finished entry is copied at once, a
 * queued or running one is waited for, and anything else triggers a fresh enqueue. Pending work
 * sits in mDownloadInfoMap, keyed by DownloadManager id, until DownloadReceiver takes it out on
 * the completion broadcast. init has to run before completions arrive, and destroy unregisters the
 * receiver.
 */
package csdk.glucentralservices.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.messaging.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Downloader {

    private final DownloadManager mDownloadManager;
    private BroadcastReceiver mReceiver;

    /**
     * ConcurrentHashMap lets download and the receiver add and remove entries without extra
     * locking.
     */
    private final Map<Long, DownloadInfo> mDownloadInfoMap;
    private final Context mContext;

    public interface DownloadListener {
        void onDownloadComplete(boolean success, DownloadInfo downloadInfo);
    }

    public Downloader(Context context) {
        mContext = context;

        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadInfoMap = new ConcurrentHashMap<>();
    }

    public void download(String sourcePath, String destinationPath, DownloadListener downloadListener) {
        // -1 when no existing download matches; the checks below are then skipped and a new
        // download starts.
        long downloadID = getDownloadID(Uri.parse(sourcePath));
        DownloadInfo downloadInfo = new DownloadInfo(downloadID, sourcePath, destinationPath, downloadListener);

        if (downloadID >= 0) {
            final int downloadStatus = downloadStatus(downloadID);

            if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                boolean copyResult = copyToDestination(downloadInfo);

                // The DownloadManager entry is removed whether or not the copy worked. If the copy
                // failed, control falls through and the file is downloaded again.
                deleteDownload(downloadID);

                if (copyResult) {
                    onDownloadComplete(true, downloadInfo);
                    return;
                }
            } else if (downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_RUNNING) {
                // we're waiting for a notification about that old download, so register for it.
                mDownloadInfoMap.put(downloadID, downloadInfo);
                return;
            }
        }

        // Reached for no match, a failed or paused old entry, or a failed copy. An enqueue failure
        // is reported to the listener right away with success false.
        if (!startDownload(downloadInfo)) {
            onDownloadComplete(false, downloadInfo);
        }
    }

    public void init() {
        // Without this registration no completion is delivered, and entries stay in
        // mDownloadInfoMap.
        mReceiver = new DownloadReceiver();

        final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mContext.registerReceiver(mReceiver, filter);
        } else {
            e.p(mContext, mReceiver, filter);
        }
    }

    public void destroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    /**
     * Looks up the finished download's local URI, opens it through the ContentResolver and writes
     * it to destinationPath. Returns false for a missing cursor or row, or for any exception while
     * opening or copying.
     */
    private boolean copyToDestination(DownloadInfo downloadInfo) {
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadInfo.downloadID);
        final Cursor cursor = mDownloadManager.query(query);

        if (cursor == null) {
            return false;
        }

        final Uri localURI;
        String localPath = null;

        try {
            if (!cursor.moveToFirst()) {
                return false;
            }

            localURI =
                    Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

            // The file-name column is optional: any error reading it just leaves localPath null.
            try {
                localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            } catch (Exception e) {
            }
        } finally {
            cursor.close();
        }

        InputStream input = null;
        final ContentResolver contentResolver = mContext.getContentResolver();

        try {
            // If the content URI is refused with SecurityException, the plain file path is tried
            // instead. With localPath null that constructor throws, and the catch below turns the
            // throw into false.
            try {
                input = contentResolver.openInputStream(localURI);

            } catch (SecurityException e) {
                // Fall back to the local file name if the content URI can't be opened.
                input = new FileInputStream(localPath);
            }

            // Missing parent directories are created first. A destination with no parent makes
            // getParentFile return null, and the resulting exception also yields false.
            new File(downloadInfo.destinationPath).getParentFile().mkdirs();
            NetworkUtils.copyIntoFile(input, new File(downloadInfo.destinationPath));

        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }

        return true;
    }

    /**
     * A null listener is allowed; the result is then dropped.
     */
    private static void onDownloadComplete(boolean success, DownloadInfo downloadInfo) throws SecurityException {
        if (downloadInfo.listener != null) {
            downloadInfo.listener.onDownloadComplete(success, downloadInfo);
        }
    }

    private boolean startDownload(DownloadInfo downloadInfo) {
        final Uri requestSourceURI = Uri.parse(downloadInfo.sourcePath);

        try {
            // Hidden from the system downloads list. DownloadManager.Request rejects non-HTTP(S)
            // URIs with IllegalArgumentException, which becomes a false return.
            final DownloadManager.Request request = new DownloadManager.Request(requestSourceURI).setVisibleInDownloadsUi(false);
            final long downloadID = mDownloadManager.enqueue(request);

            // Stored under the id returned by enqueue, not the -1 or old id that the caller's
            // DownloadInfo may carry.
            mDownloadInfoMap.put(downloadID, new DownloadInfo(downloadID, downloadInfo.sourcePath, downloadInfo.destinationPath, downloadInfo.listener));
        } catch (IllegalArgumentException e) {
            return false;
        }

        return true;
    }

    private void deleteDownload(long downloadID) {
        mDownloadManager.remove(downloadID);
    }

    /**
     * A missing cursor or row counts as STATUS_FAILED, so download starts over and the receiver
     * reports failure.
     */
    private int downloadStatus(long downloadID) {
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        final Cursor cursor = mDownloadManager.query(query);

        if (cursor == null) {
            return DownloadManager.STATUS_FAILED;
        }

        try {
            if (!cursor.moveToFirst()) {
                return DownloadManager.STATUS_FAILED;
            }

            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } finally {
            cursor.close();
        }
    }

    /**
     * Scans every row the unfiltered query returns and keeps the largest id whose URI string
     * equals the request exactly, or -1 if none does. Example: rows 3 and 7 both matching give 7,
     * and a trailing-slash difference counts as no match.
     */
    private long getDownloadID(Uri requestSourceURI) {
        final DownloadManager.Query query = new DownloadManager.Query();
        final Cursor cursor = mDownloadManager.query(query);

        if (cursor == null) {
            return -1;
        }

        try {
            if (!cursor.moveToFirst()) {
                return -1;
            }

            long resultDownloadID = -1;
            final String uriString = requestSourceURI.toString();

            // get the column indexes
            int uriColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            int idColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);

            do {
                // check if the request and download match
                if (TextUtils.equals(uriString, cursor.getString(uriColumnIndex))) {
                    // get the most recent
                    resultDownloadID = Math.max(cursor.getLong(idColumnIndex), resultDownloadID);
                }
            } while (cursor.moveToNext());

            return resultDownloadID;
        } finally {
            cursor.close();
        }
    }

    /**
     * Inner class so it can reach mDownloadInfoMap and the helpers. Removing the entry before
     * handling means each tracked id is reported once, and broadcasts for ids not in the map are
     * ignored.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                if (downloadID >= 0) {
                    DownloadInfo downloadInfo = mDownloadInfoMap.remove(downloadID);

                    if (downloadInfo != null) {
                        boolean success = false;

                        if (downloadStatus(downloadID) == DownloadManager.STATUS_SUCCESSFUL) {
                            success = copyToDestination(downloadInfo);

                            // Only a successful copy removes the DownloadManager entry. After a
                            // failure the entry stays, and a later download call for the same URL
                            // finds it again.
                            if (success) {
                                deleteDownload(downloadID);
                            }
                        }

                        onDownloadComplete(success, downloadInfo);
                    }
                }
            }
        }
    }
}
