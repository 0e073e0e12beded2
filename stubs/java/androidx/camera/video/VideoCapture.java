// Stand-in for CameraX's VideoCapture: only imported (video is never recorded).
package androidx.camera.video;

public class VideoCapture<T> {
}
