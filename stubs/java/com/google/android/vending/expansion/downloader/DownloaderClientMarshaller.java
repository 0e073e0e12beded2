// Stand-in for the Play Store expansion-file downloader library: the client stub that binds the download service.
package com.google.android.vending.expansion.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static class Stub implements IStub {
        public static final int MSG_STATE_CHANGED = 10;
        public static final int MSG_PROGRESS = 11;

        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private final Messenger mMessenger;
        private boolean mBound;

        private final ServiceConnection mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mClient.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        public Stub(IDownloaderClient client, Class<?> serviceClass) {
            mClient = client;
            mServiceClass = serviceClass;
            mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The state is read from arg1 and the progress from obj here, while the
                    // library's stub reads both from the message's Bundle and also handles a
                    // service-connected message.
                    if (msg.what == MSG_STATE_CHANGED) {
                        mClient.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_PROGRESS) {
                        mClient.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });
        }

        @Override
        public void connect(Context c) {
            mBound = c.bindService(new Intent(c, mServiceClass), mConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context c) {
            if (mBound) {
                c.unbindService(mConnection);
                mBound = false;
            }
        }

        @Override
        public Messenger getMessenger() {
            return mMessenger;
        }
    }
}
