/*
 * Runs a Sign in with Apple flow in a full-screen WebView laid over the activity and keeps the
 * resulting user id in native storage. logIn builds the authorize URL from two native parameters
 * and posts WebViewRunnableOpen to the UI thread. The page's script reports back through
 * JavascriptAccessor, which only accepts calls while the loaded page shares host and scheme with
 * the redirect URI. setId then stores or clears the id and calls close, which posts
 * WebViewRunnableClose to remove the view; mLoggingIn stays set from logIn until close, blocking a
 * second login.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PDAppleId {
	private PDMainActivity mActivity;
	public PDAppleId(PDMainActivity activity) {
		mActivity = activity;
	}
	private boolean mActive = false;
	private boolean mCancelled = false;
	private boolean mLoggingIn = false;
	/**
	 * Volatile because these are written and read on different threads: the caller of logIn, the
	 * UI thread and the JavaScript bridge thread.
	 */
	private volatile String mRedirectUri = null;
	private volatile String mPageUrl = null;
    public String getPlayerName() {
        return "";
    }
	public int wasCancelled() {
		return (mCancelled) ? 1 : 0;
	}
	public void cancel() {
		mCancelled = true;
		mActive = false;
	}
	public boolean isLoggingIn() {
		return mLoggingIn;
	}
	public void logIn() {
		// A call while the WebView is already open is ignored, so a second view is never stacked
		// on the first.
		if (mLoggingIn) {
			return;
		}
		mCancelled = false;
		mLoggingIn = true;
        String  clientId  = mActivity.getNativeMethods().getPARAMString("<APIC>");
        String  redirectUri  = mActivity.getNativeMethods().getPARAMString("<APIR>");
        // Kept so isRedirectPage can check the page origin against it before an id is accepted.
        mRedirectUri = redirectUri;
        mActive = true;
        int screenWidth = mActivity.getSurfaceView().getWidth();
        int screenHeight = mActivity.getSurfaceView().getHeight();
        String url = "https://appleid.apple.com/auth/authorize?client_id=" + clientId + "&redirect_uri=" + redirectUri + "&response_type=code+id_token&scope=name&response_mode=form_post&state=";
        mActivity.runOnUiThread(new WebViewRunnableOpen(mActivity, url));
	}
	public void logOut() {
		mActivity.getNativeMethods().JAVA_StoreValue("appleIdUser", null);
		mActive = false;
		mCancelled = false;
	}
    public class JavascriptAccessor {
        @JavascriptInterface
        public void setAppleId(String id) {
            // Bridge methods are called from page script off the UI thread; ids sent by any page
            // other than the redirect target are dropped.
            if (!isRedirectPage()) {
                return;
            }
            getActivity().getAppleId().setId(id);
        }
    }
    private boolean isRedirectPage() {
        String page = mPageUrl;
        String redirect = mRedirectUri;
        if (page == null || redirect == null) {
            return false;
        }
        Uri pageUri = Uri.parse(page);
        // The redirect parameter may be percent-encoded, so it is decoded before parsing; only
        // host and scheme are compared, so any path on the redirect host matches.
        Uri redirectUri = Uri.parse(Uri.decode(redirect));
        String pageHost = pageUri.getHost();
        String pageScheme = pageUri.getScheme();
        return pageHost != null && pageScheme != null
                && pageHost.equalsIgnoreCase(redirectUri.getHost())
                && pageScheme.equalsIgnoreCase(redirectUri.getScheme());
    }
    public void close() {
        if (mLoggingIn) {
            mLoggingIn = false;
            // Clearing mLoggingIn first makes the close() call inside WebViewRunnableClose's
            // constructor return at once, and lets logIn start again.
            mActivity.runOnUiThread(new WebViewRunnableClose(mActivity));
            mActivity.goImmersive();
        }
    }
    public void setId(String appleId) {
		// The literal "cancel" from the page marks a user cancel and clears the stored id; any
		// other value is stored as the signed-in user.
		if (appleId.equals("cancel")) {
			mActivity.getNativeMethods().JAVA_StoreValue("appleIdUser", null);
			mCancelled = true;
		} else {
			mActive = true;
			mActivity.getNativeMethods().JAVA_StoreValue("appleIdUser", appleId);
		}
		close();
	}
    public int isActive() {
        return (mActive) ? 1 : 0;
    }
    private final String TAG = "#PDAppleId";
    public class WebViewRunnableOpen implements Runnable {
        private String mUrl;
        public WebViewRunnableOpen(Activity activity, String url) {
            this.mUrl = url;
        }
        public void run() {
            mWebView = new WebView(getActivity());
            // Cleared so a URL left from an earlier view cannot satisfy isRedirectPage before the
            // new page starts loading.
            mPageUrl = null;
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    mPageUrl = url;
                    super.onPageStarted(view, url, favicon);
                }
            });
            mWebView.loadUrl(this.mUrl);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new JavascriptAccessor(), "javascriptAccessor");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mWebView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
            getActivity().addContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
    public class WebViewRunnableClose implements Runnable {
        private int mIndex;
        public WebViewRunnableClose(Activity activity) {
            close();
        }
        public void run() {
            if (mWebView != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView = null;
        }
    }
    private PDMainActivity getActivity() {
        return mActivity;
    }
    private WebView mWebView;

}
