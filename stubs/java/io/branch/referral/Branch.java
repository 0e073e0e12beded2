// Stand-in for the Branch deep link SDK (session object): the referring parameters it reports are built from the URI the app was opened with.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;

    public final Context context;
    /** The URI handed to setIntentData(Uri, Activity), or null. */
    public Uri data;
    /** The parameters of the last session start, or null. */
    public JSONObject referringParams;

    private Branch(Context context) {
        this.context = context;
    }

    /** The instance, made on the first call. */
    public static Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context);
        }
        return instance;
    }

    /** The instance, or null before getAutoInstance(Context). */
    public static Branch getInstance() {
        return instance;
    }

    public void setIntentData(Uri data, Activity activity) {
        this.data = data;
    }

    /**
     * Starts the session and reports its parameters: "+clicked_branch_link" is whether a URI was
     * handed in; with a URI, "~referring_link" holds it and each query parameter is copied.
     */
    public void initSession(BranchReferralInitListener listener, Activity activity) {
        JSONObject params = new JSONObject();
        try {
            params.put("+clicked_branch_link", data != null);
            if (data != null) {
                params.put("~referring_link", data.toString());
                if (data.isHierarchical()) {
                    for (String key : data.getQueryParameterNames()) {
                        params.put(key, data.getQueryParameter(key));
                    }
                }
            }
        } catch (JSONException exception) {
            listener.onInitFinished(null, new BranchError(exception.toString()));
            return;
        }
        referringParams = params;
        listener.onInitFinished(params, null);
    }

    /** Session start listener. */
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /** Link creation listener. */
    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
