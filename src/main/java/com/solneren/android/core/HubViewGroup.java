/*
 * Hands every layout pass to the activity's web view controller instead of placing children.
 */
package com.solneren.android.core;

import android.content.Context;
import android.view.ViewGroup;

public class HubViewGroup extends ViewGroup {

    private PDMainActivity mActivity;

    public HubViewGroup(Context context) {
        super(context);
        // Context must be a PDMainActivity, or this cast throws.
        mActivity = ((PDMainActivity) context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mActivity.getWebViewController().onLayout();
    }
}
