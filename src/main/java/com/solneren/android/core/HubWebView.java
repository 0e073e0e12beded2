/*
 * Web view that keeps its owning activity, renders through a hardware layer, and exposes per-view
 * state as public fields: two corner points, an Id, an image flag, a spinner with its angle and a
 * cancel button.
 */
package com.solneren.android.core;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class HubWebView extends WebView {

    public String mUrl;
    public String mHtml;
    private PDMainActivity mActivity;
    public int mx1;
    public int my1;
    public int mx2;
    public int my2;
    public int Id;
    public boolean ImageFlag;
    public ImageView networkSpinner;
    public float networkSpinnerTheta;
    public ImageView cancelButton;
    private final String TAG = "#HubWebView";

    public HubWebView(Context context) {
        super(context);
        // Context must be a PDMainActivity, or this cast throws.
        mActivity = ((PDMainActivity) context);
        // A hardware layer renders the view into an offscreen GPU texture.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void webImageTapped(HubWebView webView, final String url) {
        ((PDMainActivity) webView.getContext()).getSurfaceView().onTouchWebView();
        // Zoom is triggered only for views flagged as images, passing this view's Id and 1.
        if (webView.ImageFlag) {
            ((PDMainActivity) webView.getContext()).getSurfaceView().WebViewZoomTrigger(webView.Id, 1);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Runs the base click handling but always reports false to the caller.
        return false;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    public PDMainActivity getActivity() {
        return mActivity;
    }
}
