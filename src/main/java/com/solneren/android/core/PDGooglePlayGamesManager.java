/*
 * Connects to Google Play Games for PDMainActivity and tracks whether the player wants to be
 * signed in. onCreateGameClient must run first, because every other method uses the
 * GoogleApiClient and mActivity it sets. The login choice is kept as a string in the native
 * key-value store. onStartGameClient reads it to decide whether to connect and whether failures
 * may show resolution UI, and onStopGameClient writes it back before disconnecting. onConnected
 * caches account, achievements and player stats for SubmitAchievement and getPlayerStat. Failures
 * flow through onConnectionFailed into a resolution activity or an error dialog, whose results
 * return through onActivityResult and onActivityResultGameClient.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;

import java.util.HashMap;
import java.util.Map;

public class PDGooglePlayGamesManager extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Persisted by setLoginState and getLoginState as "", "SignedIn", "SignedOut" and "Cancelled"
     * respectively.
     */
    private enum eGAMECENTERLOGIN {
        eGAMECENTERLOGIN_UNDEFINED,
        eGAMECENTERLOGIN_SIGNEDIN,
        eGAMECENTERLOGIN_SIGNEDOUT,
        eGAMECENTERLOGIN_CANCELLED
    }

    /**
     * Bundle key that carries the connection error code into ErrorDialogFragment.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String GCLoginKey = "GameCenterLogin";
    /**
     * Both codes are 1001.
     * onActivityResultGameClient relies on resolution and error-dialog results sharing this code.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    /**
     * ErrorDialogFragment also passes this code as its dialog's request code.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private final String TAG;
    /**
     * Keyed by achievement id and filled asynchronously after onConnected. Values are frozen
     * copies, so they stay valid after the result buffer is released.
     */
    Map<String, Achievement> mAchievements;
    private PDMainActivity mActivity;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Holds the account name or the player id, depending on the contacts permission. It is ""
     * until the first connect.
     */
    private String mGooglePlayAccount;
    private String mGooglePlayAccountId;
    private Stats.LoadPlayerStatsResult mGooglePlayerStats;
    /**
     * True while a resolution activity or error dialog is showing. While set, onStartGameClient
     * does not connect and onConnectionFailed starts no second resolution. It is cleared by
     * onActivityResultGameClient and onDialogDismissed.
     */
    private boolean mResolvingError;
    /**
     * Set only by onStartGameClient, and true only when no login state is stored. With it false,
     * connection failures are ignored without any UI.
     */
    public boolean mAllowAccountChooserPopup;
    /**
     * While true, onActivityResultGameClient treats any incoming result as a connect attempt and
     * then clears it.
     */
    public boolean mPlayerClickedToConnect;
    /**
     * Null until checkPlayerStats succeeds; getPlayerStat returns -1 while it is null.
     */
    private PlayerStats stats;

    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // The error code comes from the arguments set in showErrorDialog. Dismissing the
            // dialog clears mResolvingError through the activity's manager.
            return GooglePlayServicesUtil.getErrorDialog(args.getInt(PDGooglePlayGamesManager.DIALOG_ERROR), getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((PDMainActivity) getActivity()).GetGameClientManagerGoogle().onDialogDismissed();
        }
    }

    public PDGooglePlayGamesManager() {
        this.TAG = "#GoogleAPIClient";
        this.mGooglePlayAccount = "";
        this.mAchievements = new HashMap<>();
        this.mResolvingError = false;
        this.stats = null;
    }

    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(this.mActivity.getSupportFragmentManager(), "errordialog");
    }

    public void Connect() {
        this.mGoogleApiClient.connect();
    }

    /**
     * Events are dropped silently when the client is not connected.
     */
    void Event(String eventId, int value) {
        if (GetIsConnected()) {
            Games.Events.increment(this.mGoogleApiClient, eventId, value);
        }
    }

    /**
     * Returns the live cache, which the achievements load callback may still be filling.
     */
    public Map<String, Achievement> GetAchievements() {
        return this.mAchievements;
    }

    public GoogleApiClient GetGoogleApiClient() {
        return this.mGoogleApiClient;
    }

    public String GetGooglePlayAccount() {
        return this.mGooglePlayAccount;
    }

    public boolean GetIsConnected() {
        return this.mGoogleApiClient.isConnected();
    }

    public void ShowAchievements() {
        // Request code 0 matches the branch in onActivityResultGameClient that reconnects or signs
        // out.
        this.mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(this.mGoogleApiClient), 0);
    }

    /**
     * Only acts on achievements loaded in onConnected, so unknown names are ignored. An achievement
     * already unlocked gets no second unlock. Values under 100 never unlock.
     */
    public void SubmitAchievement(String achievename, float percentComplete) {
        boolean notAlreadyUnlocked = true;
        Achievement achievement = this.mActivity.GetGameClientManagerGoogle().GetAchievements().get(achievename);
        if (achievement != null) {
            Achievement achieveTmp = this.mAchievements.get(achievename);
            if (achieveTmp.getState() == Achievement.STATE_UNLOCKED) {
                notAlreadyUnlocked = false;
            }
            if (percentComplete >= 100.0f && notAlreadyUnlocked) {
                Games.Achievements.unlock(this.mGoogleApiClient, achievename);
            }
        }
    }

    /**
     * Asynchronous: stats is replaced later on the callback, only on success, so a failed load
     * keeps the previous value. Passing false allows cached data.
     */
    public void checkPlayerStats() {
        Games.Stats.loadPlayerStats(this.mGoogleApiClient, false).setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
            @Override
            public void onResult(Stats.LoadPlayerStatsResult result) {
                Status status = result.getStatus();
                if (status.isSuccess()) {
                    stats = result.getPlayerStats();
                }
            }
        });
    }

    /**
     * The stored string is read on every call. A string that matches none of the labels maps to
     * UNDEFINED, the same as "".
     */
    eGAMECENTERLOGIN getLoginState() {
        eGAMECENTERLOGIN eGCL = eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED;
        String retval = this.mActivity.getNativeMethods().JAVA_GetValue(GCLoginKey);
        if (retval.equals("")) {
            eGCL = eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED;
        } else if (retval.equals("SignedIn")) {
            eGCL = eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDIN;
        } else if (retval.equals("SignedOut")) {
            eGCL = eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT;
        } else if (retval.equals("Cancelled")) {
            eGCL = eGAMECENTERLOGIN.eGAMECENTERLOGIN_CANCELLED;
        }
        return eGCL;
    }

    /**
     * statName must equal one of the ten labels exactly. An unknown name shows a native message
     * box and returns -1, the same value returned before stats load. Integer stats such as days or
     * sessions are widened to float.
     */
    public float getPlayerStat(String statName) {
        float retval = -1.0f;
        if (this.stats != null) {
            switch (statName) {
                case "Average session length":
                    retval = this.stats.getAverageSessionLength();
                    break;
                case "Churn probability":
                    retval = this.stats.getChurnProbability();
                    break;
                case "Days since last played":
                    retval = this.stats.getDaysSinceLastPlayed();
                    break;
                case "Number of purchases":
                    retval = this.stats.getNumberOfPurchases();
                    break;
                case "Number of sessions":
                    retval = this.stats.getNumberOfSessions();
                    break;
                case "Session percentile":
                    retval = this.stats.getSessionPercentile();
                    break;
                case "Spend percentile":
                    retval = this.stats.getSpendPercentile();
                    break;
                case "Spend probability":
                    retval = this.stats.getSpendProbability();
                    break;
                case "Total spend next 28 days":
                    retval = this.stats.getTotalSpendNext28Days();
                    break;
                case "High spender probability":
                    retval = this.stats.getHighSpenderProbability();
                    break;
                default:
                    this.mActivity.getNativeMethods().JAVA_MessageBox("Unknown playerStat", statName, "OK", "");
                    break;
            }
        }
        return retval;
    }

    /**
     * Results are forwarded only for Google builds, and through the activity's manager instance
     * rather than this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.mActivity.getNativeMethods().getIsGoogle()) {
            this.mActivity.GetGameClientManagerGoogle().onActivityResultGameClient(requestCode, resultCode, data);
        }
    }

    /**
     * The checks are separate ifs, so one result can pass through several of them. For example,
     * request 1001 with RESULT_CANCELED clears mResolvingError and stores "Cancelled", so later
     * onStartGameClient calls no longer connect.
     */
    protected void onActivityResultGameClient(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            this.mResolvingError = false;
            if (resultCode == Activity.RESULT_OK && !this.mGoogleApiClient.isConnecting() && !this.mGoogleApiClient.isConnected()) {
                this.mGoogleApiClient.connect();
            }
        }
        if (requestCode == REQUEST_RESOLVE_ERROR && resultCode == Activity.RESULT_CANCELED) {
            this.mActivity.getNativeMethods().JAVA_StoreValue(GCLoginKey, "Cancelled");
        }
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            if (resultCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
                Log.i("PDGPGamesManager", "resultCode== GamesActivityResultCodes.RESULT_APP_MISCONFIGURED");
            }
            if (resultCode == GamesActivityResultCodes.RESULT_SIGN_IN_FAILED) {
                Log.i("PDGPGamesManager", "resultCode== GamesActivityResultCodes.RESULT_SIGN_IN_FAILED");
            }
        }
        // Runs for the achievements screen (code 0) or after a player-initiated connect,
        // regardless of request code.
        if (requestCode == 0 || this.mPlayerClickedToConnect) {
            this.mPlayerClickedToConnect = false;
            this.mResolvingError = false;
            if (resultCode == Activity.RESULT_OK) {
                boolean bIsConnecting = this.mGoogleApiClient.isConnecting();
                boolean bIsConnect = this.mGoogleApiClient.isConnected();
                if (!bIsConnecting && !bIsConnect) {
                    this.mGoogleApiClient.connect();
                }
            }
            // The code treats a required reconnect as the player signing out.
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                this.mGoogleApiClient.disconnect();
                setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("#GoogleAPIClient", "GoogleApiClient CONNECTED.");
        // A screen-capture helper exists only while connected; onConnectionSuspended drops it.
        this.mActivity.mScreenCapture = new PDScreenCapture(this.mActivity);
        // The account name needs the contacts permission. Without it, the player id stands in. A
        // SecurityException leaves the previous value.
        if (this.mActivity.getPermissions().hasPermission(this.mActivity.getPermissions().PDPERMISSIONS_REQUEST_CONTACTS)) {
            try {
                this.mGooglePlayAccount = Games.getCurrentAccountName(this.mGoogleApiClient);
            } catch (SecurityException e) {
            }
        } else {
            this.mGooglePlayAccount = Games.Players.getCurrentPlayerId(this.mGoogleApiClient);
        }
        // The player id is stored separately, whichever value the account field received.
        this.mGooglePlayAccountId = Games.Players.getCurrentPlayerId(this.mGoogleApiClient);
        // Caches achievements by id for SubmitAchievement.
        Games.Achievements.load(this.mGoogleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                // A failed load leaves the cache unchanged, and both paths release the result
                // buffer.
                if (result.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) {
                    AchievementBuffer buff = result.getAchievements();
                    for (int i = 0; i < buff.getCount(); i++) {
                        Achievement ach = buff.get(i);
                        String achieveID = ach.getAchievementId();
                        // freeze() copies the entry so it outlives result.release().
                        mAchievements.put(achieveID, ach.freeze());
                        if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                            ach.getCurrentSteps();
                        }
                        ach.getName();
                        ach.getState();
                    }
                    result.release();
                    return;
                }
                result.release();
            }
        });
        checkPlayerStats();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Resolution UI appears only when no resolution is already active and the popup is
        // allowed. Otherwise the failure is dropped and the client stays disconnected.
        if (!this.mResolvingError && this.mAllowAccountChooserPopup) {
            if (result.hasResolution()) {
                try {
                    this.mResolvingError = true;
                    // The flag is set before launching, so further failures during resolution are
                    // ignored until the result arrives.
                    result.startResolutionForResult(this.mActivity, REQUEST_RESOLVE_ERROR);
                    return;
                } catch (IntentSender.SendIntentException e) {
                    this.mGoogleApiClient.connect();
                    return;
                }
            }
            // Without a resolution an error dialog is shown, and the flag stays set until the
            // dialog is dismissed.
            showErrorDialog(result.getErrorCode());
            this.mResolvingError = true;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("#GoogleAPIClient", "GoogleApiClient CONNECTION SUSPENDED.");
        this.mActivity.mScreenCapture = null;
    }

    protected void onCreateGameClient(Bundle savedInstanceState, PDMainActivity activity) {
        this.mActivity = activity;
        // Registers this object as both connection and failure listener, which routes onConnected
        // and onConnectionFailed here.
        this.mGoogleApiClient = new GoogleApiClient.Builder(this.mActivity).addApi(Games.API).addScope(Games.SCOPE_GAMES).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
    }

    protected void onDestroyGameClient() {
    }

    public void onDialogDismissed() {
        this.mResolvingError = false;
    }

    protected void onPauseGameClient() {
    }

    protected void onRestartGameClient() {
    }

    protected void onResumeGameClient() {
    }

    /**
     * Nothing happens while a resolution is showing. Stored "" connects with popups allowed.
     * "SignedIn" connects with failures silent. "SignedOut" and "Cancelled" do not connect at all,
     * so only an explicit Connect() signs them in again.
     */
    protected void onStartGameClient() {
        if (!this.mResolvingError) {
            boolean bContinue = true;
            switch (getLoginState()) {
                case eGAMECENTERLOGIN_UNDEFINED:
                    this.mAllowAccountChooserPopup = true;
                    break;
                case eGAMECENTERLOGIN_SIGNEDIN:
                    this.mAllowAccountChooserPopup = false;
                    break;
                case eGAMECENTERLOGIN_SIGNEDOUT:
                    this.mAllowAccountChooserPopup = false;
                    bContinue = false;
                    break;
                case eGAMECENTERLOGIN_CANCELLED:
                    this.mAllowAccountChooserPopup = false;
                    bContinue = false;
                    break;
                default:
                    this.mAllowAccountChooserPopup = false;
                    bContinue = false;
                    break;
            }
            if (bContinue) {
                this.mGoogleApiClient.connect();
            }
        }
    }

    /**
     * If connected, it stores SignedIn. If not, only SignedIn becomes SignedOut; Cancelled and ""
     * are kept, so a cancelled sign-in does not turn into a sign-out.
     */
    protected void onStopGameClient() {
        if (this.mGoogleApiClient.isConnected()) {
            setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDIN);
        } else if (getLoginState() != eGAMECENTERLOGIN.eGAMECENTERLOGIN_CANCELLED && getLoginState() != eGAMECENTERLOGIN.eGAMECENTERLOGIN_UNDEFINED) {
            setLoginState(eGAMECENTERLOGIN.eGAMECENTERLOGIN_SIGNEDOUT);
        }
        // The client disconnects on every stop after the state has been saved.
        this.mGoogleApiClient.disconnect();
    }

    void setLoginState(eGAMECENTERLOGIN state) {
        String store = "";
        switch (state) {
            case eGAMECENTERLOGIN_UNDEFINED:
                store = "";
                break;
            case eGAMECENTERLOGIN_SIGNEDIN:
                store = "SignedIn";
                break;
            case eGAMECENTERLOGIN_SIGNEDOUT:
                store = "SignedOut";
                break;
            case eGAMECENTERLOGIN_CANCELLED:
                store = "Cancelled";
                break;
        }
        // An UNDEFINED state is stored as "", which getLoginState reads back as UNDEFINED.
        this.mActivity.getNativeMethods().JAVA_StoreValue(GCLoginKey, store);
    }
}
