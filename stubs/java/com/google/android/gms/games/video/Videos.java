// Stand-in for Play Games' video capture API: the capture overlay is the Play Games app's own
// window, which the player works; a test sets what the player did with setCaptureStateForTest.
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class Videos {
    private static boolean sOverlayVisible;
    private static boolean sCapturing;

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public static class CaptureState {
        private final boolean mOverlayVisible;
        private final boolean mCapturing;

        CaptureState(boolean overlayVisible, boolean capturing) {
            mOverlayVisible = overlayVisible;
            mCapturing = capturing;
        }

        public boolean isOverlayVisible() {
            return mOverlayVisible;
        }

        public boolean isCapturing() {
            return mCapturing;
        }
    }

    public static class CaptureStateResult implements com.google.android.gms.common.api.Result {
        private final CaptureState mCaptureState;

        CaptureStateResult(CaptureState captureState) {
            mCaptureState = captureState;
        }

        @Override
        public com.google.android.gms.common.api.Status getStatus() {
            return new com.google.android.gms.common.api.Status(mCaptureState == null ? CommonStatusCodes.SIGN_IN_REQUIRED : CommonStatusCodes.SUCCESS);
        }

        /** Null when the client is not connected. */
        public CaptureState getCaptureState() {
            return mCaptureState;
        }
    }

    /** For tests: whether the player has the overlay up and is recording with it. */
    public static void setCaptureStateForTest(boolean overlayVisible, boolean capturing) {
        sOverlayVisible = overlayVisible;
        sCapturing = capturing;
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        return client.isConnected();
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY")
                .putExtra("accountName", client.getAccountName());
    }

    public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
        return new PendingResult<>(new CaptureStateResult(client.isConnected() ? new CaptureState(sOverlayVisible, sCapturing) : null));
    }
}
