// Stand-in for the Facebook SDK's GameRequestDialog: opens the request screen for a result; on
// RESULT_OK the request is sent through the Graph and its id comes back. Needs a logged-in user.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    static final int REQUEST_CODE = 0xface + 1;

    private final Activity mActivity;
    private FacebookCallback<Result> mCallback;
    private GameRequestContent mContent;

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        mCallback = callback;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            GameRequestContent content = mContent;
            mContent = null;
            if (resultCode != Activity.RESULT_OK || content == null) {
                mCallback.onCancel();
                return true;
            }
            JSONObject request = new JSONObject();
            try {
                request.put("to", content.getTo()).put("message", content.getMessage()).put("data", content.getData());
            } catch (JSONException e) {
                mCallback.onError(new FacebookException(e.toString()));
                return true;
            }
            // Unlike the SDK, whose own dialog sends the request and returns its id, this stub
            // posts the request itself to the Graph apprequests edge with the current token. It
            // reads the request id and recipient list from that response.
            GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), "apprequests", request, response -> {
                JSONObject json = response.getJSONObject();
                if (json == null) {
                    mCallback.onError(new FacebookException("game request not sent"));
                    return;
                }
                List<String> recipients = new ArrayList<>();
                JSONArray to = json.optJSONArray("to");
                for (int i = 0; to != null && i < to.length(); i++) {
                    recipients.add(to.optString(i));
                }
                mCallback.onSuccess(new Result(json.optString("request"), recipients));
            }).executeAsync();
            return true;
        });
    }

    public void show(GameRequestContent content) {
        if (AccessToken.getCurrentAccessToken() == null) {
            mCallback.onError(new FacebookException("not logged in"));
            return;
        }
        mContent = content;
        mActivity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST")
                .putExtra("to", content.getTo())
                .putExtra("message", content.getMessage()), REQUEST_CODE);
    }
}
