package com.solneren.android.thirdparty;

import com.solneren.android.core.PDMainActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the string properties the game sets, so that it can read each one back by key.
 */
public class PDFirebase
{
    private final Map<String, String> mProperties = new HashMap<String, String>();

    public PDFirebase(final PDMainActivity inActivity)
    {
    }

    public void AddPropertyString(String key, String value)
    {
        mProperties.put(key, value);
    }

    /**
     * Returns "" for a key that was never set.
     */
    public String GetValueForKey(String key)
    {
        String value = mProperties.get(key);
        return value == null ? "" : value;
    }
}
