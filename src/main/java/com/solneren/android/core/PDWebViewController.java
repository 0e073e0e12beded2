package com.solneren.android.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Arrays;

/**
 * The engine's in-game web views (JAVA_WebViewController_*). Each slot holds a HubWebView placed
 * in screen pixels inside one HubViewGroup over the game surface, with a spinner shown until its
 * page finishes and the cancel image that SetCancelSize places. All view work is posted to the UI
 * thread.
 */
public class PDWebViewController {

    private static final String TAG = "#PDWebViewController";
    public static final int MAX_WEBVIEWS = 10;

    /**
     * Open views by engine index; null for a free slot. HubWebViewClient reads it too.
     */
    public static HubWebView[] webView = new HubWebView[MAX_WEBVIEWS];

    private PDMainActivity mActivity;
    /**
     * Added over the content on the first open, since this controller is created before the
     * surface view.
     */
    private HubViewGroup mViewGroup = null;
    /**
     * Cancel image rectangle from SetCancelSize, relative to each view's top left corner.
     */
    private int mCancelX, mCancelY, mCancelWidth, mCancelHeight;

    /**
     * Frees every slot: views left by an earlier activity in this process belong to its window.
     */
    public PDWebViewController(PDMainActivity activity) {
        mActivity = activity;
        Arrays.fill(webView, null);
    }

    /**
     * Opens url in slot index at x,y with size w,h. A view already in the slot is closed first.
     * The view stays invisible until HubWebViewClient sees its page finish.
     */
    public void OpenURL_Sized(final String url, final int x, final int y, final int w, final int h, final int index) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mViewGroup == null) {
                    mViewGroup = new HubViewGroup(mActivity);
                    mActivity.addContentView(mViewGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                close(index);

                HubWebView view = new HubWebView(mActivity);
                view.Id = index;
                view.mUrl = url;
                setRect(view, x, y, w, h);
                view.setWebViewClient(new HubWebViewClient());
                view.setWebChromeClient(new HubWebChromeClient());
                view.getSettings().setJavaScriptEnabled(true);
                view.setVisibility(View.INVISIBLE);

                view.networkSpinner = new ImageView(mActivity);
                view.networkSpinner.setImageResource(mActivity.getResources().getIdentifier("hub_spinner", "drawable", mActivity.getPackageName()));
                view.cancelButton = new ImageView(mActivity);
                view.cancelButton.setImageResource(mActivity.getResources().getIdentifier("hub_cancel", "drawable", mActivity.getPackageName()));
                view.cancelButton.setScaleType(ImageView.ScaleType.FIT_XY);

                mViewGroup.addView(view);
                mViewGroup.addView(view.networkSpinner);
                mViewGroup.addView(view.cancelButton);
                webView[index] = view;
                view.loadUrl(url);
            }
        });
    }

    public void MoveURL_Sized(final int index, final int x, final int y, final int w, final int h) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView[index] != null) {
                    setRect(webView[index], x, y, w, h);
                    mViewGroup.requestLayout();
                }
            }
        });
    }

    public void CloseURL(final int index) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                close(index);
            }
        });
    }

    /**
     * Places the cancel image of every view: x,y from the view's top left corner, size w,h.
     */
    public void setSocialHub(final int x, final int y, final int w, final int h) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mCancelX = x;
                mCancelY = y;
                mCancelWidth = w;
                mCancelHeight = h;
                if (mViewGroup != null)
                    mViewGroup.requestLayout();
            }
        });
    }

    /**
     * Any non-zero flags mark the view's page as an image (HubWebView.ImageFlag).
     */
    public void SetURL_Flags(final int index, final int flags) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView[index] != null)
                    webView[index].ImageFlag = (flags != 0);
            }
        });
    }

    /**
     * Called from HubViewGroup.onLayout: each view fills its rectangle, its spinner (at the
     * image's own size) is centred on it and its cancel image sits at the SetCancelSize rectangle.
     */
    public void onLayout() {
        for (int i = 0; i < MAX_WEBVIEWS; i++) {
            HubWebView view = webView[i];
            if (view == null)
                continue;
            place(view, view.mx1, view.my1, view.mx2 - view.mx1, view.my2 - view.my1);
            view.networkSpinner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int sw = view.networkSpinner.getMeasuredWidth();
            int sh = view.networkSpinner.getMeasuredHeight();
            place(view.networkSpinner, (view.mx1 + view.mx2 - sw) / 2, (view.my1 + view.my2 - sh) / 2, sw, sh);
            place(view.cancelButton, view.mx1 + mCancelX, view.my1 + mCancelY, mCancelWidth, mCancelHeight);
        }
    }

    private static void setRect(HubWebView view, int x, int y, int w, int h) {
        view.mx1 = x;
        view.my1 = y;
        view.mx2 = x + w;
        view.my2 = y + h;
    }

    private static void place(View v, int x, int y, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(x, y, x + w, y + h);
    }

    /**
     * Removes the view in slot index with its spinner and cancel image, and frees the slot.
     */
    private void close(int index) {
        HubWebView view = webView[index];
        if (view == null)
            return;
        webView[index] = null;
        mViewGroup.removeView(view.networkSpinner);
        mViewGroup.removeView(view.cancelButton);
        mViewGroup.removeView(view);
        view.destroy();
    }
}
