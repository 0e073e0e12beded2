package com.solneren.android.core.QRCode;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.solneren.android.core.PDMainActivity;
import com.solneren.android.core.PDPermissions;

/**
 * QR code reader: while its overlay is over the game, the back camera runs (PDCameraX) and the
 * last code read is kept until cleared. The overlay needs the camera permission; asked for by
 * start, a grant shows it and a denial drops it.
 */
public class PDBarcode
{
    private PDMainActivity mActivity;
    private PDCameraX mCameraX;
    private volatile View mOverlay = null;
    private volatile String mCurrentCode = "";
    private boolean mStartPending = false;
    private int mX, mY, mHeight, mWidth;

    public PDBarcode( PDMainActivity activity )
    {
        mActivity = activity;
        mCameraX = new PDCameraX();
        mCameraX.init(activity);
    }

    /**
     * A tap on the overlay closes it.
     */
    public void click()
    {
        stop();
    }

    /**
     * The camera is bound to the activity's lifecycle, so it pauses and resumes with it.
     */
    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void onDestroy()
    {
        stop();
    }

    /**
     * The camera permission's state (PDPermissions.GRANTED, DENIED or BLOCKED_OR_NEVER_ASKED).
     * When it is not granted it is asked for; the answer comes back through
     * permissionGrantedCallback or permissionDeniedCallback.
     */
    public int getPermission()
    {
        PDPermissions permissions = mActivity.getPermissions();
        int state = permissions.statePermission(permissions.PDPERMISSIONS_REQUEST_CAMERA);
        if (state != PDPermissions.GRANTED)
            permissions.requestPermission(permissions.PDPERMISSIONS_REQUEST_CAMERA);
        return state;
    }

    public void permissionGrantedCallback()
    {
        if (mStartPending)
            show();
    }

    public void permissionDeniedCallback()
    {
        mStartPending = false;
    }

    /**
     * True while the overlay is shown.
     */
    public boolean isActive()
    {
        return mOverlay != null;
    }

    /**
     * True when the device has a back camera.
     */
    public boolean isAvailable()
    {
        return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public void clearCurrentCode()
    {
        mCurrentCode = "";
    }

    /**
     * The last code read, or "" when none was read since the last clear.
     */
    public String getCurrentCode()
    {
        return mCurrentCode;
    }

    /**
     * Shows the overlay at x,y with size wO x hO in pixels and starts the camera. Without the
     * camera permission, asks for it first.
     */
    public void start(int x, int y, int hO, int wO, String logoFile, String displayName, boolean showSocial)
    {
        mX = x;
        mY = y;
        mHeight = hO;
        mWidth = wO;
        PDPermissions permissions = mActivity.getPermissions();
        if (permissions.hasPermission(permissions.PDPERMISSIONS_REQUEST_CAMERA))
            show();
        else
        {
            mStartPending = true;
            getPermission();
        }
    }

    /**
     * Removes the overlay and stops the camera.
     */
    public void stop()
    {
        mStartPending = false;
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mOverlay != null)
                {
                    ((ViewGroup) mOverlay.getParent()).removeView(mOverlay);
                    mOverlay = null;
                    try {
                        ProcessCameraProvider.getInstance(mActivity).get().unbindAll();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * The camera reads the display rotation from the renderer for each frame, and the overlay
     * keeps its place.
     */
    public void onChangeRotation(int rotation)
    {
    }

    /**
     * Called by the camera's scanner, on the UI thread, with the first code in a frame.
     */
    public void gotBarcode(String code)
    {
        mCurrentCode = code;
    }

    private void show()
    {
        mStartPending = false;
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mOverlay == null)
                {
                    View overlay = new View(mActivity);
                    overlay.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            mActivity.barcodeClick(v);
                        }
                    });
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);
                    params.leftMargin = mX;
                    params.topMargin = mY;
                    mActivity.addContentView(overlay, params);
                    mOverlay = overlay;
                    mCameraX.startCamera();
                }
            }
        });
    }
}
