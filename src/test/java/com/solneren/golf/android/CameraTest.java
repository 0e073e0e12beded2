/*
 * Tests the camera calls of PDNativeMethods on a launched Golf: feature and permission checks, and
 * a QR overlay added to the activity's content view. Frames come from a PNG whose path is put in
 * the pdcamera.frame property; Launch.count and Launch.engine report the ANDCameraRGBA8 messages
 * sent to the engine, and JAVA_QRCode_IsQRRecognized returns the decoded text. Permission answers
 * are delivered as activity results for the request intent. Every test stops the overlay and
 * destroys the activity in tearDown, so no camera keeps sending frames into the next test.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solneren.android.core.PDNativeMethods;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The camera's state and permission, and a QR code in the camera's frame read back as text. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * The request code expected on each camera permission request.
     */
    private static final int REQUEST_CAMERA = 3;
    /**
     * The permission names echoed back in the simulated answer; they must match what was
     * requested.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Kept in a field so tearDown can stop the camera even when a test fails midway.
     */
    private ActivityController<Golf> app;

    @After
    public void tearDown() {
        // Cleared so the next test never reads a frame file written for this one.
        System.clearProperty("pdcamera.frame");
        if (app != null) {
            // Stops the overlay before destroying the activity, so frames stop reaching the
            // engine.
            app.get().getNativeMethods().JAVA_QRCode_StopOverlay();
            Launch.destroy(app);
        }
    }

    @Test
    public void cameraAvailableWithTheFeature() {
        app = Launch.app();
        PDNativeMethods nm = app.get().getNativeMethods();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

        // Availability follows the FEATURE_CAMERA system feature at call time, with no caching.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertEquals(0, nm.JAVA_CAMERA_IsAvailable());
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertEquals(1, nm.JAVA_CAMERA_IsAvailable());
    }

    @Test
    public void permissionAskedUntilGranted() {
        app = Launch.app();
        Golf golf = app.get();
        PDNativeMethods nm = golf.getNativeMethods();

        // Without the permission the call returns 0 and also requests it with code 3.
        assertEquals(0, nm.JAVA_CAMERA_GetPermission());
        assertEquals(REQUEST_CAMERA, shadowOf(golf).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(golf).getLastRequestedPermission().requestedPermissions[0]);

        // Once granted, the next call returns 1 with no answer delivered to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, nm.JAVA_CAMERA_GetPermission());
    }

    @Test
    public void qrCodeInTheFrameComesBackAsText() throws Exception {
        // The nanoTime suffix makes the text unique, so a code left from earlier work cannot pass
        // the check.
        String text = "camera-test " + System.nanoTime();
        System.setProperty("pdcamera.frame", writeFrame(text, 240).getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app = Launch.app();
        Golf golf = app.get();
        PDNativeMethods nm = golf.getNativeMethods();
        ViewGroup content = golf.findViewById(android.R.id.content);
        int children = content.getChildCount();

        // The arguments run x, y, height, width: x 10.9 becomes leftMargin 10 by truncation, 300
        // becomes the height and 400 the width.
        nm.JAVA_QRCode_StartOverlay(10.9f, 20, 300, 400, "", "", 0);
        Launch.idle();
        assertEquals(1, nm.JAVA_CAMERA_IsActive());
        assertEquals(children + 1, content.getChildCount());
        View overlay = content.getChildAt(children);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(400, params.width);
        assertEquals(300, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);

        assertEquals(text, awaitCode(nm, 5000));
        // The newest frame message starts with the frame's 240 width and height; its last field
        // follows the display rotation, 0 here and 90 after the rotation test.
        assertEquals("240,240,90,0", Launch.engine("ANDCameraRGBA8"));

        // Clearing resets the recognized text to "", so a later read does not report the old code.
        nm.JAVA_QRCode_ClearCurrentCode();
        assertEquals("", nm.JAVA_QRCode_IsQRRecognized());

        // Starting again while shown keeps the one overlay.
        nm.JAVA_QRCode_StartOverlay(10, 20, 300, 400, "", "", 0);
        Launch.idle();
        assertEquals(children + 1, content.getChildCount());

        // Stopping removes the overlay view at once and marks the camera inactive.
        nm.JAVA_QRCode_StopOverlay();
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        assertEquals(children, content.getChildCount());
        assertCameraStopped();
        // Lets pending work run before the next clear and restart.
        Launch.idle();
        nm.JAVA_QRCode_ClearCurrentCode();

        // Started again on a frame without a code: frames reach the engine, no text comes back.
        System.setProperty("pdcamera.frame", writeFrame(null, 160).getPath());
        int frames = Launch.count("ANDCameraRGBA8");
        nm.JAVA_QRCode_StartOverlay(10, 20, 300, 400, "", "", 0);
        Launch.idle();
        assertEquals(1, nm.JAVA_CAMERA_IsActive());
        assertEquals("", awaitCode(nm, 1000));
        // At least three more frame messages since the restart show the camera is still streaming.
        assertTrue(Launch.count("ANDCameraRGBA8") > frames + 2);
        assertEquals("160,160,90,0", Launch.engine("ANDCameraRGBA8"));
    }

    @Test
    public void overlayStartsOnlyOnceTheAskedPermissionIsGranted() throws Exception {
        String text = "granted " + System.nanoTime();
        System.setProperty("pdcamera.frame", writeFrame(text, 200).getPath());
        app = Launch.app();
        Golf golf = app.get();
        PDNativeMethods nm = golf.getNativeMethods();
        ViewGroup content = golf.findViewById(android.R.id.content);
        int children = content.getChildCount();

        // Refused: asked for, no overlay.
        nm.JAVA_QRCode_StartOverlay(10, 20, 300, 400, "", "", 0);
        // Without permission the start only asks for it and adds no overlay.
        Launch.idle();
        assertEquals(REQUEST_CAMERA, shadowOf(golf).getLastRequestedPermission().requestCode);
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        answerPermission(golf, PackageManager.PERMISSION_DENIED);
        Launch.idle();
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        assertEquals(children, content.getChildCount());

        // Then the engine asks for the permission alone: a grant does not bring the refused overlay.
        assertEquals(0, nm.JAVA_CAMERA_GetPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(golf, PackageManager.PERMISSION_GRANTED);
        Launch.idle();
        // Granting that lone request must not bring back the overlay that was refused earlier.
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        assertEquals(children, content.getChildCount());
        // Revoked again so the next start has to ask once more.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);

        // Granted: the overlay the engine asked for shows and reads the code; the frames carry
        // the display's rotation.
        shadowOf(golf.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Launch.frames(golf, 1);
        nm.JAVA_QRCode_StartOverlay(10, 20, 300, 400, "", "", 0);
        Launch.idle();
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        // Granting plus the answer to the request made by this start opens the pending overlay.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(golf, PackageManager.PERMISSION_GRANTED);
        Launch.idle();
        assertEquals(1, nm.JAVA_CAMERA_IsActive());
        assertEquals(text, awaitCode(nm, 5000));
        assertEquals("200,200,90,90", Launch.engine("ANDCameraRGBA8"));

        // A tap on the overlay closes it.
        View overlay = content.getChildAt(children);
        // Guards against clicking the game surface instead of the overlay.
        assertNotSame(golf.getSurfaceView(), overlay);
        // A click closes the overlay: the camera becomes inactive and the view is detached.
        overlay.performClick();
        assertEquals(0, nm.JAVA_CAMERA_IsActive());
        assertSame(null, overlay.getParent());
        assertCameraStopped();
    }

    /** The user's answer to the last permission request, delivered to the activity as the system does. */
    private static void answerPermission(Golf golf, int result) {
        Intent request = null;
        // Drains every started activity and keeps the last permission request intent; if none is
        // found, request stays null.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(golf).getNextStartedActivityForResult()) != null;)
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()))
                request = started.intent;
        // Delivers RESULT_OK with one result per requested name, the form the system uses for
        // permission answers.
        shadowOf(golf).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, CAMERA)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    /** A PNG file of a QR code holding text, with its quiet zone; a white one when text is null. */
    private File writeFrame(String text, int size) throws Exception {
        // new BitMatrix(size) has every bit clear, so a null text gives a white frame; the encoder
        // output includes the quiet zone.
        BitMatrix matrix = text == null ? new BitMatrix(size) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        // A temp file deleted at JVM exit, so runs leave no frames behind.
        File file = File.createTempFile("frame", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The camera's thread sends frames; the scanner's answer comes back on the main thread. */
    private static String awaitCode(PDNativeMethods nm, int millis) throws InterruptedException {
        // Polls every 50 ms and stops early once text appears: 5000 ms gives at most 100 tries,
        // 1000 ms gives 20.
        for (int i = 0; i < millis / 50 && nm.JAVA_QRCode_IsQRRecognized().isEmpty(); i++) {
            Launch.idle();
            Thread.sleep(50);
        }
        // Returns "" when nothing was recognized in time, which the blank-frame check expects.
        return nm.JAVA_QRCode_IsQRRecognized();
    }

    /** Once stopped, the camera sends no more frames (one already being read may finish). */
    private static void assertCameraStopped() throws InterruptedException {
        // The first pause lets a frame already being read finish before counting.
        Thread.sleep(150);
        int frames = Launch.count("ANDCameraRGBA8");
        Thread.sleep(300);
        // The count must stay the same over a further 300 ms, so no new frame was sent.
        assertEquals(frames, Launch.count("ANDCameraRGBA8"));
    }
}
