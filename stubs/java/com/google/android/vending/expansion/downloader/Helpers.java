// Stand-in for the Play Store expansion-file downloader library: text for a download state.
package com.google.android.vending.expansion.downloader;

public class Helpers {
    /** String resource for a download state: 5 is completed, 6 to 19 paused or failed. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        if (state == 5) {
            return android.R.string.ok;
        }
        return state >= 6 && state <= 19 ? android.R.string.cancel : android.R.string.unknownName;
    }
}
