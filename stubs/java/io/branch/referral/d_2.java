// Stand-in for the Branch deep link SDK (session object): the referring parameters it reports are built from the URI the app was opened with.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class d_2 {
    private static d_2 instance;

    public final Context context;
    /** The URI handed to a(Uri, Activity), or null. */
    public Uri data;
    /** The parameters of the last session start, or null. */
    public JSONObject referringParams;

    private d_2(Context context) {
        this.context = context;
    }

    /** The instance, made on the first call. */
    public static d_2 c(Context context) {
        if (instance == null) {
            instance = new d_2(context);
        }
        return instance;
    }

    /** The instance, or null before c(Context). */
    public static d_2 a() {
        return instance;
    }

    public void a(Uri data, Activity activity) {
        this.data = data;
    }

    /**
     * Starts the session and reports its parameters: "+clicked_branch_link" is whether a URI was
     * handed in; with a URI, "~referring_link" holds it and each query parameter is copied.
     */
    public void a(e listener, Activity activity) {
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
            listener.onInitFinished(null, new f(exception.toString()));
            return;
        }
        referringParams = params;
        listener.onInitFinished(params, null);
    }

    /** Session start listener. */
    public interface e {
        void onInitFinished(JSONObject referringParams, f error);
    }

    /** Link creation listener. */
    public interface b_2 {
        void onLinkCreate(String url, f error);
    }
}
