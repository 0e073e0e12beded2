// Stand-in for the IronSource ads SDK: the SDK singleton (init, user id, ad unit managers, placements, listeners, logger); shows run the listeners on the main looper in a real show's order.
package com.ironsource.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.b.d.c_2;
import com.ironsource.b.f.h;
import com.ironsource.b.f.m;
import com.ironsource.b.f.q;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class k {
    private static final k instance = new k();

    /** The logger; j is the same logger, whose field c holds the log listener. */
    public final c_2 h_3 = new c_2();
    public final c_2 j = h_3;
    public final Listeners i_3 = new Listeners();
    /** Adapters of the rewarded video, interstitial and offerwall units. */
    public final List<b_2> a = new CopyOnWriteArrayList<>();
    public final List<b_2> b = new CopyOnWriteArrayList<>();
    public final List<b_2> c = new CopyOnWriteArrayList<>();
    /** Set by init: placements and the three ad unit managers (g_3 is the offerwall manager as an a_2). */
    public Configuration k_3;
    public RewardedVideo d;
    public Interstitial e_3;
    public n f;
    public Object g_3;
    public Activity l;
    public String appKey;
    public String userId;
    public String dynamicUserId;

    public static k a() {
        return instance;
    }

    public void d(String userId) {
        this.userId = userId;
    }

    public void c(String dynamicUserId) {
        this.dynamicUserId = dynamicUserId;
    }

    /** Initialises the three ad units for the activity and app key; a rewarded video is then available. */
    public void a(Activity activity, String appKey) {
        this.appKey = appKey;
        l = activity;
        k_3 = new Configuration();
        b_2 adapter = new b_2();
        a.clear();
        b.clear();
        c.clear();
        a.add(adapter);
        b.add(adapter);
        c.add(adapter);
        d = new RewardedVideo();
        e_3 = new Interstitial();
        f = new n(k_3, h_3, adapter);
        g_3 = f;
        f.d.set(true);
        i_3.ow("onOfferwallAvailable", listener -> listener.onOfferwallAvailable(true));
        d.load();
    }

    /** Rewarded video available. */
    public boolean h() {
        return d != null && d.available;
    }

    /** Interstitial loaded. */
    public boolean i() {
        return e_3 != null && e_3.loaded;
    }

    /** Offerwall available. */
    public boolean j() {
        return f != null && f.d.get();
    }

    /** Interstitial capping status of a placement; the stand-in caps none (0). */
    public int e(String placementName) {
        return 0;
    }

    /** The capping message for a status: null when not capped. */
    public static String a(String placementName, int cappingStatus) {
        return cappingStatus == 0 ? null : "placement " + placementName + " is capped";
    }

    /** The placements of the three ad units. */
    public static final class Configuration {
        public final Units c = new Units();
    }

    public static final class Units {
        public final Placements<com.ironsource.b.e.k> a = new Placements<>(new com.ironsource.b.e.k("DefaultRewardedVideo"));
        public final Placements<com.ironsource.b.e.h> b = new Placements<>(new com.ironsource.b.e.h("DefaultInterstitial"));
        public final Placements<com.ironsource.b.e.j> c = new Placements<>(new com.ironsource.b.e.j(0, "DefaultOfferwall"));
    }

    /** One ad unit's placements: only the default, which both g and b name. */
    public static final class Placements<P> {
        public final P g;
        public final P b;

        Placements(P defaultPlacement) {
            g = defaultPlacement;
            b = defaultPlacement;
        }

        /** The placement of that name, or null. */
        public P a(String name) {
            return g.toString().equals(name) ? g : null;
        }
    }

    /** The rewarded-video manager: u is the placement being shown, a(name) shows it. */
    public static final class RewardedVideo implements a_2 {
        public com.ironsource.b.e.k u;
        public boolean available;
        public Activity activity;

        @Override
        public void a(Activity activity) {
            this.activity = activity;
        }

        void load() {
            available = true;
            instance.i_3.rv("onRewardedVideoAvailabilityChanged", listener -> listener.onRewardedVideoAvailabilityChanged(true));
        }

        public void a(String placementName) {
            final com.ironsource.b.e.k placement = u;
            final Listeners listeners = instance.i_3;
            available = false;
            listeners.rv("onRewardedVideoAdOpened", q::onRewardedVideoAdOpened);
            listeners.rv("onRewardedVideoAvailabilityChanged", listener -> listener.onRewardedVideoAvailabilityChanged(false));
            listeners.rv("onRewardedVideoAdStarted", q::onRewardedVideoAdStarted);
            listeners.rv("onRewardedVideoAdEnded", q::onRewardedVideoAdEnded);
            listeners.rv("onRewardedVideoAdRewarded", listener -> listener.onRewardedVideoAdRewarded(placement));
            listeners.rv("onRewardedVideoAdClosed", q::onRewardedVideoAdClosed);
            // the next video loads once this one has closed
            listeners.post(this::load);
        }
    }

    /** The interstitial manager: w is the placement being shown, b(name) shows it. */
    public static final class Interstitial implements a_2 {
        public com.ironsource.b.e.h w;
        public boolean loaded;
        public Activity activity;

        @Override
        public void a(Activity activity) {
            this.activity = activity;
        }

        void load() {
            loaded = true;
            instance.i_3.is("onInterstitialAdReady", h::onInterstitialAdReady);
        }

        public void b(String placementName) {
            final Listeners listeners = instance.i_3;
            loaded = false;
            listeners.is("onInterstitialAdOpened", h::onInterstitialAdOpened);
            listeners.is("onInterstitialAdShowSucceeded", h::onInterstitialAdShowSucceeded);
            listeners.is("onInterstitialAdClosed", h::onInterstitialAdClosed);
        }
    }

    /**
     * The listeners (a rewarded video, b interstitial, c offerwall). Every callback is posted to the
     * main looper and reaches the listener set at the time it runs; calls lists each callback run, in
     * order.
     */
    public static final class Listeners {
        public q a;
        public h b;
        public m c;
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public void onRewardedVideoAdShowFailed(final com.ironsource.b.d.b_2 error) {
            rv("onRewardedVideoAdShowFailed", listener -> listener.onRewardedVideoAdShowFailed(error));
        }

        public void onInterstitialAdShowFailed(final com.ironsource.b.d.b_2 error) {
            is("onInterstitialAdShowFailed", listener -> listener.onInterstitialAdShowFailed(error));
        }

        public void onOfferwallShowFailed(final com.ironsource.b.d.b_2 error) {
            ow("onOfferwallShowFailed", listener -> listener.onOfferwallShowFailed(error));
        }

        void rv(String name, Consumer<q> callback) {
            call(name, () -> a, callback);
        }

        void is(String name, Consumer<h> callback) {
            call(name, () -> b, callback);
        }

        void ow(String name, Consumer<m> callback) {
            call(name, () -> c, callback);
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
