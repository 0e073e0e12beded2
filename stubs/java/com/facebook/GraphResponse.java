// Stand-in for the Facebook SDK's GraphResponse: the JSON a Graph call returned.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    /** Null when the call failed (no access token, or a path the Graph does not serve). */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
