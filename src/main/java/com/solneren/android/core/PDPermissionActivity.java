/*
 * Shows the camera permission layout full-screen when the activity is created, keeping the
 * inflated view in a public field.
 */
package com.solneren.android.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class PDPermissionActivity extends AppCompatActivity {

    private final String TAG = "#PDPERMISSIONACTIVITY";

    // Main activity
    private PDMainActivity mActivity;

    public volatile View mCameraView = null;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);


        // The layout id is resolved by name at runtime; inflating with a null parent leaves the
        // view without layout params.
        mCameraView = LayoutInflater.from(getBaseContext()).inflate(getResources().getIdentifier("permission_camera", "layout", getPackageName()), null);

        // Hence fill-parent params are supplied here.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        addContentView(mCameraView, params);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

}
