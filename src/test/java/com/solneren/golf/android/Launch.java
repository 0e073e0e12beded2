package com.solneren.golf.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDRenderer;
import com.solneren.android.core.PDSplashActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the app from its launcher as Android would, and reads the engine stand-in. */
public final class Launch {
    private Launch() {
    }

    /** An installed app is signed; the host's package manager reports the signature. */
    public static void signPackage() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
    }

    /** Launcher -> Golf, through create, start and resume. */
    public static ActivityController<Golf> app() {
        PDSplashActivity splash = Robolectric.buildActivity(PDSplashActivity.class).setup().get();
        return app(shadowOf(splash).getNextStartedActivity());
    }

    public static ActivityController<Golf> app(Intent intent) {
        signPackage();
        return Robolectric.buildActivity(Golf.class, intent).setup();
    }

    /** The GL thread's part: surface created and sized, then some frames. */
    public static void frames(Golf golf, int frames) {
        PDRenderer renderer = golf.getSurfaceView().getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
    }

    /** The engine's configuration with LINES after it (a later line overrides); clear "pdandroid.params" after. */
    public static void params(String lines) throws Exception {
        File params = File.createTempFile("engine", ".properties");
        params.deleteOnExit();
        String defaults = new String(Files.readAllBytes(Paths.get("stubs/native/engine.properties")), StandardCharsets.UTF_8);
        Files.write(params.toPath(), (defaults + lines + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("pdandroid.params", params.getPath());
    }

    /** What the engine last received through the named native. */
    public static String engine(String name) {
        return PDNativeMethods.getPARAMString("engine." + name);
    }

    public static int count(String name) {
        return Integer.parseInt(PDNativeMethods.getPARAMString("engine." + name + ".count"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the destroy, whose System.exit(0) is stopped rather than ending the test JVM. */
    @SuppressWarnings("removal")
    public static void destroy(ActivityController<Golf> app) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            app.destroy();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
