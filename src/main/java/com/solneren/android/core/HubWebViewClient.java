/*
 * Decides which URLs the hub web views may load. A URL is refused if it contains the blocked-host
 * text. A URL carrying the zoom-trigger marker is turned into a zoom call on the activity's
 * surface view and is not loaded, and "HelpShift" URLs are also kept out. Both
 * shouldOverrideUrlLoading overloads return the inverse of allowURL, and onPageStarted passes only
 * allowed URLs to the superclass. onPageFinished hides the network spinner of the matching
 * controller web view and then shows the view.
 */
package com.solneren.android.core;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HubWebViewClient extends WebViewClient {

    /**
     * Not a pure check: each call with a zoom-marker URL fires WebViewZoomTrigger on the surface
     * view, using this view's Id. It assumes the view's context is a PDMainActivity.
     */
    private boolean allowURL(HubWebView view, String url) {
        boolean bAllow = !url.contains("www.blockedsite.example");
        if (bAllow) {
            if (url.contains("SocialHubZoomTrigger")) {
                // The exact suffixes are tested before the level-1 fallback. For example
                // "…SocialHubZoomTrigger3" gives level 3 and a bare "…SocialHubZoomTrigger" gives
                // 1. Because contains() is used, "…SocialHubZoomTrigger25" matches "2" first and
                // gives level 2.
                if (url.contains("SocialHubZoomTrigger2")) {
                    ((PDMainActivity) view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id, 2);
                } else if (url.contains("SocialHubZoomTrigger3")) {
                    ((PDMainActivity) view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id, 3);
                } else if (url.contains("SocialHubZoomTrigger4")) {
                    ((PDMainActivity) view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id, 4);
                } else if (url.contains("SocialHubZoomTrigger5")) {
                    ((PDMainActivity) view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id, 5);
                } else {
                    ((PDMainActivity) view.getContext()).getSurfaceView().WebViewZoomTrigger(view.Id, 1);
                }
                // The zoom marker is consumed as a command, so the page itself never loads.
                bAllow = false;
            } else if (url.contains("HelpShift")) {
                bAllow = false;
            }
        }
        return bAllow;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        for (int i = 0; i < 10; i++) {
            // A null slot is harmless because view.equals(null) is false and short-circuits before
            // networkSpinner is read. The fixed bound of 10 requires the controller array to have
            // at least ten entries.
            if (view.equals(PDWebViewController.webView[i]) && (PDWebViewController.webView[i].networkSpinner != null))
                PDWebViewController.webView[i].networkSpinner.setVisibility(View.INVISIBLE);
        }
        super.onPageFinished(view, url);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !allowURL((HubWebView) view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // For a refused URL the superclass callback is skipped.
        if (allowURL((HubWebView) view, url)) {
            super.onPageStarted(view, url, icon);
        }
    }

    /**
     * The API 24+ variant reads the URL from the request and applies the same filter.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !allowURL((HubWebView) view, request.getUrl().toString());
    }
}
