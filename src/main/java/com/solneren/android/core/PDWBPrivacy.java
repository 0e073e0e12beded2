/*
 * Shows a privacy web page in a full-screen WebView laid over the activity and removes it again on
 * close. The public methods set mActive on the caller's thread and post runnables to the UI
 * thread: the open runnable builds the WebView, records the opened URL's host and adds the view,
 * and the close runnable detaches it. The WebViewClient records the host of each page as it starts
 * loading and keeps all links inside the WebView. The JavaScript bridge accepts an id only while
 * that page host matches the opened host, and both hosts are volatile because the bridge reads
 * them off the UI thread.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import d.c.b.a.Logger;

public class PDWBPrivacy {

    public final String TAG = "#PDWBPrivacy";

    //main //////////////////////////////////////
    public WebView webViewMain;
    public PDMainActivity mActivity;
    public boolean mActive = false;
    private volatile String mOpenedHost;
    private volatile String mPageHost;

    //initialisation
    public PDWBPrivacy(PDMainActivity pdMainActivity){
        mActivity = pdMainActivity;
    }

    /**
     * Forwards the same int unchanged to two services obtained from the activity, and the meaning
     * of each value is set by their setPrivacy methods.
     */
    public void SetPrivacyFlag(int acceptNotAccept){
        mActivity.getIronSource().setPrivacy(acceptNotAccept);
        mActivity.getAdjust().setPrivacy(acceptNotAccept);
    }

    /**
     * Builds a JSON body holding the access key, fixed app details, the build version inside
     * additionalInfo, and two alternate ids. A non-empty body makes the open runnable POST instead
     * of GET; for example, buildVersion 5 yields "Build Version:5;AppPlatform:AND;".
     */
    public void ShowPrivacyCenter(String privacyWebviewUrl, String accessKey, String androidId, String customId, int buildVersion) {
        mActive = true;
        String json = "{"+
                "\"accessKey\": \""+accessKey+"\","+
                "\"appDetails\": {"+
                    "\"appAssetId\": \"WBGAME000001034\","+
                    "\"appName\": \"Golfclash\","+
                    "\"additionalInfo\": \"Build Version:"+ buildVersion +";AppPlatform:AND;\""+
                "},"+
                "\"alternateIds\": ["+
                    "{"+
                        "\"idType\": \"ANDROIDID\","+
                        "\"id\": \""+androidId+"\","+
                        "\"context\": \"\""+
                    "},"+
                    "{"+
                        "\"idType\": \"CUSTOM\","+
                        "\"id\": \""+customId+"\","+
                        "\"context\": \"\""+
                    "}"+
                "]"+
                "}";
        // mActive is already true here, so isActive reports true while the WebView is still
        // waiting to be created on the UI thread.
        mActivity.runOnUiThread(new WebViewRunnableOpen(mActivity, privacyWebviewUrl,json));
    }

    public void ShowPrivacyTerms(String privacyWebviewUrl) {
        mActive = true;
        mActivity.runOnUiThread(new WebViewRunnableOpen(mActivity, privacyWebviewUrl));
    }

    public void showPrivacyPolicy(String privacyWebviewUrl) {
        mActive = true;
        mActivity.runOnUiThread(new WebViewRunnableOpen(mActivity, privacyWebviewUrl));
    }

    /**
     * The mActive guard means a repeated close posts no second removal; immersive mode is
     * requested while the removal is still queued.
     */
    public void close() {
        if (mActive) {
            mActivity.runOnUiThread(new WebViewRunnableClose(mActivity));
            mActivity.goImmersive();
            mActive = false;
        }
    }
    public boolean isActive(){
        return mActive;
    }

    //thread
    public class WebViewRunnableOpen implements Runnable{

        public String mUrl;
        public String mJson;

        public WebViewRunnableOpen(Activity activity, String url, String json) {
            super();
            mUrl = url;
            mJson = json;
        }

        public WebViewRunnableOpen(Activity activity, String url) {
            super();
            mUrl = url;
            // An empty body selects the loadUrl branch in run.
            mJson = "";
        }

        @Override
        public void run() {

            webViewMain = new WebView(mActivity);
            // The opened host is stored and the page host cleared before loading, so a bridge call
            // made before the first onPageStarted is ignored.
            mOpenedHost = Uri.parse(mUrl).getHost();
            mPageHost = null;

            if(mJson.length() > 0){
                // getBytes encodes the body with the platform default charset.
                webViewMain.postUrl(mUrl, mJson.getBytes());
            }
            else {
                webViewMain.loadUrl(mUrl);
            }

            webViewMain.getSettings().setJavaScriptEnabled(true);
            // Page scripts reach setAppleId through the global name javascriptAccessor.
            webViewMain.addJavascriptInterface(new JavascriptAccessor(), "javascriptAccessor");
            webViewMain.setWebViewClient(new WBPrivacyWebViewClient());

            // setImportantForAutofill exists from API 26 on, and this value keeps the WebView and
            // all its children out of autofill.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webViewMain.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }

            // The view is added on top of the existing content and fills the window.
            mActivity.addContentView(webViewMain,new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mActivity.goUnImmersive();
        }
    }

    public class WebViewRunnableClose implements Runnable{

        public int mIndex;

        public WebViewRunnableClose(Activity activity) {
            super();
        }

        @Override
        public void run() {
            // The null check covers a close with no prior open, and the field is cleared
            // afterwards so getWebView returns null.
            if(webViewMain != null) {
                ((ViewGroup)webViewMain.getParent()).removeView(webViewMain);
            }

            webViewMain = null;
        }
    }

    public class WBPrivacyWebChromeClient extends WebChromeClient {
        public WBPrivacyWebChromeClient(){}
    }

    public class WBPrivacyWebViewClient extends WebViewClient {
        private WBPrivacyWebViewClient(){}
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Runs for each page load, so following a link to another host changes the host the
            // bridge compares against.
            mPageHost = url != null ? Uri.parse(url).getHost() : null;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here keeps every link inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }

    public WebView getWebView() {
        return webViewMain;
    }

    public class JavascriptAccessor {
        private JavascriptAccessor(){}

        @JavascriptInterface
        public void setAppleId(String appleId) {
            // Each volatile field is read once so the check and the call use one consistent pair;
            // "example.com" against "EXAMPLE.com" passes, while a null on either side returns
            // early.
            String openedHost = mOpenedHost;
            String pageHost = mPageHost;
            if (openedHost == null || pageHost == null || !openedHost.equalsIgnoreCase(pageHost)) {
                return;
            }
            Logger.log("Got AppleId:",appleId);
            mActivity.getAppleId().setId(appleId);
        }
    }
}
