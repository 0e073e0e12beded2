// Stand-in for CameraX's CameraSelector: the one camera there is, the back camera.
package androidx.camera.core;

public class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
