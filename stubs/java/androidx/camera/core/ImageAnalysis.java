// Stand-in for CameraX's ImageAnalysis: hands each camera frame to the analyzer on its executor.
package androidx.camera.core;

import java.util.concurrent.Executor;

public class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor mExecutor;
    private volatile Analyzer mAnalyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        mExecutor = executor;
        mAnalyzer = analyzer;
    }

    /** Called by the camera with each frame; without an analyzer the frame is closed unread. */
    public void deliver(final ImageProxy image) {
        final Analyzer analyzer = mAnalyzer;
        if (analyzer == null) {
            image.close();
            return;
        }
        mExecutor.execute(new Runnable() {
            public void run() {
                analyzer.analyze(image);
            }
        });
    }

    public static class Builder {
        // The camera stand-in makes RGBA_8888 frames only, and the next one only once the last
        // is closed: the format and strategy the code asks for.
        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
