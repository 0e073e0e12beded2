/*
 * Routes ads calls to per-ad-type IAdvertising strategies keyed by advertisement type, and acts as
 * their listener, passing placement and reward events on to a GluAdsEventHandler and the app's
 * listener. setComponentHandlers must run before initialize or any call that iterates the
 * handlers, since the map starts null. initialize wires each strategy back to this object, runs
 * the init callback once privacy is ready, and maps application resume and pause to every
 * strategy. Each ad network reports a privacy stage string. internal_updatePrivacyStatus runs the
 * registered init and update handlers only when every network counts as ready, and throws
 * otherwise. destroy undoes initialize.
 */
package csdk.gluads.impl;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import csdk.gluads.Consts;
import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.eventbus.GluAdsEventHandler;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.GluActivityLifecycleCallbacks;
import csdk.gluads.util.IAction1;
import csdk.gluads.util.IAction2;
import csdk.gluads.util.broadcastmanager.IBroadcastManger;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

    /**
     * Callers use it as IAdvertising, while its strategies report back to it as
     * IAdvertisingListener.
     */
    public class AdvertisingImpl
        implements IAdvertising, IAdvertisingListener
    {
        private final IBroadcastManger mBroadcastManager;
        /**
         * Keyed by advertisement type such as "interstitial" or "banner"; null until
         * setComponentHandlers is called.
         */
        private Map<String, IAdvertising> handlers;
        /**
         * Never holds null: it starts as NullAdvertisingListener, and setAdvertisingListener(null)
         * maps back to it.
         */
        private final AtomicReference<IAdvertisingListener> listener;
        /**
         * Not final because internal_updatePrivacyStatus swaps in a fresh map after running the
         * current handlers.
         */
        private Map<String, IAction1<PrivacyStatus>> mInitHandlers;
        private final Map<String, IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
        /**
         * Network name to stage string; internal_updatePrivacyStatus scores these values to decide
         * readiness.
         */
        private final Map<String, String> mPrivacyStages;
        private Runnable mOnInit;


        private Context mContext;
        private Runnable mOnDestroy;
        private Integer userAge;
        private GluActivityLifecycleCallbacks mGluActivityLifecycleCallbacks;
        private GluAdsEventHandler mEventHandler;
        private AdsSubscriber mSubscriber;
        /**
         * Keeps the init callback to at most one run between destroy calls; both initialize and
         * handleOnInit check and set it.
         */
        private boolean hasInitRun;

        public AdvertisingImpl(IBroadcastManger broadcastManager, final Context context)
        {
            mContext = context;
            listener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
            mInitHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
            mPrivacyStatusUpdateHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
            mPrivacyStages = Collections.synchronizedMap(Common.<String, String>createMap());

            // set default privacy stages
            for(final String sdk : Consts.SDK_ARRAY_AD_NETWORKS)
            {
                // Every known network starts unready, so readiness needs each one to report a
                // stage through setAdvertisingPrivacyStage or updatePrivacyStage.
                mPrivacyStages.put(sdk, "uninitialzed");
            }
            mBroadcastManager = broadcastManager;

            // The subscriber later supplies isPrivacyReady to initialize and the serving network
            // name for showStarted events.
            mSubscriber = AdsSubscriber.subscribe(broadcastManager, this, mPrivacyStages.size());

            hasInitRun = false;
        }

        private boolean containsKey(@Nullable final Map<String, Object> custom, String key)
        {
            return custom != null && custom.containsKey(key);
        }

        /**
         * Drops the event extras, if any, so a new event with no extras is returned.
         *
         * @param event the event
         * @return event with no extras
         */
        private PlacementEvent dropPlacementEventExtraIfNotRequired(final PlacementEvent event)
        {
            // With no extras the same instance is returned and nothing is allocated.
            if (null == event.extra)
            {
                return event;
            }
            // Only extra is dropped; textureInfo and the other fields are kept.
            return new PlacementEvent(event.advertisementType, event.placement, event.status, event.error, null, event.textureInfo);
        }

        private boolean isPrivacyPolicyUpdate(@Nullable final Map<String, Object> custom)
        {
            // All four keys must be present; a map holding only some of them is forwarded to
            // strategies as ordinary properties.
            return containsKey(custom, "gdprApplies")
                            && containsKey(custom, "ccpaApplies")
                            && containsKey(custom, "underAgeUser")
                            && containsKey(custom, "teen");
        }

        private Map<String, Object> putIfUserAgeIsPresent(@Nullable Map<String, Object> extras)
        {
            // if userAge is null or negative just return what was passed in
            if (null == userAge || userAge < 0)
                return extras;

            // A new map is built so the caller's map is left unchanged; for example userAge 25
            // adds "keyword_age" = "m_age:25", and Locale.ENGLISH keeps the digits ASCII.
            Map<String, Object> updatedMap = Common.createMap();

            if (null != extras)
                updatedMap.putAll(extras);

            updatedMap.put("keyword_age", String.format(Locale.ENGLISH, "m_age:%d", userAge));

            return updatedMap;
        }

        // Converts Map<String, Object> to PrivacyStatus and call internal_updatePrivacyStatus
        private void updatePrivacyStatus(Map<String, Object> customProperties)
        {
            final boolean gdprApplies   = ConfigUtil.getBoolean(customProperties, "gdprApplies");
            // hasConsent, ccpaOptOut and userID are read here even though isPrivacyPolicyUpdate
            // does not require them.
            final boolean hasGdprConsent   = ConfigUtil.getBoolean(customProperties, "hasConsent");
            final boolean ccpaApplies   = ConfigUtil.getBoolean(customProperties, "ccpaApplies");
            final boolean hasOptOut     = ConfigUtil.getBoolean(customProperties, "ccpaOptOut");
            final boolean underAgeUser  = ConfigUtil.getBoolean(customProperties, "underAgeUser");
            final boolean teen          = ConfigUtil.getBoolean(customProperties, "teen");
            final String  userID        = ConfigUtil.getString(customProperties, "userID");
            final PrivacyStatus status  = new PrivacyStatus(gdprApplies, hasGdprConsent, ccpaApplies, hasOptOut, underAgeUser, teen, userID);

            // This can throw UnsupportedOperationException when some network is not ready; from
            // setCustomProperties that happens before any strategy receives the properties.
            internal_updatePrivacyStatus(status);
        }

        @Override
        public void destroy()
        {
            // Resetting the flag lets a later initialize run its init callback again.
            hasInitRun = false;
            mBroadcastManager.unsubscribe();
            // The listener is reset before the strategies are destroyed, so events they fire
            // during teardown reach NullAdvertisingListener.
            this.listener.set(NullAdvertisingListener.INSTANCE);
            for (final IAdvertising strategy : this.handlers.values())
                strategy.destroy();
            // If the first setComponentHandlers call stored the caller's map directly, this clears
            // that same map.
            this.handlers.clear();
            if(mOnDestroy != null) mOnDestroy.run();
            // The callbacks exist only after initialize, so destroy requires initialize to have
            // run first.
            mGluActivityLifecycleCallbacks.destroy();
            mGluActivityLifecycleCallbacks = null;
            mContext = null;
        }

        @Override
        public void discard(@NonNull final String advertisementType,
                            @NonNull final String namespace,
                            @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");

            // An unknown advertisement type is silently ignored.
            final IAdvertising strategy = handlers.get(advertisementType);
            if (strategy != null)
                strategy.discard(advertisementType, namespace, custom);
        }

        @NonNull
        public Map<String, IAdvertising> getComponentHandlers()
        {
            // Returns the live map, not a copy.
            return handlers;
        }

        @Override
        public Reward getReward(@NonNull final String advertisementType,
                                @NonNull final String namespace)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "placement can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            if (strategy != null)
                return strategy.getReward(advertisementType, namespace);
            // Null when no strategy is registered for the type.
            return null;
        }

        /**
         * Runs the stored init callback when initialize found privacy not yet ready; it does
         * nothing before initialize or after a run.
         */
        public void handleOnInit(){
            if(mOnInit != null && !hasInitRun) {
                mOnInit.run();
                hasInitRun = true;
            }
        }

        public void initialize(Runnable onInit, Runnable onDestroy, GluAdsEventHandler eventHandler)
        {
            mOnDestroy = onDestroy;
            mEventHandler = eventHandler;

            // rewire internal loop
            for (final IAdvertising strategy : handlers.values())
            {
                // Each strategy now reports to this object, so its events pass through
                // onPlacementEvent and onRewardReceived here.
                strategy.setAdvertisingListener(this);
            }


            mOnInit = onInit;
            // If privacy is not ready yet, onInit stays stored and runs later through
            // handleOnInit.
            if(mSubscriber != null && mSubscriber.isPrivacyReady() && !hasInitRun){
                mOnInit.run();
                hasInitRun = true;
            }

            // Only application resume and pause are acted on, and each fans out to every strategy;
            // other actions are ignored.
            mGluActivityLifecycleCallbacks = new GluActivityLifecycleCallbacks(mContext, new IAction2<String, Activity>() {
                    @Override
                    public void apply(String action, Activity data)
                    {
                        if("onApplicationResumed".equals(action)){
                            AdvertisingImpl.this.onResume();
                        }else
                        if("onApplicationPaused".equals(action)){
                            AdvertisingImpl.this.onPause();
                        }
                    }
            });
        }

        @Override
        public void internal_onNewSession()
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.internal_onNewSession();
        }

        @Override
        public void internal_setGemsData(@Nullable final String gemsSessionToken, @Nullable final Map<String, Object> cachedEndpoints)
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.internal_setGemsData(gemsSessionToken, cachedEndpoints);
        }

        @Override
        public void internal_updateAdsFrequency(@NonNull Map<String, Object> adsFrequency)
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.internal_updateAdsFrequency(adsFrequency);
        }

        @Override
        public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> crossPromotion, @Nullable Map<String, Object> extra) {
            // Cross-promotion data reaches only the interstitial and rewarded-interstitial
            // strategies; other types are ignored.
            if(TextUtils.equals(adType, "rewardedInterstitial") || TextUtils.equals(adType, "interstitial")) {
                final IAdvertising strategy = handlers.get(adType);
                if (strategy != null)
                    strategy.internal_updateCrossPromotion(adType, crossPromotion, extra);
            }
        }

        @Override
        public void internal_updatePrivacyStatus(PrivacyStatus status)
        {
            // only run the handlers once every network has reported its privacy status
            int readyCount = 0;
            String uninitialzedlist = "";
            int totalCount = mPrivacyStages.size() * 3;
            for (Map.Entry<String, String> entry : mPrivacyStages.entrySet()) {
                switch(entry.getValue()){
                    case "disabled":
                        totalCount -= 3;
                        break;
                    case "added":
                        readyCount = readyCount + 3;
                        break;
                    case "started":
                        readyCount = readyCount + 2;
                        uninitialzedlist = uninitialzedlist + entry.getKey() + " started ";
                        break;
                    case "uninitialzed":
                        uninitialzedlist = uninitialzedlist + entry.getKey() + " uninitialzed ";
                        break;
                    case "unsupported":
                        totalCount -= 3;
                        break;
                }
            }

            if(readyCount == totalCount){
                if (mInitHandlers != null) {
                    // The field is swapped for an empty map before iterating, so init handlers fire
                    // only once, even if a handler calls back in here, and later ones can register.
                    Map<String, IAction1<PrivacyStatus>> map = mInitHandlers;
                    mInitHandlers = Collections.synchronizedMap(Common.<String, IAction1<PrivacyStatus>>createMap());
                    for (IAction1<PrivacyStatus> handler : map.values()) {
                        handler.apply(status);
                    }
                }

                // Update handlers run on every ready call, unlike init handlers, and null entries
                // are skipped.
                for (IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers.values()) {
                    if (handler != null)
                        handler.apply(status);
                }
            }
            else
            {
                // Propagates to the caller; no handlers run.
                throw new UnsupportedOperationException("Not all privacy status have been collected: " + uninitialzedlist);
            }
        }

        @Override
        public void internal_updateRewardList(@NonNull Map<String, Object> rewards)
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.internal_updateRewardList(rewards);
        }

        @Override
        public boolean isLoaded(@NonNull final String advertisementType,
                                @NonNull final String namespace,
                                @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "placement can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            // False for an unknown type.
            return strategy != null && strategy.isLoaded(advertisementType, namespace, custom);
        }

        @Override
        public void load(@NonNull final String advertisementType,
                         @NonNull final String namespace,
                         @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "placement can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            if (strategy == null)
            {
                // An unknown type is reported as a failed loadFinished event straight to the app
                // listener rather than thrown; it bypasses mEventHandler and gets no age keyword.
                this.listener.get()
                        .onPlacementEvent(new PlacementEvent(advertisementType,
                                namespace,
                                "loadFinished",
                                new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."),
                                custom));

                return;
            }
            // The age keyword is added only when forwarding to a strategy.
            strategy.load(advertisementType, namespace, putIfUserAgeIsPresent(custom));
        }

        @Override
        public void onAdvertisementClick(@NonNull final String advertisementType,
                                         @NonNull final String namespace,
                                         @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "identifier can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            // Unlike load and show, click and impression throw for an unknown type.
            if (strategy == null)
                throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
            strategy.onAdvertisementClick(advertisementType, namespace, custom);
        }

        @Override
        public void onAdvertisementImpression(@NonNull final String advertisementType,
                                              @NonNull final String namespace,
                                              @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "identifier can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            if (strategy == null)
                throw new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + ".");
            strategy.onAdvertisementImpression(advertisementType, namespace, custom);
        }

        @Override
        public void onCustomActionReceived(@NonNull final CustomAction customAction)
        {
            this.listener.get().onCustomActionReceived(customAction);
        }

        @Override
        public void onPause()
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.onPause();
        }

        @Override
        public void onPlacementEvent(@NonNull final PlacementEvent placementEvent)
        {
            if(TextUtils.equals(placementEvent.status, "showStarted"))
            {
                // The served-by value is fetched and cleared on every showStarted, even when extra
                // is null and the value is discarded.
                String servedByAdNetwork = mSubscriber.GetServedByAdNetworkAndClear();
                if (!TextUtils.isEmpty(servedByAdNetwork) && placementEvent.extra != null)
                {
                    // This mutates the event's extra map in place, so the event handler below sees
                    // the added key.
                    placementEvent.extra.put("servedByAdNetwork", servedByAdNetwork);
                }
            }

            // The event handler receives every event, including ones filtered from the app
            // listener below; mEventHandler is set only by initialize.
            mEventHandler.onPlacementEvent(placementEvent);

            // Kept from the app listener are showAttempt, singularAdRevenueReport, banner
            // showStarted carrying publisher_revenue, and any event without a placement.
            if( TextUtils.equals(placementEvent.status, "showAttempt") ||
                TextUtils.equals(placementEvent.status, "singularAdRevenueReport") ||
                (
                        TextUtils.equals(placementEvent.status, "showStarted") &&
                        TextUtils.equals(placementEvent.advertisementType, "banner") &&
                        (Common.get(placementEvent.extra,"publisher_revenue") != null)
                ) ||
                placementEvent.placement == null)
            {
                return;
            }

            if (TextUtils.equals(placementEvent.advertisementType, "nativeAd"))
            {
                // native ad events keep their extra data
                listener.get().onPlacementEvent(placementEvent);
            }
            else
            {
                // Non-native events reach the app without their extras.
                listener.get().onPlacementEvent(dropPlacementEventExtraIfNotRequired(placementEvent));
            }
        }

        @Override
        public void onResume()
        {
            for (final IAdvertising strategy : handlers.values())
                strategy.onResume();
        }

        @Override
        public void onRewardReceived(@NonNull final Reward reward)
        {
            // The event handler is notified before the app listener.
            mEventHandler.onRewardReceived(reward);
            this.listener.get().onRewardReceived(reward);
        }

        /**
         * Needed after setComponentHandlers adds strategies once initialize has run, since new
         * strategies are not yet wired to this listener.
         */
        public void rewireListeners()
        {
            // rewire internal loop
            for (final IAdvertising strategy : this.handlers.values())
                strategy.setAdvertisingListener(this);
        }

        @Override
        public void setAdvertisingListener(@Nullable final IAdvertisingListener listener)
        {
            this.listener.set((listener == null) ? NullAdvertisingListener.INSTANCE : listener);
        }
        public void setAdvertisingPrivacyStage(String network, String stage, IAction1<PrivacyStatus> handler){
            // A later call for the same network replaces both its handler and its stage.
            mPrivacyStatusUpdateHandlers.put(network, handler);
            mPrivacyStages.put(network, stage);
        }

        public void setComponentHandlers(@NonNull final Map<String, IAdvertising> handlers)
        {
            Common.require(handlers != null, "handlers can't be null.");

            if (this.handlers != null)
            {
                // Entries in the new map override existing ones of the same type; a fresh map is
                // built, so a map returned earlier by getComponentHandlers is not changed.
                Map<String, IAdvertising> map = Common.shallowClone(this.handlers);
                map.putAll(handlers);
                this.handlers = map;
            }
            else
            {
                this.handlers = handlers;
            }
        }

        @Override
        public void setCustomProperties(@Nullable final Map<String, Object> customProperties)
        {
            // The privacy update runs before forwarding, so a not-ready exception stops the
            // strategies from receiving the properties.
            if (isPrivacyPolicyUpdate(customProperties))
            {
                updatePrivacyStatus(customProperties);
            }

            for (final IAdvertising strategy : this.handlers.values())
                strategy.setCustomProperties(customProperties);
        }

        public void setInitHandler(String network, IAction1<PrivacyStatus> handler){
            // Runs once, at the next ready internal_updatePrivacyStatus, and is then dropped.
            mInitHandlers.put(network, handler);
        }

        @Override
        public void setUserIdentifier(@Nullable final String userIdentifier,
                                      @Nullable final Map<String, Object> custom)
        {
            for (final IAdvertising strategy : this.handlers.values())
                strategy.setUserIdentifier(userIdentifier, custom);
        }

        @Override
        public void show(@NonNull final String advertisementType,
                         @NonNull final String namespace,
                         @Nullable final Map<String, Object> custom)
        {
            Common.require(advertisementType != null, "advertisementType can't be null.");
            Common.require(namespace != null, "placement can't be null.");

            final IAdvertising strategy = handlers.get(advertisementType);
            if (strategy == null)
            {
                this.listener.get()
                        .onPlacementEvent(new PlacementEvent(advertisementType,
                                namespace,
                                "showFinished",
                                new UnsupportedOperationException("Unknown advertisementType: " + advertisementType + "."),
                                custom));
                return;
            }
            // As in load, the age keyword is added only for the strategy.
            strategy.show(advertisementType, namespace, putIfUserAgeIsPresent(custom));
        }
         /**
          * Changes only the stage and keeps any registered handler; no handlers run until the next
          * internal_updatePrivacyStatus.
          */
         public void updatePrivacyStage(String network, String stage){
             mPrivacyStages.put(network, stage);
         }

        /**
         * Null or a negative age turns off the keyword_age extra in load and show.
         */
        public void updateUserAge(Integer age) {
            this.userAge = age;
        }
    }
