/*
 * Wraps the mediation SDK's rewarded video, interstitial and offerwall units for one host
 * activity, and keeps play-state flags that callers poll while an ad runs. The constructor only
 * stores the activity and application key; init must run before any show, because it sets the user
 * id, starts the SDK singleton, installs the three listeners by writing them straight onto the
 * singleton's listeners object, and starts the first interstitial load. Each show method sets
 * mAdIsFinished false and mAdIsPlaying true, then reads the singleton's configuration to pick a
 * placement, checks capping, logs an event and hands the placement name to the unit's manager. The
 * close and show-failure callbacks set the flags back, so adIsFinished and adIsPlaying report when
 * a show has ended. Readiness comes from the availability callback for rewarded video and from the
 * load callbacks for interstitials, and onPause and onResume pass lifecycle events on to the SDK's
 * managers and adapters.
 */
package com.solneren.android.thirdparty;

import android.os.Handler;
import android.text.TextUtils;

import com.ironsource.eventsmodule.EventData;
import com.ironsource.mediationsdk.AbstractAdapter;
import com.ironsource.mediationsdk.AdUnitManager;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceObject;
import com.ironsource.mediationsdk.OfferwallManager;
import com.ironsource.mediationsdk.events.InterstitialEventsManager;
import com.ironsource.mediationsdk.events.RewardedVideoEventsManager;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger.IronSourceTag;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.InterstitialPlacement;
import com.ironsource.mediationsdk.model.OfferwallPlacement;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.ironsource.mediationsdk.utils.CappingManager;
import com.ironsource.mediationsdk.utils.ErrorBuilder;
import com.ironsource.mediationsdk.utils.IronSourceUtils;
import com.solneren.android.core.PDMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PDIronSource
{
    private static final String TAG = "#PDIronSource";

    /**
     * Stored by init and sent twice: once through setUserId before the SDK starts, and again
     * through setDynamicUserId at the start of each rewarded video show.
     */
    private String mUserId;
    /**
     * Host activity: the context for SDK init and the debug integration check, the argument to
     * each adapter's pause and resume, and the object whose pause time is reset when a rewarded
     * video closes.
     */
    private PDMainActivity mActivity;
    /**
     * The inAppId given to the constructor, used only as the application key in the SDK init call.
     */
    private String mApplicationKey;
    private boolean initialized;

    /**
     * Starts true, is cleared in onRewardedVideoAdShowFailed and set again when a video becomes
     * available. showVideo requires it.
     */
    private boolean                                            mIsInitialised = true;
    /**
     * Starts true. A show method sets it false, and a close or show-failure callback sets it true
     * again; adIsFinished returns it.
     */
    private boolean mAdIsFinished = true;
    private boolean                                            mIsNoMoreOffers = false;
    /**
     * Readiness codes that isAdReady returns: PENDING until the first availability callback, YES
     * while a video is available, FAILED after an unavailable report or a show failure, or
     * whenever ads are disabled.
     */
    public final static int ADREADY_PENDING = 0;
    public final static int ADREADY_YES = 1;
    public final static int ADREADY_FAILED = -1;

    /**
     * Example: it stays PENDING after init, becomes YES when availability is reported true, and
     * becomes FAILED on a later false report or show failure, until availability is reported true
     * again.
     */
    private int mIsAdReady = ADREADY_PENDING;
    private boolean mOwIsInitialised = false;
    /**
     * True from the open callback until the close callback or a call to isNoMoreOffers.
     */
    private boolean mOwIsOpen = false;

    /**
     * Offerwall callbacks. Of these, only closing and show failure touch the play-state flags that
     * showOfferwall set.
     */
    OfferwallListener mOfferWallListener = new OfferwallListener()
    {
        @Override
        public void onOfferwallOpened()
        {
            mOwIsOpen = true;
        }
        
        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError)
        {
            // Clearing both flags here lets a caller that is polling adIsFinished stop waiting
            // even though the offerwall never opened.
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }
        
        @Override
        public boolean onOfferwallAdCredited(final int credits, final int totalCredits, final boolean totalCreditsFlag)
        {

            return false;
        }
        
        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError)
        {
        }
        
        @Override
        public void onOfferwallClosed()
        {
            // Closing ends the offerwall session: the open flag is cleared and the play state set
            // by showOfferwall is reset.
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
     * Rewarded video callbacks. Availability drives mIsAdReady and mIsInitialised, and closing or
     * a show failure ends the play state that showVideo set.
     */
    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener()
    {
        @Override
        public void onRewardedVideoAvailabilityChanged(final boolean available)
        {
            // A true report sets readiness to YES and also restores mIsInitialised after a show
            // failure, which makes showVideo usable again. A false report sets FAILED but leaves
            // mIsInitialised as it is.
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
        public void onRewardedVideoAdRewarded(final Placement placement)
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
			// Besides resetting the play flags, closing resets the host activity's pause time,
			// which no other callback here does.
			mAdIsFinished = true;
			mActivity.resetPauseTime();
			mAdIsPlaying = false;
        }
        
        @Override
        public void onRewardedVideoAdShowFailed(final IronSourceError error)
        {
			// Clearing this makes later showVideo calls do nothing until a video is available again,
			// because showVideo checks isInitialised.
			mIsInitialised = false;
			// With FAILED, isAdReady stops reporting YES until the next availability report of
			// true.
			mIsAdReady = ADREADY_FAILED;
			mAdIsFinished = true;
			mAdIsPlaying = false;
        }
        
        @Override
        public void onRewardedVideoAdClicked(final Placement placement)
        {
        }
    };
    
    /**
     * Stores the activity and key and sets the play flags to finished and not playing; no SDK work
     * happens until init.
     */
    public PDIronSource(final String inAppId, final PDMainActivity inActivity)
    {
		mAdIsFinished = true;
		mAdIsPlaying = false;
		
        mActivity = inActivity;
        mApplicationKey = inAppId;

        // Debug builds run the SDK's integration check against the host activity.
        if (PDMainActivity.DEBUG)
        {
            IntegrationHelper.validateIntegration(inActivity);
        }
        else if (PDMainActivity.DEBUG)
        {
        }
    }
    
    /**
     * The user id is set before the SDK init call. Then the rewarded video and offerwall listeners
     * are installed, each after an API log line naming the setter it stands for. The interstitial
     * listener is built and installed last, and the first interstitial load is started.
     */
    public void init(String userId)
    {
		initialized = true;
        mUserId = userId;
        IronSourceObject.getInstance().setUserId(userId);
        IronSourceObject.getInstance().init(mActivity, mApplicationKey);

        IronSourceObject ironSource = IronSourceObject.getInstance();
        if (mRewardedVideoListener == null)
        {
            ironSource.loggerManager.log(IronSourceTag.API, "setRewardedVideoListener(RVListener:null)", 1);
        }
        else
        {
            ironSource.loggerManager.log(IronSourceTag.API, "setRewardedVideoListener(RVListener)", 1);
        }
        // The listener is written straight to the singleton's field, so a later assignment there
        // replaces this one.
        ironSource.listeners.rewardedVideoListener = mRewardedVideoListener;

        ironSource = IronSourceObject.getInstance();
        if (mOfferWallListener == null)
        {
            ironSource.loggerManager.log(IronSourceTag.API, "setOfferwallListener(OWListener:null)", 1);
        }
        else
        {
            ironSource.loggerManager.log(IronSourceTag.API, "setOfferwallListener(OWListener)", 1);
        }
        // Same direct assignment for the offerwall listener.
        ironSource.listeners.offerwallListener = mOfferWallListener;
        
        // A load failure sets mInstitialFailed and schedules a retry, and a ready event clears it.
        // Closing clears mInterstialReady and makes the same loadInterstitial call used after init.
        final InterstitialListener interstitialListener = new InterstitialListener()
        {
            @Override
            public void onInterstitialAdShowSucceeded()
            {
            }

            @Override
            public void onInterstitialAdReady()
            {
				// A ready event clears any recorded failure, so the next showInterstitial takes
				// the show branch and not the reload branch.
				mInstitialFailed = false;
				mInterstialReady = true;
			}

            @Override
            public void onInterstitialAdShowFailed(final IronSourceError error)
			{
				mAdIsPlaying = false;
				mAdIsFinished = true;
            }

            @Override
            public void onInterstitialAdOpened()
            {

            }

            @Override
            public void onInterstitialAdLoadFailed(final IronSourceError error)
            {
				new StringBuilder("onInterstitialLoadFailed err:").append(error.toString());
				// The no-argument Handler binds to the Looper of the thread this callback arrives
				// on, so that thread must have one. If the retried load fails too, a new retry is
				// scheduled, so loads repeat every 20000 ms until one succeeds. The flag stays set
				// meanwhile, and a showInterstitial call in that window clears it and starts one
				// extra load at once.
				mInstitialFailed = true;			
				// retry loading the interstitial after 20 seconds
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run(){
						IronSource.loadInterstitial();
						
					}
				}, 20000);
				
            }

            @Override
            public void onInterstitialAdClosed()
            {
				mAdIsPlaying = false;
				mAdIsFinished = true;
				// Readiness is cleared before the reload, so showInterstitial will not show again
				// until the next ready callback sets it.
				mInterstialReady = false;
				IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdClicked()
            {
            }
        };
        ironSource = IronSourceObject.getInstance();
        ironSource.loggerManager.log(IronSourceTag.API, "setInterstitialListener(ISListener)", 1);
        ironSource.listeners.interstitialListener = interstitialListener;
        // The first interstitial load; its result comes back through the listener installed just
        // above.
        IronSource.loadInterstitial();

        // In debug builds a log listener that discards every message is attached to the publisher
        // logger.
        if (PDMainActivity.DEBUG)
        {
            final LogListener myLogListener = new LogListener()
            {
                @Override
                public void onLog(final IronSourceTag tag, final String message, final int logLevel)
                {
                }
            };
            
            ironSource = IronSourceObject.getInstance();
            ironSource.publisherLogger.logListener = myLogListener;
            ironSource.loggerManager.log(IronSourceTag.API, "setLogListener(LogListener:" + myLogListener.getClass().getSimpleName() + ")", 1);
        }
    }

    public void prepareAd()
    {
    }
    /**
     * Checked together with mInterstialReady in showInterstitial; it starts true.
     */
    private boolean mInterstialsValid = true;
    /**
     * True from the start of a show until a close or show-failure callback; adIsPlaying returns
     * it.
     */
    private boolean mAdIsPlaying = false;
    /**
     * Set by the ready callback and cleared by the close callback.
     */
    private boolean mInterstialReady = false;
	/**
	 * Set by a load failure. It is cleared by a ready callback, or cleared by showInterstitial
	 * when that call reloads instead of showing.
	 */
	private boolean mInstitialFailed = false;
    /**
     * When true, isAdReady reports FAILED whatever mIsAdReady holds.
     */
    private boolean disableAds = false;
    /**
     * Does nothing unless isInitialised is true and readiness is YES. Otherwise it sets the play
     * flags, then checks availability, takes the default placement's name, looks that name up
     * again with a fallback to the default, checks capping, logs a show event, and records the
     * placement on the rewarded video manager before asking it to show.
     */
    public void showVideo()
    {
        if (isInitialised() && mIsAdReady == ADREADY_YES)
        {
        	mAdIsFinished = false;
			mAdIsPlaying = true;
            // The stored user id is sent as the dynamic user id on every show, not only at init.
            IronSourceObject.getInstance().setDynamicUserId(mUserId);

            // show the rewarded video on the default placement
            IronSourceObject ironSource = IronSourceObject.getInstance();
            try
            {
                ironSource.loggerManager.log(IronSourceTag.API, "showRewardedVideo()", 1);
                // Show failures here go to onRewardedVideoAdShowFailed above. That sets mIsAdReady
                // to FAILED and mIsInitialised to false, and ends the ad.
                if (!ironSource.isRewardedVideoAvailable())
                {
                    ironSource.listeners.onRewardedVideoAdShowFailed(ErrorBuilder.buildInitFailedError("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                            "Rewarded Video"));
                    return;
                }
                // With no default placement configured, the method returns here without a failure
                // callback.
                Placement defaultPlacement = ironSource.configuration.units.rewardedVideo.defaultPlacement;
                if (defaultPlacement == null)
                {
                    return;
                }
                String placementName = defaultPlacement.placementName;
                String logMessage = "showRewardedVideo(" + placementName + ")";
                ironSource.loggerManager.log(IronSourceTag.API, logMessage, 1);
                try
                {
                    // Availability is checked again inside the inner try, whose catch logs the
                    // exception with the placement-specific message.
                    if (!ironSource.isRewardedVideoAvailable())
                    {
                        ironSource.listeners.onRewardedVideoAdShowFailed(ErrorBuilder.buildInitFailedError("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                                "Rewarded Video"));
                        return;
                    }
                    // Looking up by the default's own name can still return null; then the default
                    // placement object is used directly.
                    Placement placement = ironSource.configuration.units.rewardedVideo.getPlacement(placementName);
                    if (placement == null)
                    {
                        ironSource.loggerManager.log(IronSourceTag.API,
                                "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                                3);
                        placement = ironSource.configuration.units.rewardedVideo.defaultPlacement;
                        if (placement == null)
                        {
                            ironSource.loggerManager.log(IronSourceTag.API,
                                    "Default placement was not found, please make sure you are using the right placements.",
                                    3);
                            return;
                        }
                    }
                    // Capping status is read for this placement with the current SDK activity. A
                    // null or empty message means the placement is not capped; any other message
                    // is logged and reported as a capped show failure, and nothing is shown.
                    int cappingStatus = CappingManager.getCappingStatus(ironSource.activity, placement);
                    String cappingMessage = IronSourceObject.getCappingMessage(placement.placementName, cappingStatus);
                    if (!TextUtils.isEmpty(cappingMessage))
                    {
                        ironSource.loggerManager.log(IronSourceTag.API, cappingMessage, 1);
                        ironSource.listeners.onRewardedVideoAdShowFailed(ErrorBuilder.buildCappedError("Rewarded Video", cappingMessage));
                        return;
                    }
                    // The event carries the mediation data plus the placement name. If the put
                    // throws JSONException, the trace is printed and the event is still logged
                    // without the name.
                    JSONObject eventData = IronSourceUtils.getMediationAdditionalData();
                    try
                    {
                        eventData.put("placement", placement.placementName);
                    }
                    catch (JSONException jsonException)
                    {
                        jsonException.printStackTrace();
                    }
                    EventData event = new EventData(2, eventData);
                    RewardedVideoEventsManager.getInstance().log(event);
                    // The placement is stored on the manager before the show call is made with its
                    // name.
                    ironSource.rewardedVideoManager.currentPlacement = placement;
                    ironSource.rewardedVideoManager.showRewardedVideo(placement.placementName);
                }
                catch (Exception exception)
                {
                    // Any exception inside the placement steps is logged with the placement
                    // message and turned into an init-failed show failure.
                    ironSource.loggerManager.logException(IronSourceTag.API, logMessage, exception);
                    ironSource.listeners.onRewardedVideoAdShowFailed(ErrorBuilder.buildInitFailedError("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                            "Rewarded Video"));
                }
            }
            catch (Exception exception)
            {
                // Exceptions before a placement name is known are logged under the bare API name
                // and reported the same way.
                ironSource.loggerManager.logException(IronSourceTag.API, "showRewardedVideo()", exception);
                ironSource.listeners.onRewardedVideoAdShowFailed(ErrorBuilder.buildInitFailedError("showRewardedVideo can't be called before the Rewarded Video ad unit initialization completed successfully",
                        "Rewarded Video"));
            }
        }
    }

    /**
     * Example: with disableAds false and mIsAdReady at YES, this returns YES; with disableAds true
     * it returns FAILED even if a video is available.
     */
    public int isAdReady()
    {
		return disableAds ? ADREADY_FAILED : mIsAdReady;
    }

    /**
     * Unlike showVideo, there is no readiness precondition: the play flags are set first, on every
     * call. It checks availability and resolves the placement at the SDK level. Then, at the
     * offerwall manager level, it records the placement name, resolves the placement again from
     * the manager's own configuration, and shows through the manager's adapter.
     */
    public void showOfferwall()
    {
    	mAdIsFinished = false;
		mAdIsPlaying = true;

        // show the offerwall on the default placement
        IronSourceObject ironSource = IronSourceObject.getInstance();
        try
        {
            ironSource.loggerManager.log(IronSourceTag.API, "showOfferwall()", 1);
            if (!ironSource.isOfferwallAvailable())
            {
                ironSource.listeners.onOfferwallShowFailed(ErrorBuilder.buildInitFailedError("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                        "Offerwall"));
                return;
            }
            // If there is no default offerwall placement, the method returns without a failure
            // callback.
            OfferwallPlacement defaultPlacement = ironSource.configuration.units.offerwall.defaultPlacement;
            if (defaultPlacement == null)
            {
                return;
            }
            String placementName = defaultPlacement.placementName;
            String logMessage = "showOfferwall(" + placementName + ")";
            ironSource.loggerManager.log(IronSourceTag.API, logMessage, 1);
            try
            {
                if (!ironSource.isOfferwallAvailable())
                {
                    ironSource.listeners.onOfferwallShowFailed(ErrorBuilder.buildInitFailedError("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                            "Offerwall"));
                    return;
                }
                OfferwallPlacement placement = ironSource.configuration.units.offerwall.getPlacement(placementName);
                if (placement == null)
                {
                    ironSource.loggerManager.log(IronSourceTag.API,
                            "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                            3);
                    placement = ironSource.configuration.units.offerwall.defaultPlacement;
                    if (placement == null)
                    {
                        ironSource.loggerManager.log(IronSourceTag.API,
                                "Default placement was not found, please make sure you are using the right placements.",
                                3);
                        return;
                    }
                }
                OfferwallManager offerwallManager = ironSource.offerwallManager;
                String managerPlacementName = placement.placementName;
                String managerLogMessage = "OWManager:showOfferwall(" + managerPlacementName + ")";
                try
                {
                    // The name is recorded before the manager's lookup, so it holds the requested
                    // name even when the lookup falls back to the default placement.
                    offerwallManager.currentPlacementName = managerPlacementName;
                    OfferwallPlacement managerPlacement = offerwallManager.configuration.units.offerwall.getPlacement(managerPlacementName);
                    if (managerPlacement == null)
                    {
                        offerwallManager.logger.log(IronSourceTag.INTERNAL,
                                "Placement is not valid, please make sure you are using the right placements, using the default placement.",
                                3);
                        managerPlacement = offerwallManager.configuration.units.offerwall.defaultPlacement;
                        if (managerPlacement == null)
                        {
                            offerwallManager.logger.log(IronSourceTag.INTERNAL,
                                    "Default placement was not found, please make sure you are using the right placements.",
                                    3);
                            return;
                        }
                    }
                    offerwallManager.logger.log(IronSourceTag.INTERNAL, managerLogMessage, 1);
                    // If initialized is null or false, or adapter is null, nothing is shown and the
                    // show fails.
                    if (offerwallManager.initialized != null && offerwallManager.initialized.get() && offerwallManager.adapter != null)
                    {
                        // The adapter gets the placement id as a string, together with the
                        // manager's offerwall provider settings.
                        offerwallManager.adapter.showOfferwall(String.valueOf(managerPlacement.placementId), offerwallManager.providerSettings.offerwallSettings);
                    }
                    else
                    {
                        ironSource.listeners.onOfferwallShowFailed(ErrorBuilder.buildInitFailedError("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                                "Offerwall"));
                    }
                }
                catch (Exception exception)
                {
                    // At this level exceptions are only logged; no show failure is reported from
                    // this catch.
                    offerwallManager.logger.logException(IronSourceTag.INTERNAL, managerLogMessage, exception);
                }
            }
            catch (Exception exception)
            {
                // Exceptions in the SDK-level placement steps are logged and reported as an
                // init-failed show failure.
                ironSource.loggerManager.logException(IronSourceTag.API, logMessage, exception);
                ironSource.listeners.onOfferwallShowFailed(ErrorBuilder.buildInitFailedError("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                        "Offerwall"));
            }
        }
        catch (Exception exception)
        {
            // Exceptions before a placement name is known are reported the same way under the bare
            // API name.
            ironSource.loggerManager.logException(IronSourceTag.API, "showOfferwall()", exception);
            ironSource.listeners.onOfferwallShowFailed(ErrorBuilder.buildInitFailedError("showOfferwall can't be called before the Offerwall ad unit initialization completed successfully",
                    "Offerwall"));
        }
    }
    /**
     * Polled by the caller to learn when a show started here has ended.
     */
    public boolean adIsFinished()
    {
    	return mAdIsFinished;
    }
	public boolean adIsPlaying()
    {
    	return mAdIsPlaying;
    }
    /**
     * Reading this also clears mOwIsOpen.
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
     * Each adapter in the rewarded video, interstitial and offerwall lists receives the host
     * activity, in that order. Managers are not paused here. Any Throwable is caught and logged,
     * so the pause never throws out of this method.
     */
    public void onPause()
    {
        IronSourceObject ironSource = IronSourceObject.getInstance();
        try
        {
            ironSource.loggerManager.log(IronSourceTag.API, "onPause()", 1);
            for (AbstractAdapter adapter : ironSource.rewardedVideoAdapters)
            {
                adapter.onPause(mActivity);
            }
            for (AbstractAdapter adapter : ironSource.interstitialAdapters)
            {
                adapter.onPause(mActivity);
            }
            for (AbstractAdapter adapter : ironSource.offerwallAdapters)
            {
                adapter.onPause(mActivity);
            }
        }
        catch (Throwable throwable)
        {
            ironSource.loggerManager.logException(IronSourceTag.API, "onPause()", throwable);
        }
    }

    /**
     * The activity field is set first. Each nullable manager (rewarded video, interstitial,
     * offerwall) is resumed before the adapter list that follows it.
     */
    public void onResume()
    {
        IronSourceObject ironSource = IronSourceObject.getInstance();
        try
        {
            ironSource.activity = mActivity;
            ironSource.loggerManager.log(IronSourceTag.API, "onResume()", 1);
            if (ironSource.rewardedVideoManager != null)
            {
                ironSource.rewardedVideoManager.onResume(mActivity);
            }
            for (AbstractAdapter adapter : ironSource.rewardedVideoAdapters)
            {
                adapter.onResume(mActivity);
            }
            if (ironSource.interstitialManager != null)
            {
                ironSource.interstitialManager.onResume(mActivity);
            }
            for (AbstractAdapter adapter : ironSource.interstitialAdapters)
            {
                adapter.onResume(mActivity);
            }
            // The offerwall unit is resumed through a cast to AdUnitManager; if the cast fails,
            // the Throwable handler below logs it.
            if (ironSource.offerwallAdUnit != null)
            {
                ((AdUnitManager) ironSource.offerwallAdUnit).onResume(mActivity);
            }
            for (AbstractAdapter adapter : ironSource.offerwallAdapters)
            {
                adapter.onResume(mActivity);
            }
        }
        catch (Throwable throwable)
        {
            // Any Throwable from the SDK or its adapters is logged, and resume carries on without
            // rethrowing.
            ironSource.loggerManager.logException(IronSourceTag.API, "onResume()", throwable);
        }
    }

    /**
     * There are three outcomes. A recorded load failure is consumed, loadInterstitial is called
     * again, and the ad reports finished without showing. A ready interstitial is shown. Otherwise
     * the ad reports finished at once.
     */
    public void showInterstitial()
    {
		// The recorded failure is consumed here, so only the next call can reach the show branch,
		// and only after a ready callback.
		if (mInstitialFailed){
			mInstitialFailed = false;
			IronSource.loadInterstitial();
			mAdIsFinished = true;
		}
		else
		if (mInterstialsValid && mInterstialReady)
		{
			// Play flags are set before the SDK's own readiness check, so a failure callback from
			// that check resets them.
			mAdIsFinished = false;
			mAdIsPlaying = true;

			// show the interstitial on the default placement
			IronSourceObject ironSource = IronSourceObject.getInstance();
			try
			{
				ironSource.loggerManager.log(IronSourceTag.API, "showInterstitial()", 1);
				// The SDK's own readiness is checked as well as the local flag, because the local
				// flag changes only through the listener callbacks.
				if (!ironSource.isInterstitialReady())
				{
					ironSource.listeners.onInterstitialAdShowFailed(ErrorBuilder.buildInitFailedError("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
							"Interstitial"));
				}
				else
				{
					InterstitialPlacement defaultPlacement = ironSource.configuration.units.interstitial.defaultPlacement;
					// With no default placement configured, nothing is shown and no failure
					// callback runs.
					if (defaultPlacement != null)
					{
						String placementName = defaultPlacement.placementName;
						String logMessage = "showInterstitial(" + placementName + ")";
						ironSource.loggerManager.log(IronSourceTag.API, logMessage, 1);
						try
						{
							if (!ironSource.isInterstitialReady())
							{
								ironSource.listeners.onInterstitialAdShowFailed(ErrorBuilder.buildInitFailedError("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
										"Interstitial"));
							}
							else
							{
								InterstitialPlacement placement = ironSource.configuration.units.interstitial.getPlacement(placementName);
								if (placement == null)
								{
									ironSource.loggerManager.log(IronSourceTag.API,
											"Placement is not valid, please make sure you are using the right placements, using the default placement.",
											3);
									placement = ironSource.configuration.units.interstitial.defaultPlacement;
									if (placement == null)
									{
										ironSource.loggerManager.log(IronSourceTag.API,
												"Default placement was not found, please make sure you are using the right placements.",
												3);
										return;
									}
								}
								// Interstitial capping comes from getInterstitialCappingStatus,
								// not from the CappingManager that showVideo uses.
								int cappingStatus = ironSource.getInterstitialCappingStatus(placement.placementName);
								String cappingMessage = IronSourceObject.getCappingMessage(placement.placementName, cappingStatus);
								if (!TextUtils.isEmpty(cappingMessage))
								{
									ironSource.loggerManager.log(IronSourceTag.API, cappingMessage, 1);
									ironSource.listeners.onInterstitialAdShowFailed(ErrorBuilder.buildCappedError("Interstitial", cappingMessage));
								}
								else
								{
									JSONObject eventData = IronSourceUtils.getMediationAdditionalData();
									try
									{
										// The placement name is added to the mediation data; if
										// the put throws JSONException, the event is still logged
										// without it.
										eventData.put("placement", placement.placementName);
									}
									catch (JSONException jsonException)
									{
										jsonException.printStackTrace();
									}
									EventData event = new EventData(23, eventData);
									InterstitialEventsManager.getInstance().log(event);
									// The placement is stored on the interstitial manager before
									// its show call, matching the rewarded video path.
									ironSource.interstitialManager.currentPlacement = placement;
									ironSource.interstitialManager.showInterstitial(placement.placementName);
								}
							}
						}
						catch (Exception exception)
						{
							ironSource.loggerManager.logException(IronSourceTag.API, logMessage, exception);
							ironSource.listeners.onInterstitialAdShowFailed(ErrorBuilder.buildInitFailedError("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
									"Interstitial"));
						}
					}
				}
			}
			catch (Exception exception)
			{
				ironSource.loggerManager.logException(IronSourceTag.API, "showInterstitial()", exception);
				ironSource.listeners.onInterstitialAdShowFailed(ErrorBuilder.buildInitFailedError("showInterstitial can't be called before the Interstitial ad unit initialization completed successfully",
						"Interstitial"));
			}
		}
		else
		{
			// This branch is reached when no interstitial is ready and no load failure is
			// recorded. It reports finished at once and leaves mAdIsPlaying as it is.
			mAdIsFinished = true;
		}
	}
}
