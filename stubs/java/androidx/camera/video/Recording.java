// Stand-in for CameraX's Recording: only imported (video is never recorded).
package androidx.camera.video;

public class Recording {
}
