/*
 * Drives a launched Golf activity through the PDNativeMethods JAVA_* calls for IronSource, Adjust,
 * HASOFFER, Criteo, Nanigans, LogEntries, Firebase and Branch, then checks what reached each SDK
 * through the state its classes expose. Lists such as Adjust.events keep growing across calls, so
 * checks either read the newest entry or compare a size taken before the call. Settings go in
 * through Launch.params, and the pdandroid.params property is cleared after each test. Branch
 * methods the tests cannot reach directly are called by reflection.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.thirdparty.PDAdjust;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Ads and attribution, driven through the JAVA_* calls the engine makes. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @After
    public void restoreParams() {
        // Removes the property after every test, so the next test in the same JVM does not start
        // with parameters left by this one.
        System.clearProperty("pdandroid.params");
    }

    /** The engine reaches package-private methods through JNI, which ignores access. */
    private static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only and takes the first hit, so two overloads with
        // the same count could pick the wrong one.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Needed because the JAVA_BRANCH_* and getBranchParams methods are not public.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        // Reached only when no declared method of owner has that name and arity; inherited methods
        // are not searched.
        throw new NoSuchMethodException(name);
    }

    private static AdjustEvent lastEvent() {
        // Reads the newest tracked event; with an empty list this throws IndexOutOfBoundsException
        // rather than failing an assertion.
        return Adjust.events.get(Adjust.events.size() - 1);
    }

    /** IronSource: init, rewarded video, interstitial, offerwall; Tapjoy and TrialPay flags; lifecycle. */
    @Test
    public void ironSource() {
        // Each test launches its own activity, but IronSourceObject.getInstance() is shared, so
        // the snapshots below guard against calls left over from earlier work.
        ActivityController<Golf> app = Launch.app();
        Golf golf = app.get();
        PDNativeMethods nm = golf.getNativeMethods();
        com.ironsource.mediationsdk.IronSourceObject sdk = com.ironsource.mediationsdk.IronSourceObject.getInstance();

        // Before init nothing is ready: a show does nothing, an interstitial reports finished at once.
        assertEquals(0, nm.JAVA_SUPERSONIC_IsAdReady());
        // A show before Init leaves IsAdFinished at 1 and adIsPlaying false, so the engine never
        // waits on an ad that cannot start.
        nm.JAVA_SUPERSONIC_ShowAd(0);
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertFalse(golf.getIronSource().adIsPlaying());
        nm.JAVA_SUPERSONIC_INTER_PlayAd();
        assertEquals(1, nm.JAVA_SUPERSONIC_INTER_IsAdFinished());

        // Init passes the user id and the configured app key to the SDK; availability is reported
        // only after Launch.idle() lets the SDK callbacks run.
        nm.JAVA_SUPERSONIC_Init("u42");
        assertEquals("u42", sdk.userId);
        assertEquals("sample-ironsource-key", sdk.appKey);
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdReady());

        // Snapshot of the listener log, so the subList below holds only the callbacks caused by
        // this one show.
        int calls = sdk.listeners.calls.size();
        nm.JAVA_SUPERSONIC_ShowAd(0);
        // Finished drops to 0 and the dynamic user id is set at the moment of the show, before any
        // callback has run.
        assertEquals(0, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertTrue(golf.getIronSource().adIsPlaying());
        assertEquals("u42", sdk.dynamicUserId);
        Launch.idle();
        List<String> shown = sdk.listeners.calls.subList(calls, sdk.listeners.calls.size());
        // Both the reward and the close callback must arrive; close alone sets finished back to 1
        // and adIsPlaying to false.
        assertTrue(shown.toString(), shown.contains("onRewardedVideoAdRewarded") && shown.contains("onRewardedVideoAdClosed"));
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertFalse(golf.getIronSource().adIsPlaying());
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdReady());

        // Closing an interstitial loads the next, so it plays twice.
        for (int i = 0; i < 2; i++) {
            nm.JAVA_SUPERSONIC_INTER_PlayAd();
            assertEquals(0, nm.JAVA_SUPERSONIC_INTER_IsAdFinished());
            Launch.idle();
            assertEquals(1, nm.JAVA_SUPERSONIC_INTER_IsAdFinished());
        }

        // An offerwall also clears the Tapjoy and TrialPay finished flags, so engine code polling
        // any of the three waits until it closes.
        nm.JAVA_SUPERSONIC_ShowOfferWall();
        assertEquals(0, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertEquals(0, nm.JAVA_Tapjoy_IsAdFinished());
        assertEquals(0, nm.JAVA_TRIALPAY_IsAdFinished());
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertFalse(golf.getIronSource().adIsPlaying());

        // A failed show ends the ad; videos play again once one is available.
        sdk.rewardedVideoManager.available = false;
        nm.JAVA_SUPERSONIC_ShowAd(0);
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertFalse(golf.getIronSource().adIsPlaying());
        // A second Init makes a rewarded video available again after the forced failure.
        nm.JAVA_SUPERSONIC_Init("u42");
        Launch.idle();
        nm.JAVA_SUPERSONIC_ShowAd(0);
        assertEquals(0, nm.JAVA_SUPERSONIC_IsAdFinished());
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        sdk.interstitialManager.loaded = false;
        nm.JAVA_SUPERSONIC_INTER_PlayAd();
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_INTER_IsAdFinished());
        sdk.offerwallManager.initialized.set(false);
        nm.JAVA_SUPERSONIC_ShowOfferWall();
        Launch.idle();
        assertEquals(1, nm.JAVA_SUPERSONIC_IsAdFinished());
        assertFalse(golf.getIronSource().adIsPlaying());

        // Pause and resume of the activity reach the first offerwall adapter, setting and clearing
        // its paused flag.
        app.pause();
        assertTrue(sdk.offerwallAdapters.get(0).paused);
        app.resume();
        assertFalse(sdk.offerwallAdapters.get(0).paused);
    }

    /** Adjust lifecycle and events, HASOFFER init and log-on, Criteo events. */
    @Test
    public void adjustHasOfferCriteo() {
        ActivityController<Golf> app = Launch.app();
        PDNativeMethods nm = app.get().getNativeMethods();
        // The app token and production environment are already set after launch alone, and Adjust
        // reports resumed.
        assertEquals("sampleadjusttoken", Adjust.config.appToken);
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, Adjust.config.environment);
        assertTrue(Adjust.resumed);

        nm.JAVA_Adjust_TrackEvent("ev");
        assertEquals("ev", lastEvent().eventToken);

        // Size snapshot: LogOn before JAVA_HASOFFER_Init must leave the event list untouched.
        int events = Adjust.events.size();
        nm.JAVA_HASOFFER_LogOn();
        assertEquals("log-on before init sends nothing", events, Adjust.events.size());
        nm.JAVA_HASOFFER_Init("1234567", "secret");
        nm.JAVA_HASOFFER_LogOn();
        assertEquals("loginevent", lastEvent().eventToken);
        // With the key "1234567" the user id becomes "123456707"; the other cases of this rule are
        // in hasOfferPidRule.
        assertEquals("123456707", lastEvent().callbackParameters.get("user_id"));

        nm.JAVA_Criteo_GemCount("gems", 30);
        assertEquals("gems", lastEvent().eventToken);
        assertEquals("30", lastEvent().partnerParameters.get("custom_data"));
        // The Criteo customer_id equals the HASOFFER user id, so these checks depend on Init
        // having run earlier in this test.
        assertEquals("123456707", lastEvent().partnerParameters.get("customer_id"));
        nm.JAVA_Criteo_UserLevel("level", 5);
        assertEquals("5", lastEvent().partnerParameters.get("user_level"));
        nm.JAVA_Criteo_ViewListing("listing", "a", "b", "c");
        // The three listing ids are joined with commas, with no spaces, into one partner
        // parameter.
        assertEquals("a,b,c", lastEvent().partnerParameters.get("product_ids"));
        nm.JAVA_Criteo_ViewProduct("product", "x");
        assertEquals("x", lastEvent().partnerParameters.get("product_id"));
        assertEquals("123456707", lastEvent().partnerParameters.get("customer_id"));

        // Pausing the activity tells Adjust it is paused.
        app.pause();
        assertFalse(Adjust.resumed);
    }

    /** The HASOFFER pid rule: a short key is read whole, a tail that is no number adds "00", a null key gives "". */
    @Test
    public void hasOfferPidRule() {
        // Each Init replaces the stored key, and the following LogOn derives the user id from the
        // newest one.
        PDNativeMethods nm = Launch.app().get().getNativeMethods();
        nm.JAVA_HASOFFER_Init("123", "s");
        nm.JAVA_HASOFFER_LogOn();
        assertEquals("12327", lastEvent().callbackParameters.get("user_id"));
        nm.JAVA_HASOFFER_Init("key-abcde", "s");
        nm.JAVA_HASOFFER_LogOn();
        assertEquals("key-abcde00", lastEvent().callbackParameters.get("user_id"));
        nm.JAVA_HASOFFER_Init(null, "s");
        nm.JAVA_HASOFFER_LogOn();
        // A null key gives an empty user id rather than a crash or "null".
        assertEquals("", lastEvent().callbackParameters.get("user_id"));
    }

    /** PDAdjust (in the build, called by nothing): config, log-on, event, purchase, opened URLs, store tokens. */
    @Test
    public void pdAdjust() throws Exception {
        // Two settings joined by a newline give the log-on and store event tokens that PDAdjust
        // reads.
        Launch.params("PARAM_AND_ADJUSTLOGIN_GOOGLE=pdlogin\nPARAM_AND_ADJUSTSTORE_GOOGLE=pdstore");
        Golf golf = Launch.app().get();
        // Building PDAdjust alone configures Adjust with the app token and a deep link listener
        // that accepts the launch link.
        PDAdjust adjust = new PDAdjust(golf);
        assertEquals("sampleadjusttoken", Adjust.config.appToken);
        assertTrue(Adjust.config.onDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("solnerengolf://x")));

        int events = Adjust.events.size();
        adjust.LogOn();
        assertEquals("log-on before init sends nothing", events, Adjust.events.size());
        adjust.Init("1234567", "u");
        adjust.LogOn();
        assertEquals("pdlogin", lastEvent().eventToken);
        assertEquals("123456707", lastEvent().callbackParameters.get("user_id"));

        adjust.TrackEvent("tok");
        assertEquals("tok", lastEvent().eventToken);
        // A purchase uses the store token from the parameters, with the int price 99 tracked as
        // revenue 99.0 plus currency and order id.
        adjust.TrackPurchaseEvent("sku", 99, "USD", "order-1");
        assertEquals("pdstore", lastEvent().eventToken);
        assertEquals(99.0, lastEvent().revenue, 0);
        assertEquals("USD", lastEvent().currency);
        assertEquals("order-1", lastEvent().orderId);

        Uri link = Uri.parse("solnerengolf://open?gift=3");
        // Both the creating intent and a later new intent pass their data URI on as opened URLs,
        // newest last.
        adjust.onCreate(new Intent(Intent.ACTION_VIEW, link));
        assertEquals(link, Adjust.openedUrls.get(Adjust.openedUrls.size() - 1));
        Uri next = Uri.parse("solnerengolf://open?gift=4");
        adjust.onNewIntent(new Intent(Intent.ACTION_VIEW, next));
        assertEquals(next, Adjust.openedUrls.get(Adjust.openedUrls.size() - 1));
    }

    /** Nanigans user id and events; LogEntries records; Firebase properties. */
    @Test
    public void nanigansLogEntriesFirebase() throws Exception {
        // The Nanigans app id comes from the parameters as the string "4321" and reaches the SDK
        // as the int 4321.
        Launch.params("PARAM_AND_NANIGANS_APP_ID=4321");
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();

        com.nanigans.android.sdk.NanigansEventManager nanigans = com.nanigans.android.sdk.NanigansEventManager.getInstance();
        assertEquals(4321, nanigans.appId);
        assertEquals("100000000000000", nanigans.fbAppId);
        // The user id must be set before tracking; each event carries the latest one plus the
        // advertising id from the activity's identity.
        nm.JAVA_NanigansSetUserID("p");
        nm.JAVA_NanigansTrackEvent("t", "n", "d");
        com.nanigans.android.sdk.NanigansEventManager.Event event = nanigans.events.get(nanigans.events.size() - 1);
        assertEquals("p", event.userId);
        assertEquals("t", event.group);
        assertEquals("n", event.name);
        assertEquals("d", event.description);
        assertTrue(event.params.containsKey("advertising_id"));
        assertEquals(golf.getIdentity().aIdfa(), event.params.get("advertising_id"));

        com.logentries.logger.AndroidLogger log = com.logentries.logger.AndroidLogger.instance;
        assertEquals("sample-logentries-token", log.token);
        nm.JAVA_RecordLog("fn", 0, "desc", 4);
        // Severity 0 is written as INFO, with the description in the UserId field and the function
        // name as the message.
        assertEquals("[cg] Severity=INFO ErrorCode=4 UserId=desc Message=fn", log.lines.get(log.lines.size() - 1));
        int lines = log.lines.size();
        // Severity 1 is dropped entirely, so the line count must not change.
        nm.JAVA_RecordLog("debug", 1, "", 0);
        assertEquals("debug lines are dropped in a final release", lines, log.lines.size());
        // Set after launch yet still obeyed, so the LELOGGER setting is read on each RecordLog
        // call.
        Launch.params("LELOGGER=0");
        nm.JAVA_RecordLog("off", 0, "", 0);
        assertEquals("nothing is logged unless LELOGGER is 1", lines, log.lines.size());

        nm.JAVA_FirebaseAddPropertyString("k", "v");
        assertEquals("v", nm.JAVA_FirebaseGetValueForKey("k"));
        // A key never added returns "" rather than null.
        assertEquals("", nm.JAVA_FirebaseGetValueForKey("unknown"));
    }

    /** Branch: a launch URI opens the session and is the open URL; a deep link is generated. */
    @Test
    public void branch() throws Exception {
        // Signs the package before launch, which the Branch session below relies on.
        Launch.signPackage();
        Uri uri = Uri.parse("solnerengolf://open?gift=7");
        // A VIEW intent aimed at Golf, so the activity starts as if opened from the link.
        Intent view = new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), Golf.class);
        Golf golf = Launch.app(view).get();
        PDNativeMethods nm = golf.getNativeMethods();

        // The session parameters mark a clicked link and carry the link's query value gift=7 as a
        // string.
        JSONObject session = (JSONObject) call(PDMainActivity.class, golf, "getBranchParams");
        assertTrue(session.getBoolean("+clicked_branch_link"));
        assertEquals("7", session.getString("gift"));
        assertEquals(uri.toString(), call(PDNativeMethods.class, nm, "JAVA_BRANCH_GetOpenURL"));

        // Size snapshot so the assertion counts exactly one new short link from this call.
        int links = io.branch.referral.BranchShortLinkBuilder.links.size();
        call(PDNativeMethods.class, nm, "JAVA_BRANCH_GenerateDeepLink", "sms", "spring");
        assertEquals(links + 1, io.branch.referral.BranchShortLinkBuilder.links.size());
        Uri link = Uri.parse(io.branch.referral.BranchShortLinkBuilder.links.get(links));
        // The link host is the package name plus ".app.link", and the desktop fallback URL is
        // passed as a query parameter.
        assertEquals(golf.getPackageName() + ".app.link", link.getHost());
        assertEquals("http://example.com/home", link.getQueryParameter("$desktop_url"));
    }
}
