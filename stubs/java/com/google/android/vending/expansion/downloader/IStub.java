// Stand-in for the Play Store expansion-file downloader library: the client's connection to the service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Connects to the download service. */
    void connect(Context c);

    /** Disconnects from the download service. */
    void disconnect(Context c);

    /** The messenger the service reports to. */
    Messenger getMessenger();
}
