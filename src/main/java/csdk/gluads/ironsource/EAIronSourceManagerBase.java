/*
 * Base for the ironSource/LevelPlay ad managers: it holds the app listener, a frequency controller
 * built for the subclass's ad type, and a LevelPlay impression listener that stays registered for
 * the manager's lifetime. LevelPlay impression callbacks whose ad format matches the subclass's
 * type flow through the inner impression listener into sendPlacementEvent. That method logs the
 * event and forwards a PlacementEvent to whichever listener is current. Subclasses override
 * adType() and the load/show methods, and they call setShowingPlacement before showing so that
 * impression events carry the right placement. destroy() undoes both global registrations and
 * silences the listener.
 */
package csdk.gluads.ironsource;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.ISAdQualityCustomMediationRevenue;
import com.ironsource.adqualitysdk.sdk.ISAdQualityMediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.max.EAPlacementListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAIronSourceManagerBase implements IAdvertising {
    private final LifecycleListener mLCListener;
    protected final Activity mActivity;
    /**
     * Never holds null, because setAdvertisingListener and destroy both substitute
     * NullAdvertisingListener, so callers of listener() need no null check.
     */
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    /**
     * A copy of the caller's placement map; a null map leaves it empty.
     */
    private final Map<String, String> mPlacementToAdUnitId;
    /**
     * destroy() sets this to null, so a second destroy() skips the LevelPlay removal.
     */
    private EAIronSourceImpressionListener mImpressionDataListener;
    protected final YLogger mLog = YLoggerFactory.getLogger(getClass());

    /**
     * Setup order matters: adType() is called here before any subclass field is initialised, so an
     * override must return a constant that reads no subclass state. The impression listener is
     * registered with LevelPlay globally and, like the lifecycle callbacks, stays registered until
     * destroy().
     */
    public EAIronSourceManagerBase(Callable<Activity> activityFactory, Map<String, String> placementMap, Map<String, Object> frequencyParams, boolean sendImpressionData) {
        mActivity = Common.call(activityFactory);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        mFrequencyController = new AtomicReference<>(new FrequencyController(
                adType(),
                mActivity.getApplicationContext(),
                frequencyParams
        ));
        mPlacementToAdUnitId = new ConcurrentHashMap<>();
        if (placementMap != null) {
            synchronized (mPlacementToAdUnitId) {
                mPlacementToAdUnitId.putAll(placementMap);
            }
        }

        // Map our ad type to the LevelPlay ad format reported in impression data
        String adUnitAccept = "";
        // adType() must be non-null here, because equals is called on it. Any type other than the
        // two listed leaves the filter as an empty string, so impressions are forwarded only if
        // LevelPlay reports an empty ad format.
        if (adType().equals("interstitial")) {
            adUnitAccept = "interstitial";
        } else if (adType().equals("rewardedInterstitial")) {
            adUnitAccept = "rewarded_video";
        }
        mImpressionDataListener = new EAIronSourceImpressionListener(sendImpressionData, adUnitAccept);
        LevelPlay.addImpressionDataListener(mImpressionDataListener);

        mLCListener = new LifecycleListener();
        mActivity.getApplication().registerActivityLifecycleCallbacks(mLCListener);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public FrequencyController frequencyController() {
        return mFrequencyController.get();
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency) {
        frequencyController().update(adsFrequency);
    }

    @Override
    public void internal_onNewSession() {
        frequencyController().onNewSession();
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Object> rewards) {

    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> params) {

    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {

    }

    @Override
    public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> crossPromotion, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> extra) {

    }

    @Override
    public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return false;
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener.set(listener != null ? listener : NullAdvertisingListener.INSTANCE);
    }

    @Override
    public Reward getReward(@NonNull String adType, @NonNull String placement) {
        return null;
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    public void destroy() {
        // The null listener is swapped in first, so any placement event raised during or after
        // teardown is dropped instead of reaching the app.
        mListener.set(NullAdvertisingListener.INSTANCE);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLCListener);

        if( mImpressionDataListener != null ) {
            LevelPlay.removeImpressionDataListener(mImpressionDataListener);
            mImpressionDataListener = null;
        }
    }

    @Override
    public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    @Override
    public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra) {

    }

    /**
     * An error is logged at error level with the throwable; any other status is logged at debug
     * level with the params. Both then go to the current listener.
     */
    public void sendPlacementEvent(String placement, String status, Throwable err, Map<String, Object> params) {
        if (err != null) {
            mLog.e(adType() + "." + status, "n", placement, "l", "ironSource", "error", err);
        } else {
            mLog.d(adType() + "." + status, "n", placement, "l", "ironSource", "extra", params);
        }
        // mediationNetwork is put first, so a params entry with the same key overrides it; a null
        // params map yields a map holding only mediationNetwork.
        Map<String, Object> jsonParams = Common.createMap();
        jsonParams.put("mediationNetwork", "ironSource");
        if (params != null) {
            jsonParams.putAll(params);
        }
        listener().onPlacementEvent(new PlacementEvent(adType(), placement, status, err, jsonParams));
    }

    /**
     * The base returns null; a subclass returns its type string, such as "rewardedInterstitial".
     * That string selects the impression filter and the AdQuality ad type, and prefixes the log
     * tags.
     */
    public String adType() {
        return null;
    }

    /**
     * Records the placement on the impression listener, so impressions that LevelPlay reports
     * later are attributed to it.
     */
    public void setShowingPlacement(String placement) {
        mImpressionDataListener.setShowingPlacement(placement);
    }

    public IAdvertisingListener listener() {
        return mListener.get();
    }

    /**
     * Registered with the Application in the constructor and unregistered in destroy(); every
     * callback here is empty.
     */
    public class LifecycleListener implements Application.ActivityLifecycleCallbacks {

        private LifecycleListener() {
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    /**
     * Receives every LevelPlay impression app-wide and keeps only those whose ad format equals
     * mAdUnitAccept. Each accepted impression produces a showStarted placement event. When
     * mSendImpressionData is set, it also produces a singularAdRevenueReport event and an
     * AdQuality revenue report.
     */
    public class EAIronSourceImpressionListener extends EAPlacementListener implements LevelPlayImpressionDataListener {
        final boolean mSendImpressionData;
        final String  mAdUnitAccept;
        final ISAdQualityAdType mAdType;

        public EAIronSourceImpressionListener(boolean sendImpressionData, String accept)
        {
            mSendImpressionData = sendImpressionData;
            mAdUnitAccept = accept;
            // A null-safe comparison: rewardedInterstitial maps to REWARDED_VIDEO, and every other
            // type, including null, maps to INTERSTITIAL.
            mAdType = TextUtils.equals(EAIronSourceManagerBase.this.adType(), "rewardedInterstitial") ?
                    ISAdQualityAdType.REWARDED_VIDEO : ISAdQualityAdType.INTERSTITIAL;
        }

        @Override
        public void onImpressionSuccess(LevelPlayImpressionData levelPlayImpressionData) {
            // The showStarted event is sent before the revenue report, so the app sees the
            // impression first.
            if (mAdUnitAccept != null && levelPlayImpressionData != null && levelPlayImpressionData.getAdFormat() != null && levelPlayImpressionData.getAdFormat().equals(mAdUnitAccept)) {
                sendImpressionInternal(levelPlayImpressionData);
                sendImpressionSingular(levelPlayImpressionData);
                sendImpressionToAdQuality(levelPlayImpressionData);
            }
        }

        private void sendImpressionInternal(LevelPlayImpressionData levelPlayImpressionData) {
            Map<String, Object> extra = Common.createMap();
            // With impression data disabled, the showStarted event still fires, but with an empty
            // extra map.
            if( mSendImpressionData ) {
                extra = JsonUtil.toMap(levelPlayImpressionData.getAllData());
                Double revenue = levelPlayImpressionData.getRevenue();
                if( revenue != null ) {
                    // A non-null revenue is renamed to publisher_revenue and the converted revenue
                    // key is dropped; a null revenue leaves whatever the conversion produced.
                    extra.put("publisher_revenue", revenue);
                    extra.remove("revenue");
                }

                if (!TextUtils.isEmpty(levelPlayImpressionData.getPlacement()))
                    extra.put("adUnit", levelPlayImpressionData.getPlacement());
            }

            mLog.d(EAIronSourceManagerBase.this.adType() + ".AD_IMPRESSION", "n", showingPlacement(), "l", "ironSource", "extra", extra);
            // Attributed to the placement last passed to setShowingPlacement, not to LevelPlay's
            // placement name, which goes into adUnit instead.
            EAIronSourceManagerBase.this.sendPlacementEvent(showingPlacement(), "showStarted", null, extra);
        }

        private void sendImpressionToAdQuality(LevelPlayImpressionData levelPlayImpressionData) {

            if( !mSendImpressionData ) {
                return;
            }

            // Reported as self-mediated revenue, using the ad type chosen in the constructor and
            // LevelPlay's own placement name.
            ISAdQualityCustomMediationRevenue aqRevenue = new ISAdQualityCustomMediationRevenue.Builder()
                                                            .setMediationNetwork(ISAdQualityMediationNetwork.SELF_MEDIATED)
                                                            .setAdType(mAdType)
                                                            .setPlacement(levelPlayImpressionData.getPlacement())
                                                            .setRevenue(levelPlayImpressionData.getRevenue()).build();
            IronSourceAdQuality.getInstance().sendCustomMediationRevenue(aqRevenue);
        }

        private void sendImpressionSingular(LevelPlayImpressionData levelPlayImpressionData) {

            if( !mSendImpressionData ) {
                return;
            }

            // Fields keyed for a Singular ad-revenue report. The currency is fixed to USD, and
            // withAdType carries the mediation ad unit id.
            Map<String, Object> extra = Common.createMap();
            extra.put("ad_platform",    "IronSource");
            extra.put("ad_currency",    "USD");
            extra.put("ad_revenue",     levelPlayImpressionData.getRevenue());

            extra.put("withAdUnitId", levelPlayImpressionData.getInstanceId());
            extra.put("withAdUnitName", levelPlayImpressionData.getInstanceName());
            extra.put("withImpressionId", levelPlayImpressionData.getAuctionId());
            extra.put("withNetworkName", levelPlayImpressionData.getAdNetwork());
            extra.put("withAdPlacementName", levelPlayImpressionData.getPlacement());
            extra.put("withAdType", levelPlayImpressionData.getMediationAdUnitId());

            EAIronSourceManagerBase.this.sendPlacementEvent(showingPlacement(), "singularAdRevenueReport", null, extra);
        }
    }

}
