/*
 * Wraps Google Play Games sign-in and achievements for the main activity, reading settings and
 * persisted values through the activity's native-method bridge. The constructor initializes the
 * Play Games SDK and builds the sign-in client, except on a Flexion build without the Play Games
 * app, where mGoogleSignInClient stays null. A stored SIGNEDOUT flag decides whether onResume
 * tries a silent sign-in; it becomes "Yes" when the app is missing or the achievements screen asks
 * for a reconnect, and "No" after install. isConnected polls authentication without waiting and
 * can open achievements that a failed showAchievements left pending.
 */
package com.solneren.android.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class PDGooglePlay {
    private final String TAG = "#PDGooglePlay";

    private final String SIGNEDOUT = "GOOGLE_PLAY_SIGNEDOUT";

    // request codes we use when invoking an external activity
    static int RC_SIGN_IN = 9002;
    /**
     * Matched in onActivityResult to recognise a reconnect-required result coming back from the
     * achievements screen.
     */
    static int RC_ACHIEVEMENT_UI = 9003;

    private PDMainActivity mActivity;

    private AchievementsClient mAchievementClient;
    private GamesSignInClient mGoogleSignInClient;

    /**
     * Set only by a failed showAchievements; the first isConnected call that sees the player
     * authenticated clears it and reopens achievements.
     */
    private boolean mOpenAchievementsOnSignIn = false;
    private boolean mSignInOnSignOut = false;
    private boolean mStoreClientIdOnSignIn = false;
    // The outcome of the latest finished authentication check; isConnected starts a new one.
    private volatile boolean mAuthenticated = false;

    private String mClientId = null;

    /**
     * True only when GoogleApiAvailability reports SUCCESS and the Play Games app has a launch
     * intent; isConnected uses this as its first gate.
     */
    public boolean isAvailable() {
        boolean result = isGooglePlayServicesAvailable();

        boolean playGamesInstalled = false;

        if (result) {
            playGamesInstalled = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity) == ConnectionResult.SUCCESS;
        }

        playGamesInstalled = isInstalled();

        result = result && playGamesInstalled;

        return result;
    }

    public PDGooglePlay(PDMainActivity activity) {
        mActivity = activity;

        if (mActivity.getNativeMethods().getIsGoogle()) {
            mActivity.getNativeMethods().getPARAMString("PARAM_AND_GOOGLECLIENTID");
        }

        if (mActivity.getNativeMethods().getIsFlexion()) {
            mActivity.getNativeMethods().getPARAMString("PARAM_AND_GOOGLECLIENTID_FLEXION");

            // Returning here skips SDK initialization, so the sign-in client is null; isConnected
            // still returns false first, because isAvailable also requires the app.
            if (!isInstalled()) {
                return;
            }
        }

        // The SDK is initialized before any Play Games client is requested from it.
        PlayGamesSdk.initialize(mActivity);
        mGoogleSignInClient = PlayGames.getGamesSignInClient(mActivity);

        isGooglePlayServicesAvailable();
    }

    public void onStart() {

    }

    public void onCreate(Bundle savedInstanceState, PDMainActivity activity) {

    }

    public void onRestart() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {
    }

    public void onResume() {
        // The value may be null if it was never stored; only an exact "Yes" suppresses the silent
        // sign-in.
        String signedOut = mActivity.getNativeMethods().JAVA_GetValue(SIGNEDOUT);
        if (signedOut != null && signedOut.equals("Yes")) {
            return;
        }

        signInSilently(false, false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the user signed out from the achievements UI
        if (requestCode == RC_ACHIEVEMENT_UI && resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            mAchievementClient = null;
            // Storing "Yes" before signing out makes later onResume calls skip silent sign-in
            // until install stores "No".
            mActivity.getNativeMethods().JAVA_StoreValue(SIGNEDOUT, "Yes");
            signOut();
        }
    }

    public String getId() {
        return "HELLO";
    }

    public String getSIGNEDOUTString() {
        return SIGNEDOUT;
    }

    public boolean isGooglePlayGamesInstalled() {
        return isInstalled();
    }

    public boolean isGooglePlayServicesAvailable() {
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

        if (isAvailable == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    public boolean isInstalled() {
        boolean app_installed = false;

        try {
            PackageManager pm = mActivity.getPackageManager();
            // A null launch intent means the package is absent or has no launcher entry; any
            // exception below is also treated as not installed.
            Intent intent = pm.getLaunchIntentForPackage("com.google.android.play.games");
            if (intent != null) {
                app_installed = true;
            }
        } catch (Exception e) {
            app_installed = false;
        }

        return app_installed;
    }

    private void handleConnectResult(Task<AuthenticationResult> completedTask) {
        if (completedTask.isSuccessful()) {
            // getResult is read only after isSuccessful, since a failed Task throws from
            // getResult.
            AuthenticationResult result = completedTask.getResult();
            if (result.isAuthenticated()) {

            }
        }
    }

    public void setStoreClientIdOnSignIn(boolean doWeDo) {
        mStoreClientIdOnSignIn = doWeDo;
    }

    /**
     * When the app is missing, the signed-out flag is stored and the method stops unless
     * forceRelogin is true. The client id then follows the build type; if both checks are true,
     * the Flexion id wins because it is assigned last, and with neither it keeps its previous
     * value.
     */
    public void signInSilently(boolean isLogin, boolean forceRelogin) {
        boolean isInstalled = isInstalled();

        if (!isInstalled) {
            mActivity.getNativeMethods().JAVA_StoreValue(SIGNEDOUT, "Yes");

            if (!forceRelogin)
                return;
        }

        if (mActivity.getNativeMethods().getIsGoogle()) {
            mClientId = mActivity.getNativeMethods().getPARAMString("PARAM_AND_GOOGLECLIENTID");
        }

        if (mActivity.getNativeMethods().getIsFlexion()) {
            mClientId = mActivity.getNativeMethods().getPARAMString("PARAM_AND_GOOGLECLIENTID_FLEXION");
        }
    }

    private void signOut() {
    }

    public boolean isConnected() {
        boolean playGamesInstalled = isAvailable();

        if (!playGamesInstalled) {
            return false;
        }

        // Requires mGoogleSignInClient, which exists here because isAvailable has confirmed the
        // app the constructor checks for.
        Task<AuthenticationResult> authTask = mGoogleSignInClient.isAuthenticated();

        // The check finishes later and is not awaited, so this call answers with the outcome of an
        // earlier one: false until a check has found the player authenticated.
        authTask.addOnCompleteListener(task -> mAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated());
        if (mAuthenticated) {
            if (mOpenAchievementsOnSignIn) {
                // The flag is cleared before showAchievements, so a failure there sets it again
                // for a later check instead of being overwritten.
                mOpenAchievementsOnSignIn = false;

                showAchievements();
            }

            return true;
        }

        return false;
    }

    public void install() {
        try {
            // The market scheme opens the Play Store app; without a handler,
            // ActivityNotFoundException falls back to the web listing.
            mActivity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + "com.google.android.play.games")));
        } catch (ActivityNotFoundException anfe) {
            mActivity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.play.games")));
        }


        // Stored after the store is opened, so the next onResume attempts silent sign-in again.
        mActivity.getNativeMethods().JAVA_StoreValue(SIGNEDOUT, "No");
    }

    public void connect() {
        // signIn starts an interactive sign-in, and its result is passed to handleConnectResult
        // when the task completes.
        mGoogleSignInClient.signIn().addOnCompleteListener(task -> {
            handleConnectResult(task);
        });
    }

    public void submitAchievement(String achievementId) {
        // A fresh client is fetched on each call instead of using the mAchievementClient field.
        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(mActivity);

        achievementsClient.unlock(achievementId);
    }

    public void submitScore(String leaderboardId, int score) {
    }

    public void showAchievements() {
        AchievementsClient achievementsClient = PlayGames.getAchievementsClient(mActivity);

        // The intent arrives asynchronously; on success it is launched through the activity's
        // result launcher, whose result onActivityResult inspects.
        Task<Intent> intentTask = achievementsClient.getAchievementsIntent();
        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                mActivity.mGetActivityResultAchievements.launch(intent);
            }
        }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A failure marks achievements to open after the next authenticated isConnected
                // check, then signs out.
                mOpenAchievementsOnSignIn = true;
                mSignInOnSignOut = true;

                signOut();
            }
        });
    }

    public void showLeaderboard() {
    }

    public void event(String eventId, int value) {
    }

}
