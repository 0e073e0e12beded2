// Stand-in for the IronSource ads SDK: the SDK singleton (init, user id, ad unit managers, placements, listeners, logger); shows run the listeners on the main looper in a real show's order.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.model.InterstitialPlacement;
import com.ironsource.mediationsdk.model.OfferwallPlacement;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class IronSourceObject {
    private static final IronSourceObject instance = new IronSourceObject();

    /** The logger; publisherLogger is the same logger, whose field logListener holds the log listener. */
    public final IronSourceLogger loggerManager = new IronSourceLogger();
    public final IronSourceLogger publisherLogger = loggerManager;
    public final Listeners listeners = new Listeners();
    /** Adapters of the rewarded video, interstitial and offerwall units. */
    public final List<AbstractAdapter> rewardedVideoAdapters = new CopyOnWriteArrayList<>();
    public final List<AbstractAdapter> interstitialAdapters = new CopyOnWriteArrayList<>();
    public final List<AbstractAdapter> offerwallAdapters = new CopyOnWriteArrayList<>();
    /** Set by init: placements and the three ad unit managers (offerwallAdUnit is the offerwall manager as an AdUnitManager). */
    public Configuration configuration;
    public RewardedVideoManager rewardedVideoManager;
    public InterstitialManager interstitialManager;
    public OfferwallManager offerwallManager;
    public Object offerwallAdUnit;
    public Activity activity;
    public String appKey;
    public String userId;
    public String dynamicUserId;

    public static IronSourceObject getInstance() {
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDynamicUserId(String dynamicUserId) {
        this.dynamicUserId = dynamicUserId;
    }

    /** Initialises the three ad units for the activity and app key; a rewarded video is then available. */
    public void init(Activity activity, String appKey) {
        this.appKey = appKey;
        this.activity = activity;
        configuration = new Configuration();
        AbstractAdapter adapter = new AbstractAdapter();
        rewardedVideoAdapters.clear();
        interstitialAdapters.clear();
        offerwallAdapters.clear();
        rewardedVideoAdapters.add(adapter);
        interstitialAdapters.add(adapter);
        offerwallAdapters.add(adapter);
        rewardedVideoManager = new RewardedVideoManager();
        interstitialManager = new InterstitialManager();
        offerwallManager = new OfferwallManager(configuration, loggerManager, adapter);
        offerwallAdUnit = offerwallManager;
        offerwallManager.initialized.set(true);
        listeners.ow("onOfferwallAvailable", listener -> listener.onOfferwallAvailable(true));
        rewardedVideoManager.load();
    }

    public boolean isRewardedVideoAvailable() {
        return rewardedVideoManager != null && rewardedVideoManager.available;
    }

    /** Interstitial loaded. */
    public boolean isInterstitialReady() {
        return interstitialManager != null && interstitialManager.loaded;
    }

    public boolean isOfferwallAvailable() {
        return offerwallManager != null && offerwallManager.initialized.get();
    }

    /** Interstitial capping status of a placement; the stand-in caps none (0). */
    public int getInterstitialCappingStatus(String placementName) {
        return 0;
    }

    /** The capping message for a status: null when not capped. */
    public static String getCappingMessage(String placementName, int cappingStatus) {
        return cappingStatus == 0 ? null : "placement " + placementName + " is capped";
    }

    /** The placements of the three ad units. */
    public static final class Configuration {
        public final Units units = new Units();
    }

    public static final class Units {
        public final Placements<Placement> rewardedVideo = new Placements<>(new Placement("DefaultRewardedVideo"));
        public final Placements<InterstitialPlacement> interstitial = new Placements<>(new InterstitialPlacement("DefaultInterstitial"));
        public final Placements<OfferwallPlacement> offerwall = new Placements<>(new OfferwallPlacement(0, "DefaultOfferwall"));
    }

    /** One ad unit's placements: only the default. */
    public static final class Placements<P> {
        public final P defaultPlacement;

        Placements(P defaultPlacement) {
            this.defaultPlacement = defaultPlacement;
        }

        /** The placement of that name, or null. */
        public P getPlacement(String name) {
            return defaultPlacement.toString().equals(name) ? defaultPlacement : null;
        }
    }

    /** The rewarded-video manager: currentPlacement is the placement being shown, showRewardedVideo(name) shows it. */
    public static final class RewardedVideoManager implements AdUnitManager {
        public Placement currentPlacement;
        public boolean available;
        public Activity activity;

        @Override
        public void onResume(Activity activity) {
            this.activity = activity;
        }

        void load() {
            available = true;
            instance.listeners.rv("onRewardedVideoAvailabilityChanged", listener -> listener.onRewardedVideoAvailabilityChanged(true));
        }

        public void showRewardedVideo(String placementName) {
            final Placement placement = currentPlacement;
            final Listeners listeners = instance.listeners;
            available = false;
            listeners.rv("onRewardedVideoAdOpened", RewardedVideoListener::onRewardedVideoAdOpened);
            listeners.rv("onRewardedVideoAvailabilityChanged", listener -> listener.onRewardedVideoAvailabilityChanged(false));
            listeners.rv("onRewardedVideoAdStarted", RewardedVideoListener::onRewardedVideoAdStarted);
            listeners.rv("onRewardedVideoAdEnded", RewardedVideoListener::onRewardedVideoAdEnded);
            listeners.rv("onRewardedVideoAdRewarded", listener -> listener.onRewardedVideoAdRewarded(placement));
            listeners.rv("onRewardedVideoAdClosed", RewardedVideoListener::onRewardedVideoAdClosed);
            // the next video loads once this one has closed
            listeners.post(this::load);
        }
    }

    /** The interstitial manager: currentPlacement is the placement being shown, showInterstitial(name) shows it. */
    public static final class InterstitialManager implements AdUnitManager {
        public InterstitialPlacement currentPlacement;
        public boolean loaded;
        public Activity activity;

        @Override
        public void onResume(Activity activity) {
            this.activity = activity;
        }

        void load() {
            loaded = true;
            instance.listeners.is("onInterstitialAdReady", InterstitialListener::onInterstitialAdReady);
        }

        public void showInterstitial(String placementName) {
            final Listeners listeners = instance.listeners;
            loaded = false;
            listeners.is("onInterstitialAdOpened", InterstitialListener::onInterstitialAdOpened);
            listeners.is("onInterstitialAdShowSucceeded", InterstitialListener::onInterstitialAdShowSucceeded);
            listeners.is("onInterstitialAdClosed", InterstitialListener::onInterstitialAdClosed);
        }
    }

    /**
     * The listeners. Every callback is posted to the main looper and reaches the listener set at
     * the time it runs; calls lists each callback run, in order.
     */
    public static final class Listeners {
        public RewardedVideoListener rewardedVideoListener;
        public InterstitialListener interstitialListener;
        public OfferwallListener offerwallListener;
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public void onRewardedVideoAdShowFailed(final IronSourceError error) {
            rv("onRewardedVideoAdShowFailed", listener -> listener.onRewardedVideoAdShowFailed(error));
        }

        public void onInterstitialAdShowFailed(final IronSourceError error) {
            is("onInterstitialAdShowFailed", listener -> listener.onInterstitialAdShowFailed(error));
        }

        public void onOfferwallShowFailed(final IronSourceError error) {
            ow("onOfferwallShowFailed", listener -> listener.onOfferwallShowFailed(error));
        }

        void rv(String name, Consumer<RewardedVideoListener> callback) {
            call(name, () -> rewardedVideoListener, callback);
        }

        void is(String name, Consumer<InterstitialListener> callback) {
            call(name, () -> interstitialListener, callback);
        }

        void ow(String name, Consumer<OfferwallListener> callback) {
            call(name, () -> offerwallListener, callback);
        }

        void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        private <L> void call(final String name, final Supplier<L> listener, final Consumer<L> callback) {
            post(() -> {
                calls.add(name);
                L target = listener.get();
                if (target != null) {
                    callback.accept(target);
                }
            });
        }
    }
}
