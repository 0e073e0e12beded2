/*
 * Runs the app's launch path end to end under Robolectric with native graphics. It builds the
 * splash activity and then builds Golf from the intent the splash started, so the splash must come
 * first. It calls the renderer's surface and frame callbacks by hand for three frames at 1280×720.
 * It prints each call name the engine recorded in its parameters, with its count and value.
 * Finally it lays out the window's decor view and draws it into a bitmap saved as
 * target/screenshot.png.
 */
package com.solneren.golf.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solneren.android.core.PDNativeMethods;
import com.solneren.android.core.PDRenderer;
import com.solneren.android.core.PDSplashActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app as Android would, under Robolectric, does the GL thread's
 * part for a few frames, prints what the engine received and saves a screenshot of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Launch.signPackage();
        PDSplashActivity splash = Robolectric.buildActivity(PDSplashActivity.class).setup().get();
        Golf golf = Robolectric.buildActivity(Golf.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        PDRenderer renderer = golf.getSurfaceView().getRenderer();
        // The renderer is given null GL and config objects here, so these callbacks must not need
        // them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }

        System.out.println("Engine received:");
        // "engine.calls" holds comma-separated names; each name is a key part of
        // "engine.<name>.count" and "engine.<name>".
        for (String call : PDNativeMethods.getPARAMString("engine.calls").split(",")) {
            System.out.println("  " + call + " x" + PDNativeMethods.getPARAMString("engine." + call + ".count")
                    + " (" + PDNativeMethods.getPARAMString("engine." + call) + ")");
        }

        View window = golf.getWindow().getDecorView();
        // Measuring and laying out the decor view first gives it a 1280×720 size; without them it
        // would draw nothing into the bitmap.
        window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1280, 720);
        Bitmap screenshot = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
