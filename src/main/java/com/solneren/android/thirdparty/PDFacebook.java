package com.solneren.android.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.ImageDownloader;
import com.facebook.internal.ImageRequest;
import com.facebook.internal.ImageResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.LikeView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook for the game: login and token, the player's details and permissions, invitable
 * friends and their pictures, game requests sent and received, the referral URL, app events, the
 * Like button and Audience Network interstitials. The engine polls the getters; the asynchronous
 * calls fill the fields behind them, and every getter answers "" or 0 while no one is logged in.
 */
public class PDFacebook
{
    private static final String TAG = "#PDFacebook";
    private static final List<String> LOGIN_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
    private static final int PICTURE_SIZE = 100;

    /** Values returned by FBADS_IsAdReady. */
    public final static int ADREADY_PENDING = 0;
    public final static int ADREADY_YES = 1;
    public final static int ADREADY_FAILED = -1;

    /** Friend data types for getFriendData. */
    public final static int FRIEND_ID = 0;
    public final static int FRIEND_NAME = 1;
    public final static int FRIEND_PICTURE_URL = 2;

    /**
     * Receives a fetched picture. id is the friend's index in the invitable friends list, or -1 for
     * anyone else.
     */
    public interface AssetCallback
    {
        void JNIStoreImageData(byte[] imageData, int id, int len);
    }

    /**
     * The activity hands every result to this first. Results of the login and request screens are
     * consumed here.
     */
    public CallbackManager mCallbackManager;

    private Context mContext;
    private Activity mActivity;
    private GameRequestDialog mRequestDialog;

    private String mUserId = "";
    private String mUserName = "";
    private String mUserFirstName = "";
    private Set<String> mPermissions = new HashSet<String>();
    private List<JSONObject> mFriends = new ArrayList<JSONObject>();
    /** Game requests sent to the player, oldest first. */
    private List<JSONObject> mReceivedRequests = new ArrayList<JSONObject>();
    private String mCurrentRequestId = "";
    private String mRefUrl = "";

    private LikeView mLikeView;

    private String mPlacementId;
    private InterstitialAd mInterstitial;
    private int mAdReady = ADREADY_PENDING;
    private boolean mAdFinished = true;

    /**
     * Ad callbacks: loading sets the ready state, and dismissal finishes the ad.
     */
    private InterstitialAdListener mInterstitialListener = new InterstitialAdListener()
    {
        @Override
        public void onError(Ad ad, AdError adError)
        {
            Log.i(TAG, "FBADS error " + adError.getErrorMessage());
            mAdReady = ADREADY_FAILED;
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            mAdReady = ADREADY_YES;
        }

        @Override
        public void onInterstitialDisplayed(Ad ad)
        {
        }

        @Override
        public void onInterstitialDismissed(Ad ad)
        {
            mAdFinished = true;
        }
    };

    public PDFacebook(Context context, Activity activity)
    {
        mContext = context;
        mActivity = activity;
        mCallbackManager = CallbackManager.Factory.create();
        // A login kept from an earlier run brings its permissions.
        refreshPermissions();

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult result)
            {
                mPermissions = new HashSet<String>(result.getAccessToken().getPermissions());
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException error)
            {
                Log.i(TAG, "login error " + error.getMessage());
            }
        });

        mRequestDialog = new GameRequestDialog(mActivity);
        mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>()
        {
            @Override
            public void onSuccess(GameRequestDialog.Result result)
            {
                mCurrentRequestId = result.getRequestId();
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException error)
            {
                Log.i(TAG, "request error " + error.getMessage());
            }
        });
    }

    /**
     * Opens the login screen; its result comes back through mCallbackManager.
     */
    public void login()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginManager.getInstance().logInWithReadPermissions(mActivity, LOGIN_PERMISSIONS);
            }
        });
    }

    /**
     * Drops the token and everything loaded for the player.
     */
    public void logout()
    {
        LoginManager.getInstance().logOut();
        mUserId = "";
        mUserName = "";
        mUserFirstName = "";
        mPermissions = new HashSet<String>();
        mFriends = new ArrayList<JSONObject>();
        mReceivedRequests = new ArrayList<JSONObject>();
        mCurrentRequestId = "";
    }

    public int isActive()
    {
        return AccessToken.getCurrentAccessToken() != null ? 1 : 0;
    }

    public void refreshToken()
    {
        AccessToken.refreshCurrentAccessTokenAsync();
    }

    public String getToken()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getToken() : "";
    }

    /**
     * Asynchronous: fills the player's id, name and first name.
     */
    public void loadDetails()
    {
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me", new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                JSONObject me = response.getJSONObject();
                if (me != null)
                {
                    mUserId = me.optString("id");
                    mUserName = me.optString("name");
                    mUserFirstName = me.optString("first_name");
                }
            }
        }).executeAsync();
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getUserName()
    {
        return mUserName;
    }

    public String getUserFirstName()
    {
        return mUserFirstName;
    }

    /**
     * Opens the login screen asking for one more permission.
     */
    public void requestPermission(final String key)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LoginManager.getInstance().logInWithReadPermissions(mActivity, Collections.singletonList(key));
            }
        });
    }

    /**
     * Answers from the permissions known at start, the last login or refreshPermissions.
     */
    public boolean isPermissionGranted(String key)
    {
        return mPermissions.contains(key);
    }

    public void refreshPermissions()
    {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null)
        {
            mPermissions = new HashSet<String>(token.getPermissions());
        }
        else
        {
            mPermissions = new HashSet<String>();
        }
    }

    /**
     * Asynchronous: replaces the friends list read by getNumFriends and getFriendData.
     */
    public void requestInvitableFriends()
    {
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/invitable_friends", new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                if (response.getJSONObject() != null)
                {
                    mFriends = toList(response.getJSONObject().optJSONArray("data"));
                }
            }
        }).executeAsync();
    }

    public int getNumFriends()
    {
        return mFriends.size();
    }

    /**
     * dataType is FRIEND_ID, FRIEND_NAME or FRIEND_PICTURE_URL. An index or type out of range
     * gives "".
     */
    public String getFriendData(int index, int dataType)
    {
        if (index < 0 || index >= mFriends.size())
        {
            return "";
        }
        JSONObject friend = mFriends.get(index);
        switch (dataType)
        {
            case FRIEND_ID:
                return friend.optString("id");
            case FRIEND_NAME:
                return friend.optString("name");
            case FRIEND_PICTURE_URL:
                JSONObject picture = friend.optJSONObject("picture");
                JSONObject data = picture != null ? picture.optJSONObject("data") : null;
                return data != null ? data.optString("url") : "";
            default:
                return "";
        }
    }

    /**
     * Asynchronous: fetches the user's picture and hands its PNG bytes to callback. Nothing is
     * handed over when the fetch fails (for one, while no one is logged in).
     */
    public void requestProfilePic(final String userId, final AssetCallback callback)
    {
        ImageRequest request = new ImageRequest.Builder(mContext, ImageRequest.getProfilePictureUri(userId, PICTURE_SIZE, PICTURE_SIZE))
                .setCallback(new ImageRequest.Callback()
                {
                    @Override
                    public void onCompleted(ImageResponse response)
                    {
                        if (response.getBitmap() == null)
                        {
                            return;
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        response.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                        byte[] imageData = out.toByteArray();
                        callback.JNIStoreImageData(imageData, friendIndex(userId), imageData.length);
                    }
                }).build();
        ImageDownloader.downloadAsync(request);
    }

    private int friendIndex(String userId)
    {
        for (int i = 0; i < mFriends.size(); i++)
        {
            if (mFriends.get(i).optString("id").equals(userId))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the game request screen. to holds the recipients' ids, comma-separated; object goes
     * with the request as its data. The id of a sent request is read by getCurrentRequestId.
     */
    public void makeRequest(String to, String message, String object)
    {
        final GameRequestContent content = new GameRequestContent.Builder().setTo(to).setMessage(message).setData(object).build();
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mRequestDialog.show(content);
            }
        });
    }

    public String getCurrentRequestId()
    {
        return mCurrentRequestId;
    }

    /**
     * Returns the number of game requests sent to the player as last fetched, and fetches again.
     */
    public int checkForNotificationsNotif()
    {
        fetchReceivedRequests();
        return mReceivedRequests.size();
    }

    /**
     * Returns the message of the newest game request sent to the player as last fetched ("" if
     * none), and fetches again.
     */
    public String checkForNotificationsWallpost()
    {
        fetchReceivedRequests();
        if (mReceivedRequests.isEmpty())
        {
            return "";
        }
        return mReceivedRequests.get(mReceivedRequests.size() - 1).optString("message");
    }

    private void fetchReceivedRequests()
    {
        if (AccessToken.getCurrentAccessToken() == null)
        {
            mReceivedRequests = new ArrayList<JSONObject>();
            return;
        }
        GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/apprequests", new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                if (response.getJSONObject() != null)
                {
                    mReceivedRequests = toList(response.getJSONObject().optJSONArray("data"));
                }
            }
        }).executeAsync();
    }

    private static List<JSONObject> toList(JSONArray array)
    {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++)
        {
            if (array.optJSONObject(i) != null)
            {
                list.add(array.optJSONObject(i));
            }
        }
        return list;
    }

    /**
     * The launch URI the app was opened with, or "".
     */
    public String getRefUrl()
    {
        return mRefUrl;
    }

    public void setRefUrl(String refUrl)
    {
        mRefUrl = refUrl;
    }

    public void trackEvent(String eventName)
    {
        AppEventsLogger.newLogger(mContext).logEvent(eventName);
    }

    /**
     * Shows the Like button for the page, right and bottom pixels in from the window's bottom
     * right corner.
     */
    public void LikeShow(final String pageId, final int right, final int bottom)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
                params.rightMargin = right;
                params.bottomMargin = bottom;
                if (mLikeView == null)
                {
                    mLikeView = new LikeView(mActivity);
                    mActivity.addContentView(mLikeView, params);
                }
                else
                {
                    mLikeView.setLayoutParams(params);
                }
                mLikeView.setObjectIdAndType(pageId, LikeView.ObjectType.PAGE);
                mLikeView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void LikeHide()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mLikeView != null)
                {
                    mLikeView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * appId is the Audience Network placement the ads are loaded for.
     */
    public void FBADS_Init(String appId)
    {
        mPlacementId = appId;
    }

    /**
     * Loads a new interstitial; FBADS_IsAdReady is pending until it loads or fails.
     */
    public void FBADS_PrepareAd()
    {
        if (mInterstitial != null)
        {
            mInterstitial.destroy();
        }
        mAdReady = ADREADY_PENDING;
        mInterstitial = new InterstitialAd(mContext, mPlacementId);
        mInterstitial.setAdListener(mInterstitialListener);
        mInterstitial.loadAd();
    }

    public int FBADS_IsAdReady()
    {
        return mAdReady;
    }

    /**
     * Shows the loaded interstitial, if any; it is finished once dismissed. Audience Network serves
     * only interstitials here, so type is not used.
     */
    public void FBADS_ShowAd(int type)
    {
        if (mInterstitial != null && mInterstitial.isAdLoaded())
        {
            mAdFinished = false;
            mAdReady = ADREADY_PENDING;
            mInterstitial.show();
        }
    }

    public int FBADS_IsAdFinished()
    {
        return mAdFinished ? 1 : 0;
    }

    public void FBADS_StopAd(int type)
    {
        if (mInterstitial != null)
        {
            mInterstitial.destroy();
            mInterstitial = null;
        }
        mAdReady = ADREADY_PENDING;
        mAdFinished = true;
    }

    /**
     * Audience Network has no offer wall, so this does nothing.
     */
    public void FBADS_ShowOfferWall()
    {
    }

    public void onDestroy()
    {
        if (mInterstitial != null)
        {
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }
}
