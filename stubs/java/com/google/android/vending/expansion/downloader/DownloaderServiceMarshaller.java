// Stand-in for the Play Store expansion-file downloader library: messages from a client to the download service.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_CLIENT_UPDATED = 1;
    public static final int MSG_PAUSE = 2;
    public static final int MSG_CONTINUE = 3;
    public static final int MSG_SET_FLAGS = 4;

    /** Proxy for the service behind a Messenger. */
    public static class Proxy implements IDownloaderService {
        private final Messenger mService;

        public Proxy(Messenger service) {
            mService = service;
        }

        private void send(int what, int arg, Object obj) {
            try {
                mService.send(Message.obtain(null, what, arg, 0, obj));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override public void onClientUpdated(Messenger clientMessenger) { send(MSG_CLIENT_UPDATED, 0, clientMessenger); }
        @Override public void requestPauseDownload() { send(MSG_PAUSE, 0, null); }
        @Override public void requestContinueDownload() { send(MSG_CONTINUE, 0, null); }
        /**
         * Flags travel in arg1 and the client messenger in obj here, while the library's proxy
         * puts both into the message's Bundle.
         */
        @Override public void setDownloadFlags(int flags) { send(MSG_SET_FLAGS, flags, null); }
    }
}
