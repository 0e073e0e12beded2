/*
 * Tracks the Google Play Games screen-capture overlay for the activity and exposes its state as
 * small integer codes. startRecordingWithAudio marks the state pending, asks the Videos API for
 * the capture state and, if the overlay is not yet visible, launches it through showVideoOverlay.
 * onActivityResult then maps the overlay activity's result to shown or dismissed. Callers keep
 * asking getOverlayState, which fires an asynchronous capture-state query through Polling, so each
 * answer reflects earlier results. The polling flag, the overlay state and couldBeDismissed are
 * shared between these paths and the result callbacks.
 */
package com.solneren.android.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.VideoConfiguration;
import com.google.android.gms.games.video.Videos;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Lint is told the class targets Lollipop; the constructor still checks the API level before
 * reporting availability.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PDScreenCapture {

    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_UNKNOWN = 0;

    private static final String TAG = "#PDScreenCapture";

    //ACTIVITY_REQUESTCODE for showVideoOverlay.
    private final int ACTIVITY_REQUESTCODE = 777;
    private PDMainActivity mActivity;

    private boolean mIsAvailable = false;

    /**
     * Polling cycle: UNKNOWN and WAITING both allow a new query, while POLLING blocks further
     * queries until the timer in the result callback moves the flag back to WAITING.
     */
    private static int CAPTURE_POLLING_STATE_UNKNOWN = 0;
    private static int CAPTURE_POLLING_STATE_WAITING = 1;
    private static int CAPTURE_POLLING_STATE_POLLING = 2;
    private int mPollingState = CAPTURE_POLLING_STATE_UNKNOWN;

    //CAPTURE_OVERLAY_STATE_ values
    private final int CAPTURE_OVERLAY_STATE_UNKNOWN = 0;
    /**
     * These codes are what getOverlayState and getState hand to callers, so changing a value
     * changes what callers see; PENDING is only visible through getState.
     */
    private final int CAPTURE_OVERLAY_STATE_CAPTURE_STARTED = 1;
    private final int CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED = 2;
    private final int CAPTURE_OVERLAY_STATE_DISMISSED = 3;
    private final int CAPTURE_OVERLAY_STATE_SHOWN = 4;
    private final int CAPTURE_OVERLAY_STATE_PENDING = 5;

    private int mOverlayState = CAPTURE_OVERLAY_STATE_UNKNOWN;
    //Overlay can only be dismissed if it has been shown before, otherwise it is just not present yet
    private boolean couldBeDismissed = false;

    public static boolean mIsRecording = false;


    /**
     * Availability is decided only by the device API level; nothing here contacts the service.
     */
    public PDScreenCapture(PDMainActivity activity) {

        mActivity = activity;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new VideoConfiguration.Builder(1, 0).build();

            mIsAvailable = true;
        }
    }


    /**
     * Starts at -1, a value no state uses, so the first debug call of getOverlayState always logs.
     */
    private int mOverlayStateLast = -1;

    /**
     * Appends the name of the current state to the given label and logs it only in debug builds;
     * codes outside the known set are logged as their number.
     */
    private void logOverlayState(String location) {

        switch (mOverlayState) {
            case CAPTURE_OVERLAY_STATE_UNKNOWN:
                location += " CAPTURE_OVERLAY_STATE_UNKNOWN";
                break;
            case CAPTURE_OVERLAY_STATE_CAPTURE_STARTED:
                location += " CAPTURE_OVERLAY_STATE_CAPTURE_STARTED";
                break;
            case CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED:
                location += " CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED";
                break;
            case CAPTURE_OVERLAY_STATE_DISMISSED:
                location += " CAPTURE_OVERLAY_STATE_DISMISSED";
                break;
            case CAPTURE_OVERLAY_STATE_SHOWN:
                location += " CAPTURE_OVERLAY_STATE_SHOWN";
                break;
            case CAPTURE_OVERLAY_STATE_PENDING:
                location += " CAPTURE_OVERLAY_STATE_PENDING";
                break;
            default:
                location += " Unknown:" + mOverlayState;
        }

        if (PDMainActivity.DEBUG){
        Log.d(TAG, location);
        }
    }

    private void setOverlayState(int state) {
        mOverlayState = state;
        logOverlayState("setOverlayState");
    }

    /**
     * When the game client is not connected the answer is true regardless of the API level; only a
     * connected client falls through to the flag set in the constructor. For example, a
     * disconnected device on API 19 reports true, a connected one false.
     */
    public boolean IsAvailable() {

        //We return true since we can presume it is available. This is in case google services are not connected.
        if (!mActivity.GetGameClientManagerGoogle().GetIsConnected()) {
            return true;
        }

        return mIsAvailable;
    }

    /**
     * Issues a capture-state query only when no query is outstanding; it is driven by
     * getOverlayState.
     */
    public void Polling() {

        //We do not have a capture state, request it
        if (mPollingState == CAPTURE_POLLING_STATE_WAITING || mPollingState == CAPTURE_POLLING_STATE_UNKNOWN) {

            // Set before the request so repeated getOverlayState calls do not stack queries while
            // this one is outstanding.
            mPollingState = CAPTURE_POLLING_STATE_POLLING;

            PendingResult<Videos.CaptureStateResult> result = Games.Videos.getCaptureState(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient());
            // The callback waits at most 500 ms; after that it is called with a non-success result
            // instead of the state.
            result.setResultCallback(new ResultCallback<Videos.CaptureStateResult>() {
                @Override
                public void onResult(Videos.CaptureStateResult stateResult) {

                    if (stateResult != null) {

                        if (stateResult.getCaptureState() != null){

                            // A visible overlay is remembered as seen, and capturing maps to
                            // STARTED while not capturing maps to STOPPED.
                            if (stateResult.getCaptureState().isOverlayVisible()) {
                                couldBeDismissed = true;
                                if (!stateResult.getCaptureState().isCapturing()) {
                                    setOverlayState(CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED);
                                } else {
                                    setOverlayState(CAPTURE_OVERLAY_STATE_CAPTURE_STARTED);
                                }
                            }
                            else if (couldBeDismissed) {
                                // An overlay gone after having been seen counts as dismissed; if
                                // it was never seen, the state is left as it is, so a PENDING
                                // start is not cut short while the overlay is still being
                                // launched.
                                setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
                            }
                        }else{
                            // A result with no capture state ends as dismissed even if the overlay
                            // was never seen.
                            setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
                        }
                    }

                    // Reached even when stateResult is null, so polling resumes: 500 ms after a
                    // result the flag returns to WAITING and the next getOverlayState call queries
                    // again.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPollingState = CAPTURE_POLLING_STATE_WAITING;
                            // One task per timer, so its thread ends here.
                            timer.cancel();
                        }
                    }, 500);//.5 sec

                }//end of onResult


            }, 500, TimeUnit.MILLISECONDS);

        }
    }

    /**
     * The poll it starts finishes asynchronously, so the returned code comes from earlier queries
     * or the other setters. PENDING is reported as STOPPED; right after startRecordingWithAudio
     * this returns 2, not 5.
     */
    public int getOverlayState() {
        Polling();

        //Log
        if (PDMainActivity.DEBUG){
        if (mOverlayStateLast != mOverlayState) {
            mOverlayStateLast = mOverlayState;
            logOverlayState("getOverlayState");
        }
        }

        if (mOverlayState == CAPTURE_OVERLAY_STATE_PENDING) {
            return CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED;
        }

        return mOverlayState;
    }

    /**
     * Raw state without polling or mapping, so PENDING (5) can be returned here.
     */
    public int getState() {
        return mOverlayState;
    }


    public boolean hasRecording() {
        return true;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public boolean isRecordingWithAudio() {
        return mIsRecording;
    }


    /**
     * Expected to be forwarded from the activity; only results for the overlay request code change
     * the state, and result codes other than cancelled or OK leave it untouched.
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == ACTIVITY_REQUESTCODE) {

            //          showVideoOverlay
            if (resultCode == Activity.RESULT_CANCELED) {
                setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
            }
            if (resultCode == Activity.RESULT_OK) {
                setOverlayState(CAPTURE_OVERLAY_STATE_SHOWN);
            }
        }
    }

    public void onResume() {
      	// Unlike the other queries in this class, this one first checks for a missing activity or
      	// client manager, and it is skipped while a start is pending.
      	if (mOverlayState != CAPTURE_OVERLAY_STATE_PENDING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mActivity != null && mActivity.GetGameClientManagerGoogle() != null) {
            // check the capture state
            PendingResult<Videos.CaptureStateResult> result = Games.Videos.getCaptureState(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient());
            result.setResultCallback(new ResultCallback<Videos.CaptureStateResult>() {
                @Override
                public void onResult(Videos.CaptureStateResult stateResult) {
                    if (stateResult != null && stateResult.getCaptureState() != null) {
                        stateResult.getCaptureState().isOverlayVisible();
                    }
                }
            }, 2, TimeUnit.SECONDS);

        }
    }

    /**
     * If capture is supported, the overlay activity is started with the class's request code so
     * its result comes back through onActivityResult.
     */
    public void showVideoOverlay(View contentView) {
        if (Games.Videos.isCaptureSupported(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient())) {

            Intent intent = Games.Videos.getCaptureOverlayIntent(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient());
            mActivity.startActivityForResult(intent, ACTIVITY_REQUESTCODE);

            // WAITING lets the next getOverlayState call query at once, even if an earlier poll's
            // timer has not fired yet.
            mPollingState = CAPTURE_POLLING_STATE_WAITING;
        }
        else{
            // Unsupported capture is reported as dismissed, moving the state off PENDING.
            setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
        }
    }

    public void showView() {}
    
    public void showWatchView() {}

    public void startRecording() {}

    /**
     * Starts a capture attempt; the caller then watches getOverlayState until the overlay is
     * shown, capturing or dismissed.
     */
    public void startRecordingWithAudio() {

        // Cleared so a not-visible poll before the new overlay appears is not taken as a dismissal
        // carried over from an earlier session.
        couldBeDismissed = false;
        // If the client is not connected or capture is unsupported, nothing below changes this,
        // and the state stays PENDING until a poll or an activity result moves it.
        setOverlayState(CAPTURE_OVERLAY_STATE_PENDING);

        try {
            if (mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().isConnected()) {

                if (Games.Videos.isCaptureSupported(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient())) {

                    // check the capture state
                    PendingResult<Videos.CaptureStateResult> result = Games.Videos.getCaptureState(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient());
                    result.setResultCallback(new ResultCallback<Videos.CaptureStateResult>() {
                        @Override
                        public void onResult(Videos.CaptureStateResult stateResult) {

                            // A result without a capture state (timed out or failed) ends the
                            // attempt as an exception does. Otherwise show the overlay only if it
                            // is not up already.
                            if (stateResult.getCaptureState() == null) {
                                setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
                            } else if (!stateResult.getCaptureState().isOverlayVisible()) {
                                // When the overlay is already visible nothing is launched, and the
                                // state stays PENDING until polling sees the overlay and sets
                                // STARTED or STOPPED.
                                showVideoOverlay(mActivity.getSurfaceView().getRootView());
                            }
                        }//end onResult
                    }, 2, TimeUnit.SECONDS);

                }
            }

        } catch (Exception e){

            // Any exception while reaching the client, such as a missing client manager, also ends
            // the attempt as dismissed.
            setOverlayState(CAPTURE_OVERLAY_STATE_DISMISSED);
            Log.d(TAG, "Screen Recording Exception " + e.toString());
        }

    }

    public void stopRecording() {}

}
