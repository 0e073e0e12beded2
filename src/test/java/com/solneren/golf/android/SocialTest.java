/*
 * Drives the Facebook, Play Games and screen capture bridges of PDNativeMethods the way the engine
 * calls them. The SDKs are test doubles that expose signInForTest, signOutForTest, defineForTest
 * and setCaptureStateForTest hooks. The @Before step signs both services out and resets the
 * capture state, and the @After step drops the pdandroid.params property, so every test begins
 * signed out with default launch parameters. Screens the game opens for a result are answered
 * through the shadow activity. Most checks of an asynchronous result come after a Launch.idle
 * call. Results are read back through the engine getters, through log lines under the Games and
 * AppEventsLogger tags, and through the JNIStoreImageData records.
 */
package com.solneren.golf.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.video.Videos;
import com.solneren.android.core.PDNativeMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Facebook, Play Games and screen capture, driven as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    /**
     * The request code of the Play Games sign-in screen. It is also fed to the Facebook callback
     * manager to check that Facebook does not consume it.
     */
    private static final int SIGN_IN = 1001;
    /**
     * The leaderboard id the engine's leaderboard "x" must map to, both in the submitted score and
     * in the leaderboard screen's extra.
     */
    private static final String BOARD = "CgkI-drF0b8BEAIQBw";

    @Before
    public void noOneSignedIn() {
        GoogleApiClient.signOutForTest();
        LoginManager.signOutForTest();
        Videos.setCaptureStateForTest(false, false);
    }

    @After
    public void defaultParams() {
        // Cleared after every test, so a params string set by one test cannot reach the next
        // test's launch.
        System.clearProperty("pdandroid.params");
    }

    /** The launched game, with the launcher's start of it no longer among the started screens. */
    private static Golf started(ActivityController<Golf> app) {
        // Empties every queued start-for-result, so that answer() later picks up only screens
        // opened by the calls under test.
        while (shadowOf(app.get()).getNextStartedActivityForResult() != null) {
        }
        return app.get();
    }

    /** Answers the last screen the activity started for a result, as the player would. */
    private static Intent answer(Golf golf, int resultCode) {
        // getNextStartedActivityForResult takes the oldest queued screen, and receiveResult routes
        // the result back through the request code that screen was started with.
        ShadowActivity.IntentForResult screen = shadowOf(golf).getNextStartedActivityForResult();
        shadowOf(golf).receiveResult(screen.intent, resultCode, null);
        // Idling lets callbacks triggered by the result run before the caller checks state.
        Launch.idle();
        return screen.intent;
    }

    /**
     * Collects the message text of every ShadowLog entry under the tag, in logged order; the list
     * is empty when nothing was logged.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    // Login, token, details, permissions, friends and their pictures, logout
    @Test
    public void facebookLoginDetailsFriendsPictures() {
        // The signed-in user takes the id and full name, then the friend names. Two friend names
        // give the friend count of 2 below.
        LoginManager.signInForTest("1001", "Ann Lee", "Bob", "Cy");
        ActivityController<Golf> app = Launch.app();
        Golf golf = started(app);
        PDNativeMethods nm = golf.getNativeMethods();

        nm.JAVA_Facebooklogin();
        Intent login = answer(golf, Activity.RESULT_OK);
        // The answered screen must be the Facebook login action.
        assertEquals("com.facebook.LOGIN", login.getAction());
        assertEquals(1, nm.JAVA_FacebookisActive());
        // The login outlives the app: the next start is logged in with the same permissions.
        Launch.destroy(app);
        golf = started(Launch.app());
        nm = golf.getNativeMethods();
        assertEquals(1, nm.JAVA_FacebookisActive());
        // The login grants user_friends but not email.
        assertEquals(1, nm.JAVA_FacebookCheckPermission("user_friends"));
        assertEquals(0, nm.JAVA_FacebookCheckPermission("email"));
        String token = nm.JAVA_FacebookGetPlayerToken();
        assertTrue(token, token.contains("1001"));
        // Refreshing issues a different token that still carries the user id.
        nm.JAVA_FacebookRefreshPlayerToken();
        Launch.idle();
        assertNotEquals(token, nm.JAVA_FacebookGetPlayerToken());
        assertTrue(nm.JAVA_FacebookGetPlayerToken().contains("1001"));

        // Both loads are asynchronous, so the getters are read only after idle.
        nm.JAVA_FacebookloadDetails();
        nm.JAVA_FacebookAskForInvitableFriends();
        Launch.idle();
        assertEquals("1001", nm.JAVA_FacebookGetPlayerID());
        assertEquals("Ann Lee", nm.JAVA_FacebookGetPlayerName());
        assertEquals("Ann", nm.JAVA_FacebookGetPlayerFirstName());
        assertEquals(2, nm.JAVA_FacebookGetNumFriends());
        // Friend data is indexed by friend, then field. Field 1 of friend 1 is the second name
        // given above, and field 2 contains the value of field 0.
        assertEquals("Cy", nm.JAVA_FacebookGetFriendData(1, 1));
        String friend = nm.JAVA_FacebookGetFriendData(1, 0);
        assertTrue(nm.JAVA_FacebookGetFriendData(1, 2).contains(friend));
        // Friend index 2 is past the two friends and gives an empty string rather than failing.
        assertEquals("", nm.JAVA_FacebookGetFriendData(2, 0));

        int pictures = Launch.count("JNIStoreImageData");
        // The value from field 0 is passed as the friend to fetch a picture for.
        nm.JAVA_GetFriendPic(friend);
        Launch.idle();
        // Exactly one more JNIStoreImageData record is expected once idle has run.
        assertEquals(pictures + 1, Launch.count("JNIStoreImageData"));
        // The last record is comma separated: its first field must be 1, and the next two must be
        // equal positive numbers.
        String[] picture = Launch.engine("JNIStoreImageData").split(",");
        assertEquals("1", picture[0]);
        assertEquals(picture[1], picture[2]);
        assertTrue(Integer.parseInt(picture[1]) > 0);

        nm.JAVA_FacebookGetPermission("email");
        Intent ask = answer(golf, Activity.RESULT_OK);
        // The permission screen carries exactly the requested permission, as a one-element list.
        assertEquals("[email]", ask.getStringArrayListExtra("permissions").toString());
        assertEquals(1, nm.JAVA_FacebookCheckPermission("email"));
        // Granting email keeps user_friends from the login.
        assertEquals(1, nm.JAVA_FacebookCheckPermission("user_friends"));

        // Logout clears the session, so the getters fall back to empty strings and zeros,
        // including for the permission granted just before.
        nm.JAVA_Facebooklogout();
        assertEquals(0, nm.JAVA_FacebookisActive());
        assertEquals("", nm.JAVA_FacebookGetPlayerToken());
        assertEquals("", nm.JAVA_FacebookGetPlayerName());
        assertEquals(0, nm.JAVA_FacebookGetNumFriends());
        assertEquals(0, nm.JAVA_FacebookCheckPermission("email"));
    }

    // Game requests sent and received (notifications); a result Facebook did not ask for goes on
    @Test
    public void facebookRequestsAndNotifications() {
        // A user with no friends, so only requests matter here.
        LoginManager.signInForTest("1001", "Ann Lee");
        Golf golf = started(Launch.app());
        PDNativeMethods nm = golf.getNativeMethods();
        nm.JAVA_Facebooklogin();
        answer(golf, Activity.RESULT_OK);

        // A cancelled request leaves the request id empty; only a completed one sets it.
        nm.JAVA_FacebookMakeRequest("2002", "hi", "gift");
        answer(golf, Activity.RESULT_CANCELED);
        assertEquals("", nm.JAVA_FacebookGetRequestId());
        nm.JAVA_FacebookMakeRequest("2002", "hi", "gift");
        Intent request = answer(golf, Activity.RESULT_OK);
        // The request screen is addressed to the id given as the first argument.
        assertEquals("2002", request.getStringExtra("to"));
        assertTrue(nm.JAVA_FacebookGetRequestId().length() > 0);
        // Results of the Play Games sign-in and of a purchase are not Facebook's to consume.
        assertEquals(false, golf.getFacebook().mCallbackManager.onActivityResult(SIGN_IN, Activity.RESULT_OK, null));
        // Another request code, answered with a cancel, must also pass through unconsumed.
        assertEquals(false, golf.getFacebook().mCallbackManager.onActivityResult(1002, Activity.RESULT_CANCELED, null));

        // Switching to the recipient of the request, so the next login can see it.
        LoginManager.signInForTest("2002", "Dee Moe");
        nm.JAVA_Facebooklogout();
        nm.JAVA_Facebooklogin();
        answer(golf, Activity.RESULT_OK);
        // Right after login the count is still 0. After idle lets the fetch finish it is 1, and
        // the wallpost text is the request's message.
        assertEquals(0, nm.JAVA_FacebookCheckForNotificationsNotif());
        Launch.idle();
        assertEquals(1, nm.JAVA_FacebookCheckForNotificationsNotif());
        assertEquals("hi", nm.JAVA_FacebookCheckForNotificationsWallpost());
    }

    // Ref URL from the launch intent, app events, the Like button, Audience Network ads
    @Test
    public void facebookRefUrlEventsLikeAds() {
        // A query of 700 characters makes the URL longer than 512 characters, so the ref URL must
        // come back cut to its first 512.
        String longUrl = "https://example.com/ref?x=" + new String(new char[700]).replace('\0', 'a');
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Golf.class).setData(Uri.parse(longUrl));
        Launch.signPackage();
        Golf golf = started(Launch.app(intent));
        PDNativeMethods nm = golf.getNativeMethods();
        // The ref URL comes from the launch intent's data.
        assertEquals(longUrl.substring(0, 512), nm.JAVA_FacebookGetRefURL());

        nm.JAVA_FacebookTrackEvent("level_up");
        // The event is checked through the AppEventsLogger log tag.
        assertTrue(logs("AppEventsLogger").toString().contains("logEvent level_up"));

        // LikeShow adds a LikeView for page "p" to the activity's content view. The loop keeps the
        // last LikeView child it finds.
        nm.JAVA_FacebookLikeShow("p", 10, 20);
        ViewGroup content = golf.findViewById(android.R.id.content);
        LikeView like = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof LikeView) {
                like = (LikeView) content.getChildAt(i);
            }
        }
        assertNotNull(like);
        assertEquals(View.VISIBLE, like.getVisibility());
        assertEquals("Like page p", like.getContentDescription());
        // The first coordinate, 10, becomes the view's right margin.
        assertEquals(10, ((ViewGroup.MarginLayoutParams) like.getLayoutParams()).rightMargin);
        // Hiding sets the visibility to GONE on the same view; the view is not removed.
        nm.JAVA_FacebookLikeHide();
        assertEquals(View.GONE, like.getVisibility());

        nm.JAVA_FBADS_Init("pl");
        nm.JAVA_FBADS_PrepareAd();
        // With a placement id the ad is not ready at once. It reports 1 only after idle, and
        // showing it likewise finishes only after another idle.
        assertEquals(0, nm.JAVA_FBADS_IsAdReady());
        Launch.idle();
        assertEquals(1, nm.JAVA_FBADS_IsAdReady());
        nm.JAVA_FBADS_ShowAd(0);
        assertEquals(0, nm.JAVA_FBADS_IsAdFinished());
        Launch.idle();
        assertEquals(1, nm.JAVA_FBADS_IsAdFinished());

        // An empty placement id makes preparation fail with -1, and showing then counts as
        // finished at once.
        nm.JAVA_FBADS_Init("");
        nm.JAVA_FBADS_PrepareAd();
        Launch.idle();
        assertEquals(-1, nm.JAVA_FBADS_IsAdReady());
        nm.JAVA_FBADS_ShowAd(0);
        assertEquals(1, nm.JAVA_FBADS_IsAdFinished());
    }

    // Without a signed-in user every call answers not signed in, and nothing crashes
    @Test
    public void facebookNotSignedIn() {
        Golf golf = started(Launch.app());
        PDNativeMethods nm = golf.getNativeMethods();
        // With no launch data the ref URL is an empty string, not null.
        assertEquals("", nm.JAVA_FacebookGetRefURL());

        nm.JAVA_Facebooklogin();
        // The login screen is answered OK, but with nobody signed in the user stays inactive.
        answer(golf, Activity.RESULT_OK);
        nm.JAVA_FacebookRefreshPlayerToken();
        nm.JAVA_FacebookRefreshPermissions();
        nm.JAVA_FacebookloadDetails();
        nm.JAVA_FacebookAskForInvitableFriends();
        int pictures = Launch.count("JNIStoreImageData");
        nm.JAVA_GetFriendPic("1001");
        nm.JAVA_FacebookMakeRequest("2002", "hi", "gift");
        nm.JAVA_FacebookCheckForNotificationsNotif();
        Launch.idle();

        assertEquals(0, nm.JAVA_FacebookisActive());
        assertEquals("", nm.JAVA_FacebookGetPlayerToken());
        assertEquals("", nm.JAVA_FacebookGetPlayerID());
        assertEquals("", nm.JAVA_FacebookGetPlayerName());
        assertEquals("", nm.JAVA_FacebookGetPlayerFirstName());
        assertEquals(0, nm.JAVA_FacebookCheckPermission("public_profile"));
        assertEquals(0, nm.JAVA_FacebookGetNumFriends());
        assertEquals("", nm.JAVA_FacebookGetFriendData(0, 0));
        // No picture record is added without a user.
        assertEquals(pictures, Launch.count("JNIStoreImageData"));
        // The request opened no screen, since the only queued screen was the login screen, which
        // answer consumed.
        assertNull(shadowOf(golf).getNextStartedActivityForResult());
        assertEquals("", nm.JAVA_FacebookGetRequestId());
        assertEquals(0, nm.JAVA_FacebookCheckForNotificationsNotif());
        assertEquals("", nm.JAVA_FacebookCheckForNotificationsWallpost());
        nm.JAVA_Facebooklogout();
        assertEquals(0, nm.JAVA_FacebookisActive());
    }

    // Available, login through the sign-in screen, id, score, leaderboard, achievements, events, stats
    @Test
    public void playGamesLoginAndCalls() {
        // Defines ach1 on the test Play Games server, so submissions to it can be read back
        // through serverState.
        Achievements.defineForTest("ach1", "A");
        Golf golf = started(Launch.app());
        PDNativeMethods nm = golf.getNativeMethods();
        assertEquals(1, nm.JAVA_GameCenterIsAvailable());

        nm.JAVA_GameCenterLogin();
        Launch.idle();
        // Without an account, login launches the sign-in resolution through an IntentSender with
        // request code SIGN_IN and stays logged out. Player stats answer -1 until connected.
        assertEquals(SIGN_IN, shadowOf(golf).getLastIntentSenderRequest().requestCode);
        assertEquals(0, nm.JAVA_GameCenterIsLoggedIn());
        assertEquals(-1f, nm.JAVA_GooglePlayGetPlayerStat("Number of sessions"), 0);

        GoogleApiClient.signInForTest("a@x", "p1");
        // Signing in the test account and delivering an OK result for SIGN_IN completes the
        // connection. The screen capture object exists once connected.
        shadowOf(golf).callOnActivityResult(SIGN_IN, Activity.RESULT_OK, null);
        Launch.idle();
        assertEquals(1, nm.JAVA_GameCenterIsLoggedIn());
        assertEquals("p1", nm.JAVA_GameCenterGetId());
        assertNotNull(golf.getScreenCapture());
        assertTrue(nm.JAVA_GooglePlayGetPlayerStat("Number of sessions") >= 1);

        nm.JAVA_GameCenterReportScore(5, "x");
        nm.JAVA_GooglePlayEvent("e", 2);
        // The score is submitted to BOARD for player p1 even though the engine named leaderboard
        // "x".
        assertTrue(logs("Games").contains("submitScore " + BOARD + " 5 player p1"));
        assertTrue(logs("Games").contains("increment e 2 player p1"));

        nm.JAVA_GameCenterSubmitAchievement("ach1", 50);
        // A value of 50 leaves the achievement revealed on the server, and 100 unlocks it.
        assertEquals(Achievement.STATE_REVEALED, serverState(golf, "ach1"));
        nm.JAVA_GameCenterSubmitAchievement("ach1", 100);
        assertEquals(Achievement.STATE_UNLOCKED, serverState(golf, "ach1"));

        nm.JAVA_GameCenterShowAchievements();
        // Screens queue in order, so the achievements screen is taken first and the leaderboard
        // screen next.
        ShadowActivity.IntentForResult screen = shadowOf(golf).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", screen.intent.getAction());
        nm.JAVA_GameCenterShowLeaderboard("x");
        Intent board = shadowOf(golf).getNextStartedActivityForResult().intent;
        assertEquals(BOARD, board.getStringExtra("leaderboardId"));

        // Signing out on the Games screen (RESULT_RECONNECT_REQUIRED) disconnects, and the next
        // startup login stays signed out.
        shadowOf(golf).receiveResult(screen.intent, 10001, null);
        // The startup login must not reconnect after that sign-out.
        nm.JAVA_GameCenterStartupLogin();
        Launch.idle();
        assertEquals(0, nm.JAVA_GameCenterIsLoggedIn());
    }

    // Startup login, with Play Games started at onStart: the sign-in screen shows at the first
    // start; a cancel keeps it from coming back unasked; once signed in, the player is connected
    // from the start
    @Test
    public void playGamesStartupLogin() throws Exception {
        // Launch parameters that start Play Games at onStart, so the first start shows the sign-in
        // screen without an engine call.
        Launch.params("PARAM_AND_GAMEPLAYSERVICES_GOOGLE=YES");
        ActivityController<Golf> app = Launch.app();
        Launch.idle();
        Golf golf = app.get();
        PDNativeMethods nm = golf.getNativeMethods();
        // Kept for an identity check: if the same object is still the last request later, no new
        // sign-in screen was launched.
        ShadowActivity.IntentSenderRequest signIn = shadowOf(golf).getLastIntentSenderRequest();
        assertEquals(SIGN_IN, signIn.requestCode);
        shadowOf(golf).callOnActivityResult(SIGN_IN, Activity.RESULT_CANCELED, null);
        // A cancel is stored as Cancelled under GameCenterLogin, and the startup login then does
        // not ask again.
        assertEquals("Cancelled", nm.JAVA_GetValue("GameCenterLogin"));
        nm.JAVA_GameCenterStartupLogin();
        Launch.idle();
        assertSame(signIn, shadowOf(golf).getLastIntentSenderRequest());
        assertEquals(0, nm.JAVA_GameCenterIsLoggedIn());

        // The player asks to sign in: the screen shows again.
        nm.JAVA_GameCenterLogin();
        Launch.idle();
        // An explicit login shows the screen even after a cancel.
        assertNotSame(signIn, shadowOf(golf).getLastIntentSenderRequest());
        GoogleApiClient.signInForTest("a@x", "p2");
        shadowOf(golf).callOnActivityResult(SIGN_IN, Activity.RESULT_OK, null);
        Launch.idle();
        assertEquals(1, nm.JAVA_GameCenterIsLoggedIn());
        // Stopping disconnects, but the stored value stays SignedIn, and the next launch below
        // connects with no sign-in screen.
        app.pause().stop();
        assertEquals("SignedIn", nm.JAVA_GetValue("GameCenterLogin"));
        assertEquals(0, nm.JAVA_GameCenterIsLoggedIn());
        Launch.destroy(app);

        // With the accounts permission the id is the account name.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        app = Launch.app();
        Launch.idle();
        nm = app.get().getNativeMethods();
        assertEquals(1, nm.JAVA_GameCenterIsLoggedIn());
        assertEquals("a@x", nm.JAVA_GameCenterGetId());
        assertNull(shadowOf(app.get()).getLastIntentSenderRequest());
    }

    // Without a signed-in player every Play Games call answers not signed in, and nothing crashes
    @Test
    public void playGamesNotSignedIn() {
        Golf golf = started(Launch.app());
        PDNativeMethods nm = golf.getNativeMethods();
        // Every call here is made with nobody signed in. None may write a Games log line, and the
        // getters answer 0, an empty string and -1.
        nm.JAVA_GameCenterStartupLogin();
        nm.JAVA_GameCenterShowAchievements();
        nm.JAVA_GameCenterShowLeaderboard("x");
        nm.JAVA_GameCenterReportScore(5, "x");
        nm.JAVA_GooglePlayEvent("e", 2);
        nm.JAVA_GameCenterSubmitAchievement("ach1", 100);
        nm.JAVA_GameCenterTestAchievement("ach1");
        Launch.idle();
        assertEquals(0, nm.JAVA_GameCenterIsLoggedIn());
        assertEquals("", nm.JAVA_GameCenterGetId());
        assertEquals(-1f, nm.JAVA_GooglePlayGetPlayerStat("Number of sessions"), 0);
        assertTrue(logs("Games").isEmpty());
    }

    // Capture: nothing before Play Games connects; then the overlay's states and the recording screen
    @Test
    public void screenCaptureOverlayAndStates() {
        Golf golf = started(Launch.app());
        PDNativeMethods nm = golf.getNativeMethods();
        // Before Play Games connects, the capture calls have no effect: every state reads 0 and no
        // screen is queued.
        nm.JAVA_ScreenCapture_StartRecording();
        nm.JAVA_ScreenCapture_StartRecordingWithAudio();
        nm.JAVA_ScreenCapture_StopRecording();
        nm.JAVA_ScreenCapture_ShowView();
        nm.JAVA_ScreenCapture_ShowWatchView();
        Launch.idle();
        assertEquals(0, nm.JAVA_ScreenCapture_GetOverlayState());
        assertEquals(0, nm.JAVA_ScreenCapture_IsRecording());
        assertEquals(0, nm.JAVA_ScreenCapture_IsRecordingWithAudio());
        assertEquals(0, nm.JAVA_ScreenCapture_HasRecording());
        assertNull(shadowOf(golf).getNextStartedActivityForResult());

        GoogleApiClient.signInForTest("a@x", "p3");
        nm.JAVA_GameCenterLogin();
        Launch.idle();
        assertEquals(1, nm.JAVA_GameCenterIsLoggedIn());
        // Once connected, HasRecording reports 1.
        assertEquals(1, nm.JAVA_ScreenCapture_HasRecording());

        Videos.setCaptureStateForTest(true, true);
        // The first GetOverlayState after the state change starts a query, and its answer, 1, is
        // read after idle.
        nm.JAVA_ScreenCapture_GetOverlayState();
        Launch.idle();
        assertEquals(1, nm.JAVA_ScreenCapture_GetOverlayState());

        Videos.setCaptureStateForTest(false, false);
        nm.JAVA_ScreenCapture_StartRecording();
        // StartRecording sets the state to 2 at once, then opens the capture overlay screen after
        // idle.
        assertEquals(2, nm.JAVA_ScreenCapture_GetOverlayState());
        Launch.idle();
        Intent overlay = answer(golf, Activity.RESULT_OK);
        assertEquals("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY", overlay.getAction());
        // Accepting the overlay gives 4.
        assertEquals(4, nm.JAVA_ScreenCapture_GetOverlayState());

        nm.JAVA_ScreenCapture_StartRecordingWithAudio();
        Launch.idle();
        answer(golf, Activity.RESULT_CANCELED);
        // Cancelling the overlay for the audio variant gives 3.
        assertEquals(3, nm.JAVA_ScreenCapture_GetOverlayState());
    }

    /** What the Play Games server holds for the player's achievement. */
    private static int serverState(Golf golf, final String id) {
        // Asks the test Play Games server for the current state of one achievement.
        GoogleApiClient client = golf.GetGameClientManagerGoogle().GetGoogleApiClient();
        // A one-element array lets the anonymous callback store the state; -1 remains if the id is
        // absent or the callback has not run.
        final int[] state = {-1};
        // The true argument forces a reload rather than a cached list. The loop keeps the state of
        // the entry matching the id.
        Games.Achievements.load(client, true).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result) {
                for (int i = 0; i < result.getAchievements().getCount(); i++) {
                    if (result.getAchievements().get(i).getAchievementId().equals(id)) {
                        state[0] = result.getAchievements().get(i).getState();
                    }
                }
            }
        });
        // The callback is delivered through the looper, so idling must come before the state is
        // read.
        Launch.idle();
        return state[0];
    }
}
