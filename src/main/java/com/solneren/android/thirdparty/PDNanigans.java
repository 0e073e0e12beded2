/*
 * Sends tracking events to the Nanigans SDK through one shared Nanigans instance, and tags each
 * event with the advertising id from the activity's identity. The constructor must run first: it
 * sets the static instance that getEventParam uses, initializes it with the app id, and starts
 * tracking with pId parsed as an integer.
 */
package com.solneren.android.thirdparty;

import com.nanigans.android.sdk.NanigansEventManager;
import com.solneren.android.core.PDMainActivity;

public class PDNanigans implements PDPurchasingReceiver
{
    /**
     * Static so that the static getEventParam can build the inner-class parameters; each
     * constructor call overwrites it.
     */
    static Nanigans mNanigans;
    String mPId;

    private PDMainActivity mActivity;

    public PDNanigans(final PDMainActivity inActivity, String appId, String pId) {
        mActivity = inActivity;

        mNanigans = Nanigans.Instance();
        mNanigans.Initialize(appId, mActivity);
        if (PDMainActivity.DEBUG)
        {
           NanigansEventManager.getInstance().userId = "222";
        }
        // Integer.valueOf throws NumberFormatException when pId is not a decimal integer, so
        // construction fails.
        NanigansEventManager.getInstance().startTracking(mActivity, Integer.valueOf(pId));
    }

    static Nanigans.NanigansEventParameter getEventParam(final String key, final String value)
    {
        return mNanigans.new NanigansEventParameter(key, value);
    }

    public void track(final String eventGroup, final String eventName, final String eventDescription, final Nanigans.NanigansEventParameter... variableParams)
    {
        // The event is sent with the advertising id as its only parameter.
        Nanigans.NanigansEventParameter adId = getEventParam("advertising_id", mActivity.getIdentity().aIdfa());
        mNanigans.trackNanigansEvent(eventGroup, eventName, eventDescription, adId);
    }

    /**
     * Sends two events: the given description with the advertising id and price, then the same
     * group and name with description "main" and the advertising id only. A null price throws at
     * toString.
     */
    public void trackPurchase(final String eventGroup, final String eventName, final String eventDescription, final Float price)
    {
        Nanigans.NanigansEventParameter priceParam = getEventParam("price", price.toString());
        Nanigans.NanigansEventParameter adId = getEventParam("advertising_id", mActivity.getIdentity().aIdfa());

        mNanigans.trackNanigansEvent(eventGroup, eventName, eventDescription, adId, priceParam);
        mNanigans.trackNanigansEvent(eventGroup, eventName, "main", adId);
    }

    @Override
    public void notifyPurchase(final Float price, final String currencyStr, final String productId, final String orderId, final String userId)
    {
    }
}
