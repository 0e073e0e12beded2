package com.solneren.android.thirdparty;

import android.app.Activity;

import com.nanigans.android.sdk.NanigansEventManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One shared tracker that hands events and their parameters to the Nanigans SDK.
 */
public class Nanigans
{
    private static Nanigans mInstance;

    public static Nanigans Instance()
    {
        if (mInstance == null)
        {
            mInstance = new Nanigans();
        }
        return mInstance;
    }

    /**
     * Gives the SDK the app id that events are attributed to.
     */
    public void Initialize(final String appId, final Activity activity)
    {
        NanigansEventManager.getInstance().fbAppId = appId;
    }

    /**
     * One key and value sent with an event.
     */
    public class NanigansEventParameter
    {
        final String mKey;
        final String mValue;

        public NanigansEventParameter(final String key, final String value)
        {
            mKey = key;
            mValue = value;
        }
    }

    public void trackNanigansEvent(final String eventGroup, final String eventName, final String eventDescription, final NanigansEventParameter... params)
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (NanigansEventParameter param : params)
        {
            values.put(param.mKey, param.mValue);
        }
        NanigansEventManager.getInstance().trackEvent(eventGroup, eventName, eventDescription, values);
    }
}
