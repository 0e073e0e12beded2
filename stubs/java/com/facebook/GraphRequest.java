// Stand-in for the Facebook SDK's GraphRequest and the Graph it reaches: answers for the token's
// user (me, me/invitable_friends, me/apprequests) and keeps the game requests users send
// (POST apprequests). Without a token every call fails.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers from state in this process instead of the network: no token, an unknown path or a JSON
 * error gives a null JSON object, and posted apprequests stay in one static list.
 */
public class GraphRequest {
    /** Every game request sent: id, from {id, name}, to (array of ids), message, data. */
    private static final List<JSONObject> sAppRequests = new ArrayList<>();

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final JSONObject mGraphObject;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mGraphObject = graphObject;
        mCallback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, callback);
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback callback) {
        return new GraphRequest(accessToken, graphPath, graphObject, callback);
    }

    /** The response reaches the callback on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject answer;
            try {
                answer = mAccessToken == null ? null : answer();
            } catch (JSONException e) {
                answer = null;
            }
            if (mCallback != null) {
                mCallback.onCompleted(new GraphResponse(answer));
            }
        });
    }

    private JSONObject answer() throws JSONException {
        String me = mAccessToken.getUserId();
        if (mGraphObject != null) {
            if (!mGraphPath.equals("apprequests")) {
                return null;
            }
            JSONArray to = new JSONArray();
            for (String id : mGraphObject.optString("to").split(",")) {
                if (!id.trim().isEmpty()) {
                    to.put(id.trim());
                }
            }
            // Ids are 1-based positions in that shared list, so the first request posted gets id
            // "1".
            String id = String.valueOf(sAppRequests.size() + 1);
            sAppRequests.add(new JSONObject()
                    .put("id", id)
                    .put("from", new JSONObject().put("id", me).put("name", mAccessToken.mName))
                    .put("to", to)
                    .put("message", mGraphObject.optString("message"))
                    .put("data", mGraphObject.optString("data")));
            return new JSONObject().put("request", id).put("to", to);
        }
        switch (mGraphPath) {
            // This stub always adds first_name, while the Graph API answers me with only id and
            // name unless fields are asked for.
            case "me":
                return new JSONObject()
                        .put("id", me)
                        .put("name", mAccessToken.mName)
                        .put("first_name", mAccessToken.mName.split(" ")[0]);
            case "me/invitable_friends": {
                JSONArray data = new JSONArray();
                for (int i = 0; i < mAccessToken.mFriendNames.size(); i++) {
                    String id = "inv_" + me + "_" + i;
                    data.put(new JSONObject()
                            .put("id", id)
                            .put("name", mAccessToken.mFriendNames.get(i))
                            .put("picture", new JSONObject().put("data", new JSONObject()
                                    .put("url", "https://graph.facebook.com/" + id + "/picture"))));
                }
                return new JSONObject().put("data", data);
            }
            case "me/apprequests": {
                JSONArray data = new JSONArray();
                for (JSONObject request : sAppRequests) {
                    JSONArray to = request.getJSONArray("to");
                    for (int i = 0; i < to.length(); i++) {
                        if (to.getString(i).equals(me)) {
                            data.put(request);
                        }
                    }
                }
                return new JSONObject().put("data", data);
            }
            default:
                return null;
        }
    }
}
