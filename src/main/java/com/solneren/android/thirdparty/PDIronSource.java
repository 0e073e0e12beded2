package com.solneren.android.thirdparty;

import android.os.Handler;
import android.text.TextUtils;

import com.ironsource.b.a_2;
import com.ironsource.b.b.d_2;
import com.ironsource.b.b.g;
import com.ironsource.b.d.b_2;
import com.ironsource.b.d.c_2;
import com.ironsource.b.d.e;
import com.ironsource.b.e.j;
import com.ironsource.b.e.k;
import com.ironsource.b.f.h;
import com.ironsource.b.f.m;
import com.ironsource.b.f.q;
import com.ironsource.b.i;
import com.ironsource.b.n;
import com.solneren.android.core.PDMainActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the ad SDK for rewarded video, interstitials and offerwall. The game polls isAdReady,
 * adIsFinished and adIsPlaying. The show methods set these flags before calling into the SDK, and
 * the listener callbacks set them back.
 */
public class PDIronSource
{
    private static final String TAG = "#PDIronSource";

    private String mUserId;
    private PDMainActivity mActivity;
    private String mApplicationKey;
    private boolean initialized;

    /**
     * Starts true, is cleared in onRewardedVideoAdShowFailed and set again when a video becomes
     * available. showVideo requires it.
     */
    private boolean                                            mIsInitialised = true;
    private boolean mAdIsFinished = true;
    private boolean                                            mIsNoMoreOffers = false;
    /**
     * Values returned by isAdReady. PENDING holds until the first availability callback; after
     * that, each callback sets YES or FAILED.
     */
    public final static int ADREADY_PENDING = 0;
    public final static int ADREADY_YES = 1;
    public final static int ADREADY_FAILED = -1;

    private int mIsAdReady = ADREADY_PENDING;
    private boolean mOwIsInitialised = false;
    private boolean mOwIsOpen = false;

    /**
     * Offerwall callbacks. Of these, only closing and show failure touch the play-state flags that
     * showOfferwall set.
     */
    m mOfferWallListener = new m()
    {
        @Override
        public void onOfferwallOpened()
        {
            mOwIsOpen = true;
        }
        
        @Override
        public void onOfferwallShowFailed(b_2 ironSourceError)
        {
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }
        
        @Override
        public boolean onOfferwallAdCredited(final int credits, final int totalCredits, final boolean totalCreditsFlag)
        {

            return false;
        }
        
        @Override
        public void onGetOfferwallCreditsFailed(b_2 ironSourceError)
        {
        }
        
        @Override
        public void onOfferwallClosed()
        {
            mOwIsOpen = false;
            mAdIsFinished = true;
			mAdIsPlaying = false;
        }

        @Override
        public void onOfferwallAvailable(final boolean available)
        {
            
        }
    };
    
    /**
     * Rewarded video callbacks. Availability drives mIsAdReady, and closing and show failure
     * update the play and init state.
     */
    q mRewardedVideoListener = new q()
    {
        @Override
        public void onRewardedVideoAvailabilityChanged(final boolean available)
        {
            if (available)
            {
              mIsInitialised = true;
              mIsAdReady = ADREADY_YES;
            }
            else
            {
              mIsAdReady = ADREADY_FAILED;
            }
        }
        
        @Override
        public void onRewardedVideoAdStarted()
        {
        }

        @Override
        public void onRewardedVideoAdEnded()
        {
        }
        
        @Override
        public void onRewardedVideoAdRewarded(final k placement)
        {
            new StringBuilder("onRewardedVideoAdRewarded :").append(placement.toString());
        }
        
        @Override
        public void onRewardedVideoAdOpened()
        {
        }
        
        @Override
        public void onRewardedVideoAdClosed()
        {
			mAdIsFinished = true;
			// The pause-time reset happens only on rewarded close, not on interstitial or
			// offerwall close.
			mActivity.resetPauseTime();
			mAdIsPlaying = false;
        }
        
        @Override
        public void onRewardedVideoAdShowFailed(final b_2 error)
        {
			// Clearing this makes later showVideo calls do nothing until a video is available again,
			// because showVideo checks isInitialised.
			mIsInitialised = false;
			mIsAdReady = ADREADY_FAILED;
			mAdIsFinished = true;
			mAdIsPlaying = false;
        }
        
        @Override
        public void onRewardedVideoAdClicked(final k placement)
        {
        }
    };
    
    /**
     * Only stores the activity and key. The listeners are attached in init.
     */
    public PDIronSource(final String inAppId, final PDMainActivity inActivity)
    {
		mAdIsFinished = true;
		mAdIsPlaying = false;
		
        mActivity = inActivity;
        mApplicationKey = inAppId;

        if (PDMainActivity.DEBUG)
        {
            com.ironsource.b.c.b_2.a(inActivity);
        }
        else if (PDMainActivity.DEBUG)
        {
        }
    }
    
    /**
     * The user id call comes before the call that takes the activity and application key. The
     * listeners are then written straight into SDK fields, with each one logged under the setter
     * name it stands for.
     */
    public void init(String userId)
    {
		initialized = true;
        mUserId = userId;
        Map<String, String> userIdMap = new HashMap<String, String>();
        com.ironsource.b.k.a().d(userId);
        com.ironsource.b.k.a().a(mActivity, mApplicationKey);

        com.ironsource.b.k ironSource = com.ironsource.b.k.a();
        if (mRewardedVideoListener == null)
        {
            ironSource.h_3.a(c_2.a_2.API, "setRewardedVideoListener(RVListener:null)", 1);
        }
        else
        {
            ironSource.h_3.a(c_2.a_2.API, "setRewardedVideoListener(RVListener)", 1);
        }
        ironSource.i_3.a = mRewardedVideoListener;

        ironSource = com.ironsource.b.k.a();
        if (mOfferWallListener == null)
        {
            ironSource.h_3.a(c_2.a_2.API, "setOfferwallListener(OWListener:null)", 1);
        }
        else
        {
            ironSource.h_3.a(c_2.a_2.API, "setOfferwallListener(OWListener)", 1);
        }
        ironSource.i_3.c = mOfferWallListener;
        
        // A load failure sets mInstitialFailed and schedules a retry, and a ready event clears it.
        // Closing clears mInterstialReady and makes the same i.a() call used after init.
        final h interstitialListener = new h()
        {
            @Override
            public void onInterstitialAdShowSucceeded()
            {
            }

            @Override
            public void onInterstitialAdReady()
            {
				mInstitialFailed = false;
				mInterstialReady = true;
			}

            @Override
            public void onInterstitialAdShowFailed(final b_2 error)
			{
				mAdIsPlaying = false;
				mAdIsFinished = true;
            }

            @Override
            public void onInterstitialAdOpened()
            {

            }

            @Override
            public void onInterstitialAdLoadFailed(final b_2 error)
            {
				new StringBuilder("onInterstitialLoadFailed err:").append(error.toString());
				mInstitialFailed = true;			
				// retry loading the interstitial after 20 seconds
				Handler handler = new Handler();
				// The delay is 20000 ms, which is 20 seconds.
				handler.postDelayed(new Runnable() {
					@Override
					public void run(){
						i.a();
						
					}
				}, 20000);
				
            }

            @Override
            public void onInterstitialAdClosed()
            {
				mAdIsPlaying = false;
				mAdIsFinished = true;
				mInterstialReady = false;
				i.a();
            }

            @Override
            public void onInterstitialAdClicked()
            {
            }
        };
        ironSource = com.ironsource.b.k.a();
        ironSource.h_3.a(c_2.a_2.API, "setInterstitialListener(ISListener)", 1);
        ironSource.i_3.b = interstitialListener;
        // Made only after all three listeners are in place, so the callbacks for this call reach
        // them.
        i.a();

        // In debug builds only, a log listener is attached that ignores every message.
        if (PDMainActivity.DEBUG)
        {
            final e myLogListener = new e()
            {
                @Override
                public void onLog(final c_2.a_2 logLevel, final String message, final int timeStamp)
                {
                }
            };
            
            ironSource = com.ironsource.b.k.a();
            ironSource.j.c = myLogListener;
            ironSource.h_3.a(c_2.a_2.API, "setLogListener(LogListener:" + myLogListener.getClass().getSimpleName() + ")", 1);
        }
    }

    public void prepareAd()
    {
    }
    /**
     * mInterstialsValid and disableAds are never changed in this class, so mInterstialReady alone
     * gates showInterstitial, and isAdReady never returns FAILED because of disableAds.
     */
    private boolean mInterstialsValid = true;
    private boolean mAdIsPlaying = false;
    private boolean mInterstialReady = false;
	private boolean mInstitialFailed = false;
    private boolean disableAds = false;
    /**
     * Does nothing unless isInitialised() is true and the last availability report was YES. The
     * placement is resolved, capping is checked, and then the SDK is called.
     */
    public void showVideo()
    {
        if (isInitialised() && mIsAdReady == ADREADY_YES)
        {
        	mAdIsFinished = false;
			mAdIsPlaying = true;
            com.ironsource.b.k.a().c(mUserId);

            // show the rewarded video on the default placement
            com.ironsource.b.k ironSource = com.ironsource.b.k.a();
            try
            {
                ironSource.h_3.a(c_2.a_2.API, "showRewardedVideo()", 1);
                // Show failures here go to onRewardedVideoAdShowFailed above. That sets mIsAdReady
                // to FAILED and mIsInitialised to false, and ends the ad.
                if (!ironSource.h())
                {
                    ironSource.i_3.onRewardedVideoAdShowFailed(com.ironsource.b.h.b_2.a("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                            "Rewarded Video"));
                    return;
                }
                k defaultPlacement = ironSource.k_3.c.a.g;
                if (defaultPlacement == null)
                {
                    return;
                }
                String placementName = defaultPlacement.b;
                String logMessage = "showRewardedVideo(" + placementName + ")";
                ironSource.h_3.a(c_2.a_2.API, logMessage, 1);
                try
                {
                    if (!ironSource.h())
                    {
                        ironSource.i_3.onRewardedVideoAdShowFailed(com.ironsource.b.h.b_2.a("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                                "Rewarded Video"));
                        return;
                    }
                    // The lookup uses the default placement's own name, so a miss falls back to
                    // that same default.
                    k placement = ironSource.k_3.c.a.a(placementName);
                    if (placement == null)
                    {
                        ironSource.h_3.a(c_2.a_2.API,
                                "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                                3);
                        placement = ironSource.k_3.c.a.g;
                        if (placement == null)
                        {
                            ironSource.h_3.a(c_2.a_2.API,
                                    "Default placement was not found, please make sure you are using the right placements.",
                                    3);
                            return;
                        }
                    }
                    // An empty or null capping message means the show may go ahead; any text
                    // aborts the show as a failure.
                    int cappingStatus = com.ironsource.b.h.a_2.b(ironSource.l, placement);
                    String cappingMessage = com.ironsource.b.k.a(placement.b, cappingStatus);
                    if (!TextUtils.isEmpty(cappingMessage))
                    {
                        ironSource.h_3.a(c_2.a_2.API, cappingMessage, 1);
                        ironSource.i_3.onRewardedVideoAdShowFailed(com.ironsource.b.h.b_2.c("Rewarded Video", cappingMessage));
                        return;
                    }
                    JSONObject eventData = com.ironsource.b.h.e.f();
                    try
                    {
                        eventData.put("placement", placement.b);
                    }
                    catch (JSONException jsonException)
                    {
                        jsonException.printStackTrace();
                    }
                    com.ironsource.a.b_2 event = new com.ironsource.a.b_2(2, eventData);
                    g.d().a(event);
                    // The placement is stored on the manager before the show call that passes its
                    // name.
                    ironSource.d.u = placement;
                    ironSource.d.a(placement.b);
                }
                catch (Exception exception)
                {
                    ironSource.h_3.a(c_2.a_2.API, logMessage, exception);
                    ironSource.i_3.onRewardedVideoAdShowFailed(com.ironsource.b.h.b_2.a("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                            "Rewarded Video"));
                }
            }
            catch (Exception exception)
            {
                ironSource.h_3.a(c_2.a_2.API, "showRewardedVideo()", exception);
                ironSource.i_3.onRewardedVideoAdShowFailed(com.ironsource.b.h.b_2.a("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                        "Rewarded Video"));
            }
        }
    }

    /**
     * disableAds is never set in this class, so this returns mIsAdReady.
     */
    public int isAdReady()
    {
		return disableAds ? ADREADY_FAILED : mIsAdReady;
    }

    /**
     * Unlike showVideo, this has no readiness gate, and it sets the play flags on every call. The
     * placement is resolved twice: once at the API level, and once against the manager's own
     * config.
     */
    public void showOfferwall()
    {
    	mAdIsFinished = false;
		mAdIsPlaying = true;

        // show the offerwall on the default placement
        com.ironsource.b.k ironSource = com.ironsource.b.k.a();
        try
        {
            ironSource.h_3.a(c_2.a_2.API, "showOfferwall()", 1);
            if (!ironSource.j())
            {
                ironSource.i_3.onOfferwallShowFailed(com.ironsource.b.h.b_2.a("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                        "Offerwall"));
                return;
            }
            j defaultPlacement = ironSource.k_3.c.c.b;
            if (defaultPlacement == null)
            {
                return;
            }
            String placementName = defaultPlacement.b;
            String logMessage = "showOfferwall(" + placementName + ")";
            ironSource.h_3.a(c_2.a_2.API, logMessage, 1);
            try
            {
                if (!ironSource.j())
                {
                    ironSource.i_3.onOfferwallShowFailed(com.ironsource.b.h.b_2.a("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                            "Offerwall"));
                    return;
                }
                j placement = ironSource.k_3.c.c.a(placementName);
                if (placement == null)
                {
                    ironSource.h_3.a(c_2.a_2.API,
                            "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                            3);
                    placement = ironSource.k_3.c.c.b;
                    if (placement == null)
                    {
                        ironSource.h_3.a(c_2.a_2.API,
                                "Default placement was not found, please make sure you are using the right placements.",
                                3);
                        return;
                    }
                }
                n offerwallManager = ironSource.f;
                String managerPlacementName = placement.b;
                String managerLogMessage = "OWManager:showOfferwall(" + managerPlacementName + ")";
                try
                {
                    // The requested name is stored on the manager even when resolution below falls
                    // back to the default.
                    offerwallManager.g_3 = managerPlacementName;
                    j managerPlacement = offerwallManager.e_3.c.c.a(managerPlacementName);
                    if (managerPlacement == null)
                    {
                        offerwallManager.c.a(c_2.a_2.INTERNAL,
                                "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                                3);
                        managerPlacement = offerwallManager.e_3.c.c.b;
                        if (managerPlacement == null)
                        {
                            offerwallManager.c.a(c_2.a_2.INTERNAL,
                                    "Default placement was not found, please make sure you are using the right placements.",
                                    3);
                            return;
                        }
                    }
                    offerwallManager.c.a(c_2.a_2.INTERNAL, managerLogMessage, 1);
                    // If d is null or false, or a is null, nothing is shown and the show fails.
                    if (offerwallManager.d != null && offerwallManager.d.get() && offerwallManager.a != null)
                    {
                        offerwallManager.a.showOfferwall(String.valueOf(managerPlacement.a), offerwallManager.f.c);
                    }
                    else
                    {
                        ironSource.i_3.onOfferwallShowFailed(com.ironsource.b.h.b_2.a("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                                "Offerwall"));
                    }
                }
                catch (Exception exception)
                {
                    offerwallManager.c.a(c_2.a_2.INTERNAL, managerLogMessage, exception);
                }
            }
            catch (Exception exception)
            {
                ironSource.h_3.a(c_2.a_2.API, logMessage, exception);
                ironSource.i_3.onOfferwallShowFailed(com.ironsource.b.h.b_2.a("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                        "Offerwall"));
            }
        }
        catch (Exception exception)
        {
            ironSource.h_3.a(c_2.a_2.API, "showOfferwall()", exception);
            ironSource.i_3.onOfferwallShowFailed(com.ironsource.b.h.b_2.a("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                    "Offerwall"));
        }
    }
    public boolean adIsFinished()
    {
    	return mAdIsFinished;
    }
	public boolean adIsPlaying()
    {
    	return mAdIsPlaying;
    }
    /**
     * Reading this clears mOwIsOpen as a side effect. mIsNoMoreOffers is never set in this class,
     * so the result is false.
     */
    public boolean isNoMoreOffers()
    {
        mOwIsOpen = false;
        return mIsNoMoreOffers;
    }

    public boolean isInitialised()
    {
        return mIsInitialised;
    }

    /**
     * Any Throwable is caught and logged. An adapter that throws stops the remaining adapters from
     * pausing, but nothing propagates to the caller.
     */
    public void onPause()
    {
        com.ironsource.b.k ironSource = com.ironsource.b.k.a();
        try
        {
            ironSource.h_3.a(c_2.a_2.API, "onPause()", 1);
            for (com.ironsource.b.b_2 adapter : ironSource.a)
            {
                adapter.onPause(mActivity);
            }
            for (com.ironsource.b.b_2 adapter : ironSource.b)
            {
                adapter.onPause(mActivity);
            }
            for (com.ironsource.b.b_2 adapter : ironSource.c)
            {
                adapter.onPause(mActivity);
            }
        }
        catch (Throwable throwable)
        {
            ironSource.h_3.a(c_2.a_2.API, "onPause()", throwable);
        }
    }

    /**
     * The activity field is set first. Each nullable field of d, e_3 and g_3 is resumed before the
     * adapter list that follows it.
     */
    public void onResume()
    {
        com.ironsource.b.k ironSource = com.ironsource.b.k.a();
        try
        {
            ironSource.l = mActivity;
            ironSource.h_3.a(c_2.a_2.API, "onResume()", 1);
            if (ironSource.d != null)
            {
                ironSource.d.a(mActivity);
            }
            for (com.ironsource.b.b_2 adapter : ironSource.a)
            {
                adapter.onResume(mActivity);
            }
            if (ironSource.e_3 != null)
            {
                ironSource.e_3.a(mActivity);
            }
            for (com.ironsource.b.b_2 adapter : ironSource.b)
            {
                adapter.onResume(mActivity);
            }
            if (ironSource.g_3 != null)
            {
                ((a_2) ironSource.g_3).a(mActivity);
            }
            for (com.ironsource.b.b_2 adapter : ironSource.c)
            {
                adapter.onResume(mActivity);
            }
        }
        catch (Throwable throwable)
        {
            ironSource.h_3.a(c_2.a_2.API, "onResume()", throwable);
        }
    }

    /**
     * There are three outcomes. A recorded load failure is consumed, i.a() is called again, and
     * the ad reports finished without showing. A ready interstitial is shown. Otherwise the ad
     * reports finished at once.
     */
    public void showInterstitial()
    {
		if (mInstitialFailed){
			mInstitialFailed = false;
			i.a();
			mAdIsFinished = true;
		}
		else
		if (mInterstialsValid && mInterstialReady)
		{
			mAdIsFinished = false;
			mAdIsPlaying = true;

			// show the interstitial on the default placement
			com.ironsource.b.k ironSource = com.ironsource.b.k.a();
			try
			{
				ironSource.h_3.a(c_2.a_2.API, "showInterstitial()", 1);
				if (!ironSource.i())
				{
					ironSource.i_3.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.a("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
							"Interstitial"));
				}
				else
				{
					com.ironsource.b.e.h defaultPlacement = ironSource.k_3.c.b.g;
					if (defaultPlacement != null)
					{
						String placementName = defaultPlacement.b;
						String logMessage = "showInterstitial(" + placementName + ")";
						ironSource.h_3.a(c_2.a_2.API, logMessage, 1);
						try
						{
							if (!ironSource.i())
							{
								ironSource.i_3.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.a("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
										"Interstitial"));
							}
							else
							{
								com.ironsource.b.e.h placement = ironSource.k_3.c.b.a(placementName);
								if (placement == null)
								{
									ironSource.h_3.a(c_2.a_2.API,
											"Placement is not valid, please make sure you are using the right placements, using the default placement.",
											3);
									placement = ironSource.k_3.c.b.g;
									if (placement == null)
									{
										ironSource.h_3.a(c_2.a_2.API,
												"Default placement was not found, please make sure you are using the right placements.",
												3);
										return;
									}
								}
								// Interstitial capping comes from e(name), not from the helper
								// that showVideo uses.
								int cappingStatus = ironSource.e(placement.b);
								String cappingMessage = com.ironsource.b.k.a(placement.b, cappingStatus);
								if (!TextUtils.isEmpty(cappingMessage))
								{
									ironSource.h_3.a(c_2.a_2.API, cappingMessage, 1);
									ironSource.i_3.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.c("Interstitial", cappingMessage));
								}
								else
								{
									JSONObject eventData = com.ironsource.b.h.e.f();
									try
									{
										eventData.put("placement", placement.b);
									}
									catch (JSONException jsonException)
									{
										jsonException.printStackTrace();
									}
									com.ironsource.a.b_2 event = new com.ironsource.a.b_2(23, eventData);
									d_2.d().a(event);
									// The placement is stored on the manager before the show call
									// that passes its name.
									ironSource.e_3.w = placement;
									ironSource.e_3.b(placement.b);
								}
							}
						}
						catch (Exception exception)
						{
							ironSource.h_3.a(c_2.a_2.API, logMessage, exception);
							ironSource.i_3.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.a("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
									"Interstitial"));
						}
					}
				}
			}
			catch (Exception exception)
			{
				ironSource.h_3.a(c_2.a_2.API, "showInterstitial()", exception);
				ironSource.i_3.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.a("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
						"Interstitial"));
			}
		}
		else
		{
			mAdIsFinished = true;
		}
	}
}
