package com.solneren.android.thirdparty;

import android.util.Log;

import com.solneren.android.core.PDMainActivity;
import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.LogListener;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import java.util.HashMap;
import java.util.Map;

public class PDSuperSonic {
    public static final int ADREADY_FAILED = (-1);
    public static final int ADREADY_PENDING = 0;
    public static final int ADREADY_YES = 1;
    private static final String TAG = "PDSuperSonic";
    private PDMainActivity mActivity;
    private Supersonic mAgent;
    private String mApplicationKey;
    private boolean mIsInitialised = false;
    /**
     * Starts true so that before any ad is shown, callers see nothing in progress.
     */
    private boolean mAdIsFinished = true;
    private boolean mIsNoMoreOffers = false;
    private int mIsAdReady = 0; //0 is pending, -1 error state, 1 is success
    private boolean mOwIsInitialised = false;
    private boolean mOwIsOpen = false;
    private boolean mAdIsPlaying = false;
    private String mUserId;

    public PDSuperSonic(String mApplicationKey, PDMainActivity mActivity) {
        this.mActivity = mActivity;
        this.mApplicationKey = mApplicationKey;
        try {

            // If the factory throws, mAgent stays null. onPause and onResume check for that before
            // calling into it.
            mAgent = SupersonicFactory.getInstance();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        if (PDMainActivity.DEBUG)
            IntegrationHelper.validateIntegration(mActivity);

        if (PDMainActivity.DEBUG) {
        }
    }

    public boolean adIsFinished() {
        return mAdIsFinished;
    }

    public boolean adIsPlaying() {
        return mAdIsPlaying;
    }

    public Supersonic agent() {
        return mAgent;
    }

    private boolean initialized;

    public void init(String mUserId) {
        if (initialized) {
        }
        initialized = true;

        Log.d("PDSuperSonic", "init userID=" + mUserId);
        this.mUserId = mUserId;

        Map<String, String> supersonicParams = new HashMap<String, String>();

        // Each listener is removed before it is set, so a repeated init leaves only this object's
        // listener registered.
        mAgent.removeRewardedVideoListener();
        mAgent.setRewardedVideoListener(mRewardedVideoListener);
        mAgent.initRewardedVideo(mActivity, this.mApplicationKey, this.mUserId);

        mAgent.removeOfferwallListener();
        mAgent.setOfferwallListener(mOfferWallListener);
        mAgent.initOfferwall(mActivity, this.mApplicationKey, this.mUserId);

        mAgent.removeInterstitialListener();
        mAgent.setInterstitialListener(mInterstitialListener);
        mAgent.initInterstitial(mActivity, this.mApplicationKey, this.mUserId);

        // The user id is sent as the "Pid" custom parameter for rewarded video and offerwall only,
        // not for interstitials.
        Map<String, String> extraData = new HashMap<String, String>();
        extraData.put("Pid", mUserId);
        SupersonicConfig.getConfigObj().setRewardedVideoCustomParams(extraData);
        SupersonicConfig.getConfigObj().setOfferwallCustomParams(extraData);

        if (PDMainActivity.DEBUG) {
            mAgent.setLogListener(new LogListener() {
                // implement a method that receives the logger event
                @Override
                public void onLog(SupersonicLogger.SupersonicTag tag, String message, int logLevel) {
                    if (message != null) {
                        Log.d(TAG, message);
                    }
                }
            });
        }

    }

    public int isAdReady() {
        // When ads are disabled this reports failed whatever state the SDK callbacks left behind.
        if (disableAds == true) {
            return ADREADY_FAILED;
        }
        return mIsAdReady;
    }

    public boolean isInitialised() {
        return mIsInitialised;
    }

    public boolean isNoMoreOffers() {
        // Reading this also marks the offerwall as closed, so callers get both in one step.
        mOwIsOpen = false;
        return mIsNoMoreOffers;
    }

    public void onPause() {
        if (mAgent != null)
            mAgent.onPause(mActivity);
    }

    public void onResume() {
        if (mAgent != null)
            mAgent.onResume(mActivity);
    }

    public void prepareAd() {

    }

    public void showOfferwall() {
        // Unlike showVideo there is no readiness check here. mAdIsFinished stays false until
        // onOfferwallClosed or onOfferwallShowFail fires.
        mAdIsFinished = false;
        mAdIsPlaying = true;
        mAgent.showOfferwall();

    }

    public void showVideo() {
        // This does nothing unless rewarded video init succeeded and the last availability
        // callback was true. The flags then stay as they were, so adIsFinished still reads true
        // after a previous close.
        if (isInitialised() && mIsAdReady == ADREADY_YES) {
            mAdIsFinished = false;
            mAdIsPlaying = true;
            mAgent.showRewardedVideo();
        }
    }

    OfferwallListener mOfferWallListener = new OfferwallListener() {
        @Override
        public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {
        }

        @Override
        /**
         * Called each time the user completes an offer
         * @param credits - credits number
         * @param totalCredits - the total number of credits
         * @param totalCreditsFlag - is totalCredits represents the total credits for  user or is it the credits of the user for the current session
         * @return boolean - true if you received the callback and next time when you enter the offerwall you want to start
         * from the same credits number (e.g. this callback will be next time called with the same credits number)
         * or false if next time when you enter the offerwall you want to start with 0 credits (e.g. the callback will be next time called with 0 credits)
         */
        public boolean onOfferwallAdCredited(int credits, int totalCredits,
                                             boolean totalCreditsFlag) {
            return false;
        }

        @Override
        public void onOfferwallInitFail(SupersonicError error) {
            mOwIsInitialised = false;
        }

        @Override
        //fires when the offerwall is closed by the user
        public void onOfferwallClosed() {
            mOwIsOpen = false;
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }

        @Override
        public void onOfferwallInitSuccess() {
            // Offerwall init state is kept apart from rewarded video init, which is what
            // isInitialised reports.
            mOwIsInitialised = true;
        }

        @Override
        public void onOfferwallOpened() {
            mOwIsOpen = true;
        }

        @Override
        public void onOfferwallShowFail(SupersonicError supersonicError) {
            mAdIsFinished = true;
            mAdIsPlaying = false;
        }
    };


    RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onVideoStart() {

        }

        @Override
        public void onVideoEnd() {

        }

        @Override
        public void onRewardedVideoInitSuccess() {
            mIsInitialised = true;
        }

        @Override
        public void onRewardedVideoInitFail(SupersonicError error) {
            mIsInitialised = false;
            mIsAdReady = ADREADY_FAILED;
            String errorStr = "Error code:" + error.getErrorCode() + ", message: " + error.getErrorMessage();
        }

        @Override
        public void onRewardedVideoShowFail(SupersonicError error) {
            // A show failure also clears the initialised flag. showVideo then stays blocked until
            // onRewardedVideoInitSuccess fires again.
            mIsInitialised = false;
            mIsAdReady = ADREADY_FAILED;
            mAdIsFinished = true;
            mAdIsPlaying = false;
            String errorStr = "Error code:" + error.getErrorCode() + ", message: " + error.getErrorMessage();
        }

        @Override
        public void onVideoAvailabilityChanged(boolean available) {
            // Losing availability maps to ADREADY_FAILED, not PENDING. PENDING is only seen before
            // the first availability or init callback.
            if (available) {
                mIsAdReady = ADREADY_YES;
            } else {
                mIsAdReady = ADREADY_FAILED;
            }

        }

        @Override
        public void onRewardedVideoAdClosed() {
            mAdIsFinished = true;
            // Only the rewarded video close resets the activity's pause time. Offerwall and
            // interstitial closes don't.
            mActivity.resetPauseTime();
            mAdIsPlaying = false;

        }

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            String logString = "onRewardedVideoAdRewarded " + placement;

            Log.d(TAG, logString);
        }

    };

    // Create InterstitialListener
    InterstitialListener mInterstitialListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad is ready to be shown after load function was called.
         */
        @Override
        public void onInterstitialReady() {
            // A successful load clears any earlier load failure, so showInterstitial takes the
            // show branch instead of retrying.
            mInstitialFailed = false;
            mInterstialReady = true;
            Log.d(TAG, "onInterstitialReady");
        }

        /**
         * invoked when there is no Interstitial Ad available after calling load function.
         *
         * @param error A SupersonicError object that represents the reason of load failure.
         */
        @Override
        public void onInterstitialLoadFailed(SupersonicError error) {
            Log.d(TAG, "onInterstitialLoadFailed err:" + error.toString());
            mInstitialFailed = true;
        }

        /**
         * Invoked when the Interstitial Ad Unit is opened
         */
        @Override
        public void onInterstitialOpen() {
            Log.d(TAG, "onInterstitialOpen");
        }

        /**
         * Invoked when the ad is closed and the user is about to return to the application.
         */
        @Override
        public void onInterstitialClose() {
            // Closing also clears the playing flag, so adIsPlaying and adIsFinished agree again
            // for the next show.
            mAdIsPlaying = false;
            mAdIsFinished = true;
            // The ready flag is cleared before the next load starts, so showInterstitial won't
            // show again until onInterstitialReady fires for the new ad.
            mInterstialReady = false;
            mAgent.loadInterstitial();
            Log.d(TAG, "onInterstitialClose");
        }

        /**
         * Invoked when the ad is shown but not displayed correctly on the device's screen
         *
         * @param error A SupersonicError object that represents the reason of show failure.
         */
        @Override
        public void onInterstitialShowFailed(SupersonicError error) {
            Log.d(TAG, "onInterstitialShowFailed");
            mAdIsPlaying = false;
            mAdIsFinished = true;
        }

        /**
         * Invoked when the interstitial video starts playing (for supported ad units).
         */
        @Override
        public void onInterstitialShowSuccess() {
            Log.d(TAG, "onInterstitialShowSuccess");
        }

        /**
         * Invoked when Interstitial Ad Unit is clicked
         */
        @Override
        public void onInterstitialClick() {
            Log.d(TAG, "onInterstitialClick");
        }

        @Override
        public void onInterstitialInitSuccess() {
            Log.d(TAG, "onInterstitialInitSuccess");
            // Loading can only start once init has succeeded. Later loads are started from
            // onInterstitialClose and from showInterstitial after a load failure.
            mAgent.loadInterstitial();
            mInterstialsValid = true;
        }

        @Override
        public void onInterstitialInitFailed(SupersonicError error) {
            mAdIsPlaying = false;
            mInterstialsValid = false;
            Log.d(TAG, "onInterstitialInitFailed err:" + error.toString());
        }

        /**
         * Call back function of the availability of an interstitial in Meadiation
         *
         * @param available true if there is an available interstitial to be shown, false otherwise.
         */
        public void onInterstitialAvailability(boolean available) {
            Log.d(TAG, "onInterstitialAvailability is " + available);
        }
    };
    private boolean mInterstialsValid = false;
    private boolean mInterstialReady = false;
    private boolean mInstitialFailed = false;
    /**
     * Only one branch shows an ad. After a load failure this call just retries the load and
     * reports finished, so the caller doesn't wait on an ad that won't appear. The interstitial is
     * shown only once init succeeded and a load reported ready.
     */
    public void showInterstitial() {
        if (mInstitialFailed) {
            mInstitialFailed = false;
            mAgent.loadInterstitial();
            mAdIsFinished = true;

        } else if (mInterstialsValid == true && mInterstialReady) {
            mAdIsFinished = false;
            mAdIsPlaying = true;
            mAgent.showInterstitial();
        } else {
            mAdIsFinished = true;
        }

    }

    private boolean disableAds = false;
}
