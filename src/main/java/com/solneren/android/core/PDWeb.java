package com.solneren.android.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens URLs for JAVA_OpenURL: web pages in a full-window WebView over the game, store links in
 * the store app. The open view is handed to the Owner, whose Back press removes it.
 */
public class PDWeb {

    /**
     * Holds the one open full-window WebView; null when none is open.
     */
    public interface Owner {
        void setWebView(WebView webView);
        WebView getWebView();
    }

    private Activity mActivity;
    private Owner mOwner;
    private static final String TAG = "#PDWeb";

    public PDWeb(Activity activity, Owner owner) {
        mActivity = activity;
        mOwner = owner;
    }

    /**
     * Posted to the UI thread. A view that is still open is replaced. Links followed inside the
     * page stay in the view.
     */
    public void open(final String url) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                WebView old = mOwner.getWebView();
                if (old != null) {
                    ViewGroup parent = (ViewGroup) old.getParent();
                    if (parent != null)
                        parent.removeView(old);
                    old.destroy();
                }
                WebView webView = new WebView(mActivity);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.loadUrl(url);
                mActivity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mOwner.setWebView(webView);
            }
        });
    }

    /**
     * Hands a market:// or amzn:// link to the store app. Without one the link is dropped.
     */
    public void launchAppStore(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
}
