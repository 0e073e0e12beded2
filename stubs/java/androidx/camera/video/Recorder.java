// Stand-in for CameraX's Recorder: only imported (video is never recorded).
package androidx.camera.video;

public class Recorder {
}
