/*
 * Gathers device identifiers. The constructor reads ANDROID_ID, loads or creates a random UUID
 * kept in the app's private preferences, and starts a background thread that fills mAidfa. The
 * getters only return fields, so aIdfa() returns null until that thread sets ANDROID_ID, and
 * returns the Google advertising ID once that lookup succeeds.
 */
package com.solneren.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.UUID;

public class PDIdentity {
    /**
     * Volatile because the worker thread writes it while other threads may call aIdfa().
     */
    private volatile String mAidfa = null;
    private String mAidfv = null;
    private String mDeviceId = null;
    private Context mContext;
    private String mDeviceAndroidId = null;
    private final String TAG = "#PDIdentity";
    private String mPid = null;

    public PDIdentity(Context context)  {
        mContext = context;

        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPref = context.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

        // The empty default means no id has been stored yet, so the first construction creates one
        // and every later construction reuses it.
        mPid=sharedPref.getString("DEVICE_ID", "");
        if (mPid.equals(""))
        {
            mPid= UUID.randomUUID().toString();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("DEVICE_ID", mPid);
            // commit() writes synchronously, so the new id is on disk before the constructor
            // returns.
            editor.commit();
        }

        // getAdvertisingIdInfo blocks and cannot run on the main thread, so the lookup runs on its
        // own thread.
        Thread t = new Thread() {
            public void run() {
                // Set first so that when the lookup throws, ANDROID_ID remains as the value.
                mAidfa = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    // Try to get the google advertiser Id
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    if (adInfo != null) {
                        mAidfa = adInfo.getId();
                    }
                } catch (GooglePlayServicesRepairableException e) {
                    // There are problems with the user"s Google Play installation. It is recoverable by the user.
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play Services app not available
                } catch (Exception e) {
                }
            }
        };

        t.start();
    }

    public String aIdfa()
    {
        return mAidfa;
    }

    public String aIdfv()
    {
        return mAidfv;
    }

    public String deviceId()
    {
        return mDeviceId;
    }

    public String pId()
    {
        return mPid;
    }

    public void setPid(String _pID)
    {
        // Changes only the in-memory value. The stored preference keeps the old id, so the next
        // construction loads that one again.
        mPid = _pID;
    }

};
