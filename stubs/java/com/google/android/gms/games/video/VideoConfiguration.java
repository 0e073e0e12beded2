// Stand-in for Play Games' VideoConfiguration: the quality and mode a capture would use.
package com.google.android.gms.games.video;

public final class VideoConfiguration {
    private final int mQualityLevel;
    private final int mCaptureMode;

    private VideoConfiguration(int qualityLevel, int captureMode) {
        mQualityLevel = qualityLevel;
        mCaptureMode = captureMode;
    }

    public static final class Builder {
        private final int mQualityLevel;
        private final int mCaptureMode;

        /**
         * Unlike the real builder, this one accepts any quality level and capture mode.
         */
        public Builder(int qualityLevel, int captureMode) {
            mQualityLevel = qualityLevel;
            mCaptureMode = captureMode;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration(mQualityLevel, mCaptureMode);
        }
    }
}
