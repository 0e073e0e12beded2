/*
 * Tests the engine's URL and in-game web view calls under Robolectric. Each test gets the running
 * Golf activity from Launch.app() and its PDNativeMethods, makes the native calls, and calls
 * Launch.idle() before checking the views the calls change. Views are checked through shadowOf:
 * Robolectric's record of started intents, the last loaded URL, destroy calls and the
 * WebViewClient, which the tests call directly in place of real page events. Hub views are read
 * from the static PDWebViewController.webView array, indexed by the slot number passed to each
 * call.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solneren.android.core.HubWebView;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDWebViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** JAVA_OpenURL and its kin, and the engine's in-game web views. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /** A web page opens over the game until Back; app links start their apps; the share sheet. */
    @Test
    public void openUrlDispatch() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        ShadowActivity activity = shadowOf(golf);
        // Empties Robolectric's queue of started intents, so each later getNextStartedActivity
        // returns an intent started by the calls in this test.
        activity.clearNextStartedActivities();
        ViewGroup content = golf.findViewById(android.R.id.content);

        nm.JAVA_OpenURL("https://a.example/");
        Launch.idle();
        WebView first = golf.getWebView();
        assertEquals("https://a.example/", shadowOf(first).getLastLoadedUrl());
        // The page is a direct child of the activity's content frame, so it covers the game rather
        // than opening a separate activity.
        assertSame(content, first.getParent());
        // A second page replaces the open one.
        nm.JAVA_OpenURL("https://b.example/");
        Launch.idle();
        WebView web = golf.getWebView();
        assertEquals("https://b.example/", shadowOf(web).getLastLoadedUrl());
        assertSame(content, web.getParent());
        // The replaced view is detached and destroyed, not reused: the second getWebView returns a
        // new object.
        assertNull(first.getParent());
        assertTrue(shadowOf(first).wasDestroyCalled());
        // Back closes the page. The activity is not finishing afterwards, so the press went to the
        // page and did not end the game.
        golf.onBackPressed();
        Launch.idle();
        assertNull(web.getParent());
        assertNull(golf.getWebView());
        assertFalse(golf.isFinishing());

        // Store links are started as ACTION_VIEW with the URL unchanged as their data, and no web
        // view opens for them.
        for (String store : new String[] {"market://details?id=a", "amzn://apps/android?p=a"}) {
            nm.JAVA_OpenURL(store);
            Intent intent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(store, intent.getDataString());
        }
        nm.JAVA_OpenURL("whatsapp://send?text=hi%20there&via=fb://x");
        Intent whatsapp = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("hi there", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        nm.JAVA_OpenURL("fb://page/1");
        Intent facebook = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("fb://page/1", facebook.getDataString());
        assertNull(golf.getWebView());
        // Without the Facebook app the link is dropped.
        shadowOf(golf.getApplication()).checkActivities(true);
        nm.JAVA_OpenURL("fb://page/2");
        // Restores the default, so the share chooser below is started without resolving.
        shadowOf(golf.getApplication()).checkActivities(false);

        nm.JAVA_OpenShareSheet("my score", "", 0, 0);
        // The share text goes out inside an ACTION_CHOOSER intent, with the ACTION_SEND intent in
        // its EXTRA_INTENT extra.
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("my score", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** App links can be opened only once their app is installed; anything else always. */
    @Test
    public void canOpenUrl() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        // Robolectric's package manager starts with neither app installed, so both app links give
        // 0, while https gives 1.
        assertEquals(0, nm.JAVA_CanOpenURL("whatsapp://send?text=a"));
        assertEquals(0, nm.JAVA_CanOpenURL("fb://page/1"));
        assertEquals(1, nm.JAVA_CanOpenURL("https://a.example/"));
        install(golf, "com.whatsapp");
        assertEquals(1, nm.JAVA_CanOpenURL("whatsapp://send?text=a"));
        assertEquals(0, nm.JAVA_CanOpenURL("fb://page/1"));
        install(golf, "com.facebook.katana");
        assertEquals(1, nm.JAVA_CanOpenURL("fb://page/1"));
    }

    /** A view opens at its place and size with spinner and cancel image, shows on page finished, moves, closes. */
    @Test
    public void hubViews() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        // Opens into slot 3 with x=10, y=20, width 300, height 200. The cancel rectangle set next
        // is relative to the view: 10+280 and 20+0 give the button's 290,20.
        nm.JAVA_WebViewController_OpenURL_Sized("https://hub.example/p", 10, 20, 300, 200, 3);
        nm.JAVA_WebViewController_SetCancelSize(280, 0, 20, 20);
        Launch.idle();
        HubWebView v = PDWebViewController.webView[3];
        assertEquals("https://hub.example/p", shadowOf(v).getLastLoadedUrl());
        // The page stays hidden behind the spinner until onPageFinished.
        assertEquals(View.INVISIBLE, v.getVisibility());
        assertEquals(View.VISIBLE, v.networkSpinner.getVisibility());
        assertRect(v, 10, 20, 300, 200);
        // The spinner is centred on the view: 10 + 300/2 = 160 across, and 20 + 200/2 = 120 down.
        assertEquals(160, v.networkSpinner.getLeft() + v.networkSpinner.getWidth() / 2);
        assertEquals(120, v.networkSpinner.getTop() + v.networkSpinner.getHeight() / 2);
        assertBounds(v.cancelButton, 290, 20, 20, 20);

        shadowOf(v).getWebViewClient().onPageFinished(v, "https://hub.example/p");
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(View.INVISIBLE, v.networkSpinner.getVisibility());

        // After the move to 50,60, the cancel button keeps its offset rather than scaling with the
        // new width: 50+280 = 330 and 60+0 = 60.
        nm.JAVA_WebViewController_MoveURL_Sized(3, 50, 60, 100, 80);
        nm.JAVA_WebViewController_SetURL_Flags(3, 1);
        Launch.idle();
        assertRect(v, 50, 60, 100, 80);
        assertBounds(v.cancelButton, 330, 60, 20, 20);
        // Flags value 1 sets ImageFlag on the view in slot 3.
        assertTrue(v.ImageFlag);

        // Opening into a taken slot closes the view that held it; other slots keep theirs.
        nm.JAVA_WebViewController_OpenURL_Sized("https://hub.example/q", 0, 0, 100, 100, 4);
        // Slot 3 is reused while slot 4 is open, to check that the replacement touches only slot
        // 3.
        nm.JAVA_WebViewController_OpenURL_Sized("https://hub.example/r", 0, 0, 100, 100, 3);
        Launch.idle();
        HubWebView other = PDWebViewController.webView[4];
        HubWebView again = PDWebViewController.webView[3];
        assertClosed(v);
        assertEquals("https://hub.example/r", shadowOf(again).getLastLoadedUrl());

        nm.JAVA_WebViewController_CloseURL(3);
        // An empty slot takes moves, flags and closes without effect.
        nm.JAVA_WebViewController_MoveURL_Sized(5, 1, 1, 1, 1);
        nm.JAVA_WebViewController_SetURL_Flags(5, 1);
        nm.JAVA_WebViewController_CloseURL(5);
        Launch.idle();
        assertNull(PDWebViewController.webView[3]);
        assertClosed(again);
        // The slot-4 view outlives the close of slot 3 and is still attached.
        assertSame(other, PDWebViewController.webView[4]);
        assertNotNull(other.getParent());
    }

    /** Zoom-trigger links reach the engine and are not followed; blocked hosts and HelpShift are refused. */
    @Test
    public void hubLinks() {
        Golf golf = Launch.app().get();
        PDNativeMethods nm = golf.getNativeMethods();
        nm.JAVA_WebViewController_OpenURL_Sized("https://hub.example/p", 0, 0, 300, 200, 2);
        Launch.idle();
        HubWebView v = PDWebViewController.webView[2];
        WebViewClient client = shadowOf(v).getWebViewClient();
        // Zoom counts are compared against this baseline rather than zero.
        int zooms = Launch.count("WebViewZoomTrigger");

        // The engine gets "slot,digit": slot 2, and the 3 that follows the trigger. Both zoom
        // links return true, so the page does not load them.
        assertTrue(client.shouldOverrideUrlLoading(v, "https://hub.example/SocialHubZoomTrigger3"));
        assertEquals("2,3", Launch.engine("WebViewZoomTrigger"));
        assertTrue(client.shouldOverrideUrlLoading(v, "https://hub.example/SocialHubZoomTrigger"));
        // With no digit after the trigger, the second value sent is 1.
        assertEquals("2,1", Launch.engine("WebViewZoomTrigger"));
        assertEquals(zooms + 2, Launch.count("WebViewZoomTrigger"));

        // The blocked host is refused even with a zoom trigger in its path: true is returned, but
        // the count below shows no zoom reached the engine.
        assertTrue(client.shouldOverrideUrlLoading(v, "http://www.blockedsite.example/SocialHubZoomTrigger2"));
        assertTrue(client.shouldOverrideUrlLoading(v, "https://hub.example/HelpShift"));
        // Returning false lets the WebView load an ordinary link itself.
        assertFalse(client.shouldOverrideUrlLoading(v, "https://hub.example/next"));
        assertEquals(zooms + 2, Launch.count("WebViewZoomTrigger"));
    }

    /**
     * Adds only a PackageInfo to Robolectric's package manager, which is enough for the
     * JAVA_CanOpenURL checks above.
     */
    private static void install(Golf golf, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(golf.getPackageManager()).installPackage(info);
    }

    private static void assertBounds(View view, int x, int y, int w, int h) {
        // Compares one formatted string, so a failure shows all four values at once.
        assertEquals(x + "," + y + " " + w + "x" + h,
                view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
    }

    /** Robolectric's WebView ignores layout(), so its rectangle is read where the layout takes it from. */
    private static void assertRect(HubWebView view, int x, int y, int w, int h) {
        // The fields mx1,my1 and mx2,my2 are opposite corners: width is mx2-mx1 and height is
        // my2-my1.
        assertEquals(x + "," + y + " " + w + "x" + h, view.mx1 + "," + view.my1 + " " + (view.mx2 - view.mx1) + "x" + (view.my2 - view.my1));
    }

    private static void assertClosed(HubWebView view) {
        // A closed view and its spinner and cancel button are all detached, and the WebView is
        // destroyed.
        assertNull(view.getParent());
        assertNull(view.networkSpinner.getParent());
        assertNull(view.cancelButton.getParent());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
