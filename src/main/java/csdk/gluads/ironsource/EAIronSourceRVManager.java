/*
 * Manages rewarded video on a single LevelPlayRewardedAd. load() and show() first check the
 * frequency caps and check that gems data has been set through internal_setGemsData or
 * setUserIdentifier; they then drive the ad and report progress as placement events. Placements
 * that ask to load are queued in loadingPlacements, and the inner RVListener fans the one load
 * result out to all of them. show() pushes gems and custom data as server metadata, sets the
 * dynamic user id, records the showing placement and shows the ad under a reward-resolved
 * placement name. RVListener then reports rewards, clicks and show completion, counting each
 * closed ad against the frequency cap.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.GemsDataUtil;
import csdk.gluads.Reward;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.PlacementInfo;
import csdk.gluads.util.RewardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceRVManager extends EAIronSourceManagerBase {
    private final String mSeparator;
    private final AtomicReference<String> mGemsData;
    private final AtomicReference<String> mEncodedUserID;
    private final Map<String, Object> mRewards;
    /**
     * Placements waiting on the current load. Because it is a set, repeated load() calls for one
     * placement before the callback produce a single loadFinished.
     */
    private final Set<String> loadingPlacements;
    private final LevelPlayRewardedAd rewardedAd;
    private final AtomicReference<RVListener> mListener;
    /**
     * The source label passed to RewardUtil: "SDK (client)" when a non-empty reward map was given
     * at construction, otherwise "DEFAULT". internal_updateRewardList does not change it.
     */
    private final AtomicReference<String> mRewardSource;
    private final boolean mIsLoadedIgnoreFrequencyCapping;

    public EAIronSourceRVManager(Callable<Activity> activityFactory, Map<String, String> placementMap, Map<String, Object> frequencyParams,
                                 String separator, Map<String, Object> rewards, boolean sendImpressionData,
                                 boolean isLoadedIgnoreFrequencyCapping, boolean ignoreGlobalFrequencyCapping,
                                 String adUnitId) {
        super(activityFactory, placementMap, frequencyParams, sendImpressionData);
        mGemsData = new AtomicReference<>();
        mEncodedUserID = new AtomicReference<>();
        mSeparator = separator;
        mRewards = new ConcurrentHashMap<>();
        this.loadingPlacements = Collections.synchronizedSet(new HashSet<String>());
        mRewardSource = new AtomicReference<>("DEFAULT");
        if (rewards != null) {
            synchronized (mRewards) {
                mRewards.putAll(rewards);
            }
            mRewardSource.set(rewards.isEmpty() ? "DEFAULT" : "SDK (client)");
        }
        // RVListener shares the manager's frequency controller, so the counts added when ads close
        // feed the same caps that load() and show() check.
        mListener = new AtomicReference<>(new RVListener(frequencyController()));

        rewardedAd = new LevelPlayRewardedAd(adUnitId);
        // destroy() clears this listener before running the base teardown.
        rewardedAd.setListener(mListener.get());

        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;

        // Global frequency capping is on unless the caller opts out.
        if (!ignoreGlobalFrequencyCapping) {
            frequencyController().enableGlobalFrequencyCapping();
        }
    }

    @Override
    public String adType() {
        return "rewardedInterstitial";
    }

    @Override
    public void destroy() {
        rewardedAd.setListener(null);
        super.destroy();
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewards) {
        // The list is cleared and refilled under one lock, so getReward never sees a half-replaced
        // list.
        synchronized (mRewards) {
            mRewards.clear();
            mRewards.putAll(rewards);
        }
    }

    private void sendReward(String name, int amount, String placement) {
        listener().onRewardReceived(new Reward(Common.uuid(), placement, "ironSource", adType(), name, amount));
    }

    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        // Only a Map entry for the placement becomes a Reward; a missing entry or one of another
        // type returns null.
        Object rewardConfig;
        synchronized (mRewards) {
            rewardConfig = mRewards.get(placement);
        }
        if (rewardConfig instanceof Map) return RewardUtil.toReward(placement, rewardConfig);

        return null;
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        mLog.d("REWARDED_INTERSTITIAL.SET.GEMSDATA", "v", gemsData, "l", "ironSource");
        // A null value is ignored and earlier values are kept. The gems data is stored
        // base64-encoded. If it is JSON with a non-empty playerId, that id goes to AdQuality and
        // the dynamic user id becomes base64 of {"playerId":id}. Otherwise AdQuality gets the raw
        // string and the stored user id is left unchanged.
        if (gemsData != null) {
            mGemsData.set(GemsDataUtil.base64Encode(gemsData));
            String playerId = tryGetPlayerId(gemsData);
            if (TextUtils.isEmpty(playerId)) {
                EAIronSource.setAdQualityUserID(gemsData);
            } else {
                EAIronSource.setAdQualityUserID(playerId);

                Map<String, Object> userInfo = Common.createMap();
                userInfo.put("playerId", playerId);
                String userInfoJson = JsonUtil.toJson(userInfo);
                mEncodedUserID.set(GemsDataUtil.base64Encode(userInfoJson));
            }
        }
    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // True only when LevelPlay has an ad ready, gems data has been set, and the placement is
        // uncapped (the cap check is skipped if capping is ignored for this check).
        return rewardedAd.isAdReady() && !TextUtils.isEmpty(mGemsData.get()) &&
                (mIsLoadedIgnoreFrequencyCapping || !isCapped(placement));
    }

    private boolean isCapped(@NonNull String placement) {
        // A placement is capped by either the local frequency controller or LevelPlay's own
        // placement capping.
        return frequencyController().isLimitReached(placement) || LevelPlayRewardedAd.isPlacementCapped(placement);
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> customExtra) {
        // auxillary processing
        if (placement.equals("IS_debugger")) {
            // The special placement IS_debugger opens the LevelPlay test suite and emits no
            // placement event.
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        if (frequencyController().isLimitReached(placement)) {
            IllegalArgumentException e = new IllegalArgumentException("FrequencyCap limit.");
            // When the controller reports that the count needs refreshing, the flag is written
            // into the caller's extra map, or into a new one, so the app sees it on the failed
            // loadStarted.
            if (frequencyController().isFreqCountRefreshRequired(placement)) {
                if (customExtra == null) {
                    customExtra = Common.createMap();
                }
                customExtra.put("frequencyRefreshRequired", Boolean.TRUE);
            }
            sendPlacementEvent(placement, "loadStarted", e, customExtra);
            return;
        }

        // Without gems data isLoaded can never be true, so the load is refused up front.
        if (TextUtils.isEmpty(mGemsData.get())) {
            IllegalArgumentException e = new IllegalArgumentException("GemsData is empty.");
            sendPlacementEvent(placement, "loadStarted", e, customExtra);
            return;
        }

        // If an ad is already ready, loadFinished is reported at once with no new request.
        // Otherwise the placement is queued before loadAd, so the RVListener callback finds it.
        if(!isLoaded(adType, placement, customExtra)) {
            loadingPlacements.add(placement);
            rewardedAd.loadAd();
            sendPlacementEvent(placement, "loadStarted", null, customExtra);
        } else {
            sendPlacementEvent(placement, "loadFinished", null, customExtra);
        }
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> customExtra) {
        if (placement.equals("IS_debugger")) {
            LevelPlay.launchTestSuite(mActivity.getApplicationContext());
            return;
        }

        // Unlike in load(), cap and not-ready failures here report showStarted with an error and
        // no extra map.
        if (frequencyController().isLimitReached(placement)) {
            IllegalArgumentException e = new IllegalArgumentException("FrequencyCap limit.");
            sendPlacementEvent(placement, "showStarted", e, null);
            return;
        }

        if (!isLoaded(adType(), placement, customExtra)) {
            IllegalStateException err = new IllegalStateException("Not ready");
            sendPlacementEvent(placement, "showStarted", err, null);
            return;
        }

        //START SetServerParams
        ArrayList<String> metaDataValue = new ArrayList<String>();
        // Server params are name=value strings: gemsData with the stored base64 gems data and,
        // when extra holds a non-empty customData, gameData with that value base64-encoded.
        String gemData = "gemsData";
        if (mGemsData!= null) {
            metaDataValue.add(gemData.concat("=").concat(mGemsData.get()));
        }
        if(customExtra != null)  {
            String customData = ConfigUtil.getString(customExtra, "customData");
            if (!TextUtils.isEmpty(customData)){
                String b64CustomData = GemsDataUtil.base64Encode(customData);
                String gameData = "gameData";
                metaDataValue.add(gameData.concat("=").concat(b64CustomData));
            }
        }

        LevelPlay.setMetaData("LevelPlay_Rewarded_Server_Params",metaDataValue);
//END

        String encodedUserID = mEncodedUserID.get();
        //START SetDynamicUserId
        if (encodedUserID != null) {
            // An id of 128 characters or more is not sent; only a debug line is logged.
            if (encodedUserID.length() < 128) {
                LevelPlay.setDynamicUserId(encodedUserID);
            } else {
                mLog.d("REWARDED_INTERSTITIAL.SHOW", "e", "Dynamic user ID exceeds max length.", "l", "ironSource");
            }
        }
//END

        sendPlacementEvent(placement, "showAttempt", null, customExtra);

        // Set before showAd, so the reward, click and close callbacks and the impression listener
        // attribute their events to this placement.
        setShowingPlacement(placement);

        // The ad is shown under the name RewardUtil picks from the reward list, custom extra and
        // separator, which may differ from the requested placement; placement events still use the
        // requested one.
        PlacementInfo info = RewardUtil.getPlacement(new PlacementInfo(mRewardSource.get(), placement), mRewards, customExtra, mSeparator);
        String rewardedPlacement = info.mName;
        mLog.d("REWARDED_INTERSTITIAL.SHOW",
                "v", rewardedPlacement,
                "source", info.mSource,
                "l", "ironSource");
        mLog.d("REWARDED_INTERSTITIAL.SHOW",
                "v", rewardedPlacement,
                "l", "ironSource");
        rewardedAd.showAd(mActivity, rewardedPlacement);
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {


        // An empty identifier is ignored. Unlike internal_setGemsData, both the gems data and the
        // dynamic user id here are base64 of the raw identifier; only the AdQuality id prefers an
        // embedded playerId.
        if(!TextUtils.isEmpty(userIdentifier)) {
            mGemsData.set(GemsDataUtil.base64Encode(userIdentifier));
            mEncodedUserID.set(GemsDataUtil.base64Encode(userIdentifier));
            String playerId = tryGetPlayerId(userIdentifier);
            String id =  TextUtils.isEmpty(playerId)? userIdentifier : playerId;
            EAIronSource.setAdQualityUserID(id);
        }
    }

    /**
     * Returns the non-empty playerId of a JSON object string. It returns "" for non-JSON input,
     * for a missing or empty playerId, or when any exception is thrown; the exception is logged.
     */
    private String tryGetPlayerId(String gemsData) {
        try {
            Map<String, Object> gemsDataMap = JsonUtil.parseJsonObject(gemsData);
            if(gemsDataMap != null) {
                String playerId = ConfigUtil.getString(gemsDataMap, "playerId", "");
                if(!TextUtils.isEmpty(playerId)) {
                    return playerId;
                }
            }

        } catch (Throwable e) {
            mLog.d("REWARDED_INTERSTITIAL.TRYGETPLAYERID", "e", e, "l", "ironSource");
        }

        return "";
    }

    @Override
    public void setShowingPlacement(String placement) {
        // Keeps both listeners in step: RVListener tags the reward and show callbacks, and the
        // base impression listener tags impression events.
        RVListener rvListener = mListener.get();
        if (rvListener != null) {
            rvListener.setShowingPlacement(placement);
        }

        super.setShowingPlacement(placement);
    }

    /**
     * The callback side of the manager. Load callbacks flush loadingPlacements, and display
     * callbacks report against the placement recorded by setShowingPlacement, clearing it once the
     * show ends.
     */
    public class RVListener extends EAPlacementListener implements LevelPlayRewardedAdListener {
        private final AtomicReference<FrequencyController> mFrequencyController;

        public RVListener(FrequencyController frequencyController) {
            mFrequencyController = new AtomicReference<>(frequencyController);
        }

        private FrequencyController frequencyController() {
            return mFrequencyController.get();
        }

        @Override
        public void onAdLoaded(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Ad loaded; notify every placement waiting for it.
            synchronized (loadingPlacements) {
                // Iterating a Collections.synchronizedSet needs a manual lock on the set itself,
                // which the enclosing block holds, so an add from load() cannot interleave with
                // this loop.
                for (String placement : loadingPlacements) {
                    EAIronSourceRVManager.this.sendPlacementEvent(placement, "loadFinished", null, null);
                }
                // Cleared so that the next load result goes only to placements queued after this
                // one.
                loadingPlacements.clear();
            }
        }

        @Override
        public void onAdLoadFailed(@NonNull LevelPlayAdError levelPlayLoadError) {
            // Load failed; notify every placement waiting for it.
            synchronized (loadingPlacements) {
                for (String placement : loadingPlacements) {
                    // Each waiting placement gets its own loadFinished event carrying LevelPlay's
                    // error text.
                    IllegalStateException err = new IllegalStateException("Failed to show ad: " + levelPlayLoadError.toString());
                    EAIronSourceRVManager.this.sendPlacementEvent(placement, "loadFinished", err, null);
                }
                loadingPlacements.clear();
            }
        }

        @Override
        public void onAdDisplayFailed(LevelPlayAdError levelPlayDisplayError, @NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Failed to show rewarded video ad.
            IllegalStateException err = new IllegalStateException("Failed to show ad: " + levelPlayDisplayError.toString());
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", err, null);
            // A failed display is not counted against the frequency cap; only the showing
            // placement is cleared.
            setShowingPlacement("");
        }

        @Override
        public void onAdRewarded(@NonNull LevelPlayReward levelPlayReward, @NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Forward the reward to the listener.
            mLog.d("REWARDED_INTERSTITIAL.REWARD", "n", showingPlacement(), "reward");
            // The name and amount come from LevelPlay's reward, not from the configured reward
            // list.
            EAIronSourceRVManager.this.sendReward(levelPlayReward.getName(), levelPlayReward.getAmount(), showingPlacement());

        }

        @Override
        public void onAdDisplayed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // do nothing
        }
        @Override
        public void onAdClicked(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Ad was clicked.
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "clicked", null, null);
        }

        @Override
        public void onAdClosed(@NonNull LevelPlayAdInfo levelPlayAdInfo) {
            // Count the shown ad for frequency capping.
            frequencyController().increaseCount(false, showingPlacement());
            // showFinished goes out after the count has risen, so a cap check made in response
            // already includes this ad; the placement is then cleared.
            EAIronSourceRVManager.this.sendPlacementEvent(showingPlacement(), "showFinished", null, null);
            setShowingPlacement("");
        }
    }
}
