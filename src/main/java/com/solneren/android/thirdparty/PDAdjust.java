/*
 * Wraps the Adjust attribution SDK for the main activity. The constructor picks a Google or Amazon
 * app token from the native params and starts the SDK. Init derives a user pid, which LogOn
 * attaches to a login event, so LogOn sends nothing until Init has run. Purchase events, generic
 * events and deep link intents are forwarded to Adjust.
 */
package com.solneren.android.thirdparty;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;

import java.util.Locale;

public class PDAdjust {
    private final String TAG = "#PDAdjust";

    private PDMainActivity mActivity = null;
    private String mPid = null;

    public PDAdjust(PDMainActivity activity) {
        mActivity = activity;
        String strToken = "";

        if (mActivity.getNativeMethods().getIsGoogle()) {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUST_GOOGLE");
        } else {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUST_AMAZON");
        }

        AdjustConfig config = null;

        // Debug builds report to the sandbox environment with verbose SDK logging; other builds
        // report to production.
        if (PDMainActivity.DEBUG) {
            config = new AdjustConfig(activity, strToken, AdjustConfig.ENVIRONMENT_SANDBOX);
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            config = new AdjustConfig(activity, strToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        }

        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                // Returning true lets the SDK open the deferred deep link it received.
                return true;
            }
        });

        Adjust.onCreate(config);
    }

    public void Init(String singleUserId, String userId) {
        // A null id leaves the pid empty rather than null, so LogOn still sends a login event,
        // with an empty user_id.
        if (singleUserId == null) {
            mPid = "";
            return;
        }

        // The pid is the user id followed by a two-digit bucket taken from its last five digits modulo 32.
        String last5Digit = singleUserId.length() > 5 ? singleUserId.substring(singleUserId.length() - 5) : singleUserId;

        // If the tail is not numeric, parsing fails and val stays 0, giving the bucket "00".
        long val = 0;

        try {
            val = Long.parseLong(last5Digit);
        } catch (NumberFormatException e) {

        }

        // For example, "1234567" has tail "34567", and 34567 % 32 = 7, so the pid is "123456707".
        mPid = String.format(Locale.US, "%s%02d", singleUserId, val % 32);
    }

    public void LogOn() {
        // The pid is null only before Init is called, so login events are skipped until then.
        if (mPid == null) {
            return;
        }

        String strToken = "";

        if (mActivity.getNativeMethods().getIsGoogle()) {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUSTLOGIN_GOOGLE");
        } else {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUSTLOGIN_AMAZON");
        }

        AdjustEvent event = new AdjustEvent(strToken);
        event.addCallbackParameter("user_id", mPid);
        Adjust.trackEvent(event);
    }

    public void TrackEvent(String tokenStr) {
        AdjustEvent event = new AdjustEvent(tokenStr);
        Adjust.trackEvent(event);
    }




    /**
     * The store token depends on the platform, and the long price is widened to a double for the
     * revenue amount.
     */
    public void TrackPurchaseEvent(String productID,long price,String currency,String orderID){
        String strToken = "";

        if (mActivity.getNativeMethods().getIsGoogle()) {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUSTSTORE_GOOGLE");
        } else {
            strToken = mActivity.getNativeMethods().getPARAMString("PARAM_AND_ADJUSTSTORE_AMAZON");
        }

        AdjustEvent event = new AdjustEvent(strToken);
        event.setRevenue(price, currency);
        event.setOrderId(orderID);

        Adjust.trackEvent(event);
    }

    /**
     * Launch intents and later intents are both passed through, so Adjust sees links that open a
     * new or an already running activity.
     */
    public void onCreate(Intent intent) {
        Uri deeplink = intent.getData();
        Adjust.appWillOpenUrl(deeplink);
    }

    public void onNewIntent(Intent intent) {
        Uri deeplink = intent.getData();
        Adjust.appWillOpenUrl(deeplink);
    }

}
