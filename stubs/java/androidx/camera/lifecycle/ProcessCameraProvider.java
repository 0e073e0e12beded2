// Stand-in for CameraX's ProcessCameraProvider: the back camera sees the image file named by the
// system property "pdcamera.frame" (read when the analysis is bound) and, while the owner is
// started, sends it to the analysis as RGBA_8888 frames, the next once the last is closed.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The named image is read once at bind time, and its ARGB ints are repacked as R, G, B, A bytes. A
 * daemon thread then polls the owner's lifecycle every 33 ms. It delivers a fresh copy of the
 * bytes only while the owner is at least STARTED, and only when the previous Frame has released
 * the single permit of the shared semaphore. The thread ends on DESTROYED, or on the interrupt
 * from unbindAll or a later bind.
 */
public class ProcessCameraProvider {
    /** Names the image file (PNG, JPEG, BMP, GIF) that the camera sees. */
    public static final String FRAME_PROPERTY = "pdcamera.frame";
    private static final long FRAME_MILLIS = 33;
    private static final ProcessCameraProvider sProvider = new ProcessCameraProvider();

    private Thread mCamera;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        // The context is ignored, and the future is already done with one shared provider, so
        // addListener hands its listener to the executor at once. CameraX's future completes after
        // its camera setup.
        return new Ready();
    }

    /** Starts the camera for analysis; with no readable image file named, it sends nothing. */
    public synchronized void bindToLifecycle(final LifecycleOwner owner, CameraSelector selector, final ImageAnalysis analysis) {
        // The selector is ignored, so any selector gets the same image; CameraX uses it to choose
        // the camera.
        unbindAll();
        String path = System.getProperty(FRAME_PROPERTY);
        BufferedImage image = null;
        try {
            image = ImageIO.read(new File(path));
        } catch (Exception e) {
        }
        if (image == null)
            return;
        final int width = image.getWidth();
        final int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        final byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        mCamera = new Thread(new Runnable() {
            public void run() {
                Semaphore free = new Semaphore(1);
                try {
                    while (owner.getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && free.tryAcquire())
                            analysis.deliver(new Frame(rgba.clone(), width, height, free));
                        Thread.sleep(FRAME_MILLIS);
                    }
                } catch (InterruptedException e) {
                }
            }
        }, "camera");
        mCamera.setDaemon(true);
        mCamera.start();
    }

    public synchronized void unbindAll() {
        if (mCamera != null) {
            mCamera.interrupt();
            mCamera = null;
        }
    }

    private static class Ready implements ListenableFuture<ProcessCameraProvider> {
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isDone() {
            return true;
        }

        public ProcessCameraProvider get() {
            return sProvider;
        }

        public ProcessCameraProvider get(long timeout, TimeUnit unit) {
            return sProvider;
        }
    }

    private static class Frame implements ImageProxy {
        private final ByteBuffer mRgba;
        private final int mWidth;
        private final int mHeight;
        private Semaphore mFree;

        Frame(byte[] rgba, int width, int height, Semaphore free) {
            mRgba = ByteBuffer.wrap(rgba);
            mWidth = width;
            mHeight = height;
            mFree = free;
        }

        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[] { new PlaneProxy() {
                public ByteBuffer getBuffer() {
                    return mRgba;
                }
            } };
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public synchronized void close() {
            if (mFree != null) {
                mFree.release();
                mFree = null;
            }
        }
    }
}
