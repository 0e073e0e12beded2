// Stand-in for CameraX's ImageProxy: one camera frame, RGBA_8888 rows without padding in plane 0.
package androidx.camera.core;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        ByteBuffer getBuffer();
    }

    PlaneProxy[] getPlanes();

    int getWidth();

    int getHeight();

    @Override
    void close();

    /** The frame as an ARGB_8888 bitmap. */
    default Bitmap toBitmap() {
        ByteBuffer rgba = getPlanes()[0].getBuffer();
        int[] colors = new int[getWidth() * getHeight()];
        for (int i = 0; i < colors.length; i++) {
            int p = i * 4;
            colors[i] = (rgba.get(p + 3) & 0xff) << 24 | (rgba.get(p) & 0xff) << 16
                    | (rgba.get(p + 1) & 0xff) << 8 | (rgba.get(p + 2) & 0xff);
        }
        return Bitmap.createBitmap(colors, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }
}
