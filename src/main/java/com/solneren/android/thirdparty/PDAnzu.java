/*
 * Bridges Anzu lifecycle and privacy calls from the activity to native code. The constructor hands
 * the activity to the Anzu SDK as both activity and context. Each later call is forwarded through
 * the activity's native methods only while mAnzuDisable is false.
 */
package com.solneren.android.thirdparty;

import com.anzu.sdk.Anzu;
import com.solneren.android.core.PDMainActivity;

public class PDAnzu {

    private final String TAG = "#PDAnzu";
    private final PDMainActivity mActivity;

    private boolean mAnzuDisable = false;


    public PDAnzu(PDMainActivity activity) {

        mActivity = activity;

        Anzu.SetActivity(activity);
        Anzu.SetContext(activity);
    }

    public void onDestroy() {

        if (!mAnzuDisable)
            mActivity.getNativeMethods().ANZUonDestroy();
    }

    public void onPause() {

        if (!mAnzuDisable)
            mActivity.getNativeMethods().ANZUonPause();
    }

    public void onResume() {

        if (!mAnzuDisable)
            mActivity.getNativeMethods().ANZUonResume();
    }

    /**
     * Booleans cross to native code as ints: true becomes 1 and false becomes 0.
     */
    public void setCCPA(boolean bCCPA) {

        // Trap each API call with the global anzu disable flag
        if (! mAnzuDisable)
            mActivity.getNativeMethods().ANZUdoNotSell( bCCPA ? 1 : 0);
    }

    public void setAdTracking(boolean bAdTracking) {

        // Trap each API call with the global anzu disable flag
        if (! mAnzuDisable)
            mActivity.getNativeMethods().ANZUsetAdTracking( bAdTracking ? 1 : 0);
    }
}
