/*
 * Covers the activity with a full-screen splash layout and sizes its logo from the screen. After a
 * fixed delay it fades the splash out and hides it. The layout, logo view and logo images are all
 * looked up by name through getIdentifier at run time.
 */
package com.solneren.android.core;

import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class PDSplash
{
    private PDMainActivity mActivity = null;
    /**
     * In seconds. At the postDelayed call it becomes milliseconds, so 3.0 gives 3000.
     */
    private final float Duration = 3.0f;
    private static final String TAG = "PDSplash";

    PDSplash( PDMainActivity activity )
    {
        mActivity = activity;
    }

    void show()
    {
        LayoutInflater inflater = LayoutInflater.from(mActivity.getBaseContext());
        // The layout resource is found by name, so a build without a "splash" layout cannot
        // inflate this view.
        final View splashView = inflater.inflate( mActivity.getResources().getIdentifier("splash", "layout", mActivity.getPackageName()), null);

        mActivity.addContentView(splashView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int imageSize = Math.min(width, height);
        ImageView logoView = (ImageView) mActivity.findViewById(mActivity.getResources().getIdentifier("splashlogo","id",mActivity.getPackageName()));
        int[] vals={120,160,240,320,480,640};
        int pos = 0;
        // Pick the largest logo size that fits a third of the shorter screen side
        while(pos < 5 && vals[pos] <= (imageSize/3) ){pos++;}
        String filename = "splashlogo_"+vals[pos];

        logoView.setImageResource(mActivity.getResources().getIdentifier(filename,"drawable",mActivity.getPackageName()));
        logoView.getLayoutParams().width = vals[pos];
        // The height keeps a 121:160 ratio. Multiplying before the integer division keeps
        // precision: 480*121/160 = 363.
        logoView.getLayoutParams().height = vals[pos]*121/160;


        // Force a delay
        new Handler().postDelayed(new Runnable() {
            // The Handler is bound to the thread that called show, which must have a Looper for
            // the delayed run to happen.
            public void run() {
                // Hide the splash screen after duration 
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Fades from opaque to transparent over 500 ms, speeding up toward the
                        // end.
                        Animation fadeOut = new AlphaAnimation(1, 0);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setDuration(500);
                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                    // An AlphaAnimation without fillAfter returns the view to full
                                    // opacity when it ends, so the view is set to GONE to keep it
                                    // hidden.
                                    splashView.setVisibility(View.GONE);
                            }
                            public void onAnimationRepeat(Animation animation) {}
                            public void onAnimationStart(Animation animation) {}
                        });
                        splashView.startAnimation(fadeOut);
                    }
                });
            }
        },(int)(Duration*1000));
    }
}
