/*
 * Robolectric tests of start-up and the activity lifecycle, comparing engine call counts before
 * and after each step. They cover the launch and splash timing, pause, stop and restart with the
 * long-pause process kill, rotation, the reboot relaunch that carries persistent values, Back
 * handling, the launch URI and the uncaught-exception handler. Some tests write engine settings
 * with Launch.params, which sets a system property that the @After method clears.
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
import android.net.Uri;
import android.os.Process;
import android.view.View;

import com.logentries.logger.AndroidLogger;
import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDReboot;
import com.solneren.android.core.PDRenderer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Start and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @After
    public void defaultParams() {
        // Clears the settings file path after each test, so values set by one test do not reach
        // later launches.
        System.clearProperty("pdandroid.params");
    }

    @Test
    public void launchBuildsEveryComponentShowsTheSplashAndRendersFrames() {
        // Baselines for the start-up natives and frames, so each assertion checks exactly one call
        // per lifecycle step.
        int created = Launch.count("nativeOnCreate");
        int started = Launch.count("nativeOnStart");
        int resumed = Launch.count("nativeOnResume");
        int rendered = Launch.count("nativeRender");

        Golf golf = Launch.app().get();
        // The static accessor must return the instance that was just launched.
        assertSame(golf, PDMainActivity.getPDMainActivity());
        for (Object component : new Object[] {golf.getSurfaceView(), golf.getIdentity(), golf.getLogEntries(),
                golf.getNanigans(), golf.getIronSource(), golf.getHelpshift(), golf.getPermissions(), golf.getFacebook(),
                golf.getWebViewController(), golf.getBilling(), golf.getWebViewHandler(), golf.GetGameClientManagerGoogle(),
                golf.getFirebase(), golf.getBarcode(), golf.getServer()}) {
            assertNotNull(component);
        }
        assertEquals(created + 1, Launch.count("nativeOnCreate"));
        assertEquals(started + 1, Launch.count("nativeOnStart"));
        assertEquals(resumed + 1, Launch.count("nativeOnResume"));

        View logo = golf.findViewById(golf.getResources().getIdentifier("splashlogo", "id", golf.getPackageName()));
        View splash = (View) logo.getParent();
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash is still visible at 2.9 s and gone after a further second, so the hide
        // happens between 2.9 s and 3.9 s.
        shadowOf(golf.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(golf.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());

        Launch.frames(golf, 3);
        // The 1280×720 surface size from Launch.frames reaches nativeResize, and each of the 3
        // frames renders once.
        assertEquals("1280,720", Launch.engine("nativeResize"));
        assertEquals(rendered + 3, Launch.count("nativeRender"));
    }

    @Test
    public void lifecycleReachesTheEngineAndALongPauseEndsTheProcess() throws Exception {
        // Sets the long-pause limit to 3 seconds for this launch.
        Launch.params("getPARAMLONGPAUSE=3");
        ActivityController<Golf> app = Launch.app();
        PDNativeMethods nm = app.get().getNativeMethods();
        int paused = Launch.count("nativeOnPause");
        int stopped = Launch.count("nativeOnStop");
        int restarted = Launch.count("nativeOnRestart");

        app.pause().stop();
        assertEquals(paused + 1, Launch.count("nativeOnPause"));
        assertEquals(stopped + 1, Launch.count("nativeOnStop"));
        // 2.1 s is below the 3 s limit, so the restart must not kill the process.
        Thread.sleep(2100);
        app.restart().start().resume();
        assertEquals(restarted + 1, Launch.count("nativeOnRestart"));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The inactive seconds are handed out once.
        assertTrue(nm.JAVA_GameRestarted() >= 2);
        assertEquals(0, nm.JAVA_GameRestarted());

        // A pause longer than LONG_PAUSE (3 s here) ends the process.
        app.pause().stop();
        // 4.1 s is over the 3 s limit, so the restart kills the process; the kill record is
        // cleared so the last check starts from scratch.
        Thread.sleep(4100);
        app.restart();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();

        // ...but not while an advert plays.
        app.start().resume();
        nm.JAVA_SUPERSONIC_Init("player");
        // Runs the main-looper work posted by the advert init before the advert is shown.
        Launch.idle();
        app.pause().stop();
        nm.JAVA_SUPERSONIC_ShowAd(0);
        Thread.sleep(4100);
        app.restart();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aRotationKeepsTheActivityAndTheRendererHandsOnTheNewSize() {
        ActivityController<Golf> app = Launch.app();
        Golf golf = app.get();
        PDRenderer renderer = golf.getSurfaceView().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        int destroyed = Launch.count("nativeOnDestroy");

        // "+land" adds landscape to the current qualifiers; the configuration change must keep the
        // same activity and make no onDestroy call.
        RuntimeEnvironment.setQualifiers("+land");
        app.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertSame(golf, app.get());
        assertEquals(destroyed, Launch.count("nativeOnDestroy"));
        renderer.onSurfaceChanged(null, 1280, 720);
        assertEquals("1280,720", Launch.engine("nativeResize"));
    }

    @Test
    public void rebootRelaunchesTheGameWithItsPersistentValues() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Golf.class);
        for (int i = 1; i <= 8; i++) {
            // Persistent1 to Persistent8 hold i × 1.5, so the last is 8 × 1.5 = 12, giving "8,12"
            // as the last value the engine receives.
            launch.putExtra("Persistent" + i, i * 1.5f);
        }
        ActivityController<Golf> app = Launch.app(launch);
        Golf golf = app.get();
        Launch.frames(golf, 1);
        assertEquals("8,12", Launch.engine("JNISetPersistent"));

        golf.getNativeMethods().JAVA_Reboot();
        // The reboot takes effect on the next frame, which leaves the activity finishing.
        golf.getSurfaceView().getRenderer().onDrawFrame(null);
        assertTrue(golf.isFinishing());
        Launch.destroy(app);

        Intent reboot = shadowOf(golf).getNextStartedActivity();
        assertEquals(PDReboot.class.getName(), reboot.getComponent().getClassName());
        // The relaunch goes through PDReboot, which names the game activity and passes the extras
        // on: Persistent3 is 3 × 1.5 = 4.5.
        assertEquals(Golf.class.getName(), reboot.getStringExtra("mainActivityClass"));
        PDReboot trampoline = Robolectric.buildActivity(PDReboot.class, reboot).setup().get();
        Intent relaunch = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(Golf.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(4.5f, relaunch.getFloatExtra("Persistent3", 0), 0);

        int set = Launch.count("JNISetPersistent");
        Launch.frames(Launch.app(relaunch).get(), 1);
        // The relaunched game sends all 8 values again, one call each, ending with "8,12".
        assertEquals(set + 8, Launch.count("JNISetPersistent"));
        assertEquals("8,12", Launch.engine("JNISetPersistent"));
    }

    @Test
    public void backClosesTheWebViewElseTheEngineOrThePressAgainToastDecides() throws Exception {
        Golf golf = Launch.app().get();
        // Opening a URL shows a web view once queued main-looper work runs; the first Back closes
        // it rather than leaving.
        golf.getNativeMethods().JAVA_OpenURL("https://example.com/news");
        Launch.idle();
        assertNotNull(golf.getWebView());
        golf.onBackPressed();
        Launch.idle();
        assertNull(golf.getWebView());

        golf.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // After 2 s the press-again window has passed, so the next Back shows the toast again
        // instead of finishing; a press right after it finishes.
        shadowOf(golf.getMainLooper()).idleFor(Duration.ofSeconds(2));
        golf.onBackPressed();
        assertFalse(golf.isFinishing());
        golf.onBackPressed();
        assertTrue(golf.isFinishing());

        // With the game's back-button count at 1, each Back goes to the engine and the activity
        // never finishes.
        Launch.params("JNIGetBackButtonGameCount=1");
        Golf game = Launch.app().get();
        int pressed = Launch.count("JNIPressBackButton");
        game.onBackPressed();
        game.onBackPressed();
        assertEquals(pressed + 2, Launch.count("JNIPressBackButton"));
        assertFalse(game.isFinishing());
    }

    @Test
    public void aLaunchUriReachesTheEngineOnceElseThePlaceholder() {
        // With no URI in the launch intent, the placeholder text is returned.
        assertEquals("No_launch_intent_provided_uri", Launch.app().get().getNativeMethods().JAVA_GetLaunchUri());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("solnerengolf://open?gift=7"));
        view.setClass(RuntimeEnvironment.getApplication(), Golf.class);
        // Read before the launch: the launch's resume and the pause and resume that follow
        // together add only one nativeOnResumeWithURL call.
        int withUrl = Launch.count("nativeOnResumeWithURL");
        ActivityController<Golf> app = Launch.app(view);
        assertEquals("solnerengolf://open?gift=7", app.get().getNativeMethods().JAVA_GetLaunchUri());
        assertEquals("solnerengolf://open?gift=7", Launch.engine("nativeOnResumeWithURL"));
        app.pause().resume();
        assertEquals(withUrl + 1, Launch.count("nativeOnResumeWithURL"));
    }

    @Test
    public void anUncaughtExceptionIsRecordedThenHandedToThePreviousHandler() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before launch, so the app's handler records this one as the previous handler
        // and hands crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Golf golf = Launch.app().get();
            IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("root"));
            // Calls whatever is the default handler after launch, which the checks show to be the
            // app's handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // The last logged line carries error code 99, the user id, the exception and its
            // cause.
            String line = AndroidLogger.instance.lines.get(AndroidLogger.instance.lines.size() - 1);
            assertTrue(line.contains("ErrorCode=99"));
            assertTrue(line.contains("UserId=" + golf.getIdentity().pId()));
            assertTrue(line.contains("java.lang.IllegalStateException: boom"));
            assertTrue(line.contains("java.lang.RuntimeException: root"));
            assertEquals(1, handedOn.size());
            // The same exception object is passed on exactly once to the previous handler.
            assertSame(crash, handedOn.get(0));
        } finally {
            // Restores the JVM-wide default handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
