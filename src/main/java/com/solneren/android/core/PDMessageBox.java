/*
 * Shows one alert dialog at a time on PDMainActivity and hands the chosen button back through
 * Callback. show() sets boxActive and posts a MessageBoxRunnable to the UI thread, which builds
 * the dialog, and the dismiss listener clears boxActive. A call to show() while a box is open is
 * dropped, not queued. Results are 1 for the first button and 2 for the second, and every path
 * goes through report().
 */
package com.solneren.android.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class PDMessageBox {
    private Callback mCallback;

    private PDMainActivity mActivity;
    /**
     * Volatile because show() sets it on the caller's thread and the dismiss listener clears it on
     * the UI thread.
     */
    private volatile boolean boxActive = false;
    private final String  TAG = "#PDMessageBox";
    public interface Callback {
        public void messageResult(int result);
    }

    private void goImmersive() {
        mActivity.goImmersive();
    }

    private class MessageBoxRunnable implements Runnable {
        private Context context = null;
        private String title;
        private String body;
        private String button1;
        private String button2;

        final Callback callback;
        /**
         * A button press fires both its click listener and the dismiss listener. For example,
         * pressing button2 calls report(2) and then onDismiss calls report(2) again, and this flag
         * drops the second call.
         */
        private boolean reported = false;

        public MessageBoxRunnable(Context context,
                                  String title,
                                  String body,
                                  String button1,
                                  String button2, Callback callback) {
            this.context = context;
            this.title = title;
            this.body = body;
            this.button1 = button1;
            this.button2 = button2;
            this.callback = callback;
        }

        /**
         * Immersive mode is restored before the result is handed back. Each box reports once.
         */
        private void report(int result) {
            if (reported) {
                return;
            }
            reported = true;
            goImmersive();
            callback.messageResult(result);
        }

        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(body);

            builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The positive button is added for every box, so button1 is always the way to
                    // return 1.
                    report(1);

                }
            });


            // Clears boxActive so the next show() can open a dialog. A dismissal without a button
            // press reports 1 for a one-button box and 2 for a two-button box.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    boxActive = false;

                    if (button2 == null || button2.length() == 0) {
                        report(1);


                    } else {
                        report(2);

                    }

                }
            });

            // A null button2 gives a one-button box. A non-null button2 also adds a negative
            // button that reports 2.
            if (button2 != null) {
                builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        report(2);

                    }
                });
            }
            // A null or empty button2 makes the box non-cancelable, so Back and taps outside are
            // ignored and only the positive button closes it.
            if (button2 == null || button2.length() == 0) {
                //if you didnt specify 2 butons, cant cancel.
                builder.setCancelable(false);

            } else {

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // Back is consumed after reporting 2 and closing the box. Any other key
                        // returns false and keeps its default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (button2 != null && button2.length() > 0) {
                                report(2);
                                dialog.dismiss();

                                return true;
                            }

                        }
                        return false;
                    }
                });


            }

            builder.create();
            builder.show();
        }
    }

    public PDMessageBox(PDMainActivity _activity, Callback _cb) {
        mActivity = _activity;
        mCallback = _cb;

    }


    /**
     * Synchronized so that the check and the set of boxActive happen together, and two threads
     * cannot both open a box.
     */
    public synchronized void show(String title, String body, String button1, String button2)
    {
        if (!boxActive) {
            boxActive = true;
            // Every box uses the activity as its context and the single callback given to the
            // constructor.
            mActivity.runOnUiThread(new MessageBoxRunnable(mActivity, title, body, button1, button2, mCallback));
        }
    }
}
