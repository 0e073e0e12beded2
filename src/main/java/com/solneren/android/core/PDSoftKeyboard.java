/*
 * Lets native code collect text through the platform soft keyboard by attaching a transparent,
 * off-screen EditText and reading its text back. open raises the shared KeyboardOpen flag and
 * posts a SoftKeyboardRunnable to the UI thread, which builds and configures the field once,
 * focuses it and forces the keyboard up. read and getTextValue poll the text from any thread: the
 * live field if one exists, otherwise the trimmed text captured when it closed. close and the
 * field's editor-action listener both capture that text, hide the keyboard, detach the field,
 * clear the flag and restore immersive mode.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicIntegerArray;

public class PDSoftKeyboard {
    private static final String TAG = "#PDSoftKeyboard";

    private PDMainActivity mActivity = null;

    public static interface Callback
    {
        void keyboardReadout(String output);
    }
    /**
     * Receives the current text on every read() call.
     */
    private PDSoftKeyboard.Callback mCallback;
    
    /**
     * The activity is used at once, so it must not be null.
     */
    public PDSoftKeyboard( PDMainActivity activity, Callback cb )
    {
        mActivity = activity;
        mCallback = cb;
        mActivity.getWindow().getDecorView();
    }
    /**
     * Called at the end of every close path, so hiding the keyboard always returns the window to
     * immersive mode.
     */
    private void goImmersive()
    {
        mActivity.goImmersive();
    }
    //Keyboard stuff
    public AtomicIntegerArray KeyboardOpen = new AtomicIntegerArray(1);
    private native void keyboardResult(String result);

    /**
     * Null whenever no field is attached. It is set and cleared on the UI thread but read from
     * other threads in getTextValue.
     */
    EditText maintxt = null;
    /**
     * Trimmed text captured when the field closes. It is reset to "" at the start of each run, so
     * old text is not returned after a new open.
     */
    private String lastTxtResult = "";

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Records the limit passed to open; the runnable keeps its own copy and applies that one.
     */
    private int mMaxlen;

    private final boolean useOSTextInput = false;
    public void SetEditTextPosition(float x, float y, float angle, float scale)
    {
    }

    private class SoftKeyboardRunnable implements Runnable{

        private int mType; 
        private InputMethodManager mMgr;
        private String mInittext;
        private int mMaxlen;
        private AtomicIntegerArray mOpenFlag;
        private int mSize;
        private int mAlignment;

        public SoftKeyboardRunnable(Activity context,String inittext, int max, AtomicIntegerArray openflag, int id, int alignment, int width, int type, int size)
        {
            mInittext=inittext;
            mMaxlen=max;
            // The input method service is looked up once, when the runnable is built, and reused
            // for both show and hide.
            mMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mOpenFlag=openflag;
            mSize=size;
            mAlignment=alignment;
            mType=type;
        }
        
        @Override
        public void run() {
            lastTxtResult = "";

            // The field is created only when none exists. A second open while it is attached only
            // refocuses it and shows the keyboard again, keeping the existing text, filter and
            // input type.
            if (maintxt==null)
            {
                maintxt=new PDEditText(mActivity);
                // Transparent colours and no cursor keep the field invisible even if it lands on
                // screen.
                maintxt.setBackgroundColor(Color.TRANSPARENT);
                maintxt.setCursorVisible(false);
                maintxt.setTextColor(Color.TRANSPARENT);

                // Keep the field off screen
                maintxt.setX(0);
                // A y of -1000 moves the field above the visible area while it can still take
                // focus and input.
                maintxt.setY(-1000);

                // Mark keyboard as open
                mOpenFlag.set(0, 1);

                // Limit text length
                InputFilter[] FilterArray = new InputFilter[1];
                // The filter is installed before setText, so the initial text is cut to the limit
                // as well; with a limit of 8, "helloworld" becomes "hellowor".
                FilterArray[0] = new InputFilter.LengthFilter(mMaxlen);
                maintxt.setFilters(FilterArray);

                // Init text
                maintxt.setText(mInittext);


                // GO (2) and DONE (6) share the action bits, and 2|6 is 6, so the field reports
                // DONE. The two NO_ flags keep the keyboard from opening its own full-screen
                // editor over the app.
                maintxt.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO | EditorInfo.IME_ACTION_DONE );

                // 0 is plain text, 1 is e-mail, 2 is phone. Any other value keeps the EditText's
                // default input type.
                switch(mType)
                {
                    case 0:
                        maintxt.setInputType( InputType.TYPE_CLASS_TEXT );
                        break;
                    case 1:
                        maintxt.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
                        break;
                    case 2:
                        maintxt.setInputType( InputType.TYPE_CLASS_PHONE );
                        break;
                }


                maintxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Done/Next notify native code of a return; keep the keyboard open unless it should exit on return
                        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {

                            // Native code is told about the return before any decision to close.
                            mActivity.getNativeMethods().keyboardReturn();

                            // Returning true consumes the action, so the keyboard and field stay
                            // up and the text stays live.
                            if ( mActivity.getNativeMethods().getKeyboardExitOnReturn() == 0 )
                            {
                                return true;
                            }

                        }

                        // Any other action exits editing and closes the keyboard
                        if (actionId != EditorInfo.IME_ACTION_UNSPECIFIED) {
                            // IME_ACTION_UNSPECIFIED never gets here and leaves the field open.
                            // The text is captured and trimmed before the field is removed.
                            if (maintxt!=null)
                            {
                                // The text must be read before the field is removed and the
                                // reference is cleared.
                                lastTxtResult = maintxt.getText().toString().trim();
                                IBinder token = maintxt.getWindowToken();
                                mMgr.hideSoftInputFromWindow(token,0);
                                ViewGroup parent = (ViewGroup) maintxt.getParent();
                                parent.removeView(maintxt);
                                mOpenFlag.set(0,0);
                                PDSoftKeyboard.this.goImmersive();
                            }
                            if (maintxt!=null)
                            {
                                maintxt.clearFocus();
                                // Clearing the reference makes the next open build a fresh field
                                // with new settings.
                                maintxt=null;
                            }
                        }
                        // False lets the platform's default handling of the action continue.
                        return false;
                    }
                });

                // Add text field
                mActivity.addContentView( maintxt, new ViewGroup.LayoutParams(
                                                                  ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
            }

            maintxt.requestFocus();

            // SHOW_FORCED asks for the keyboard even though focus came from code and not from a
            // tap on the field.
            mMgr.showSoftInput(maintxt,InputMethodManager.SHOW_FORCED);
        }
    }
    /**
     * Posts its work to the UI thread. If no field exists it still clears the flag and restores
     * immersive mode.
     */
    public void close()
    {
        Runnable KQSwitch = new Runnable()
        { public void run()
        {
            if (maintxt!=null)
            {
                lastTxtResult = maintxt.getText().toString().trim();
                IBinder token = maintxt.getWindowToken();
                InputMethodManager mMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mMgr.hideSoftInputFromWindow(token,0);
                ViewGroup parent = (ViewGroup) maintxt.getParent();
                // The field may already be detached, so removal is skipped when it has no parent.
                if (parent != null)
                    parent.removeView(maintxt);
            }
            maintxt=null;
            PDSoftKeyboard.this.KeyboardOpen.set(0,0);
            PDSoftKeyboard.this.goImmersive();
        }};
        mActivity.runOnUiThread(KQSwitch);
    }

    /**
     * Live text is returned untrimmed, and text captured at close is trimmed. Typing " hi " gives
     * " hi " while the field is open and "hi" after it closes.
     */
    public String getTextValue()
    {
        String text = lastTxtResult;
        // Read once: the UI thread may clear maintxt while another thread polls.
        EditText field = maintxt;

        if (field!=null)
        {
            Editable et = field.getText();
            if ( et != null )
                text = et.toString();
        }
        return text;
    }

    /**
     * Passes the current text to the callback, then returns 1 while the keyboard is open and 0
     * after it has closed.
     */
    public int read()
    {
        String output = getTextValue();
        
        mCallback.keyboardReadout(output);
        
        new StringBuilder("#KBD Open (").append(output.length()).append(") ").append(KeyboardOpen.get(0));
        return KeyboardOpen.get(0);
    }

    /**
     * Posted to the UI thread. It does nothing when no field is attached, and the length filter
     * still applies to the new text.
     */
    public void setText( final String text )
    {
        Runnable TextChange = new Runnable()
        { public void run()
        {
            if (maintxt!=null)
            {
                maintxt.setText( text );
            }
        }};
        mActivity.runOnUiThread(TextChange);
    }

    public void open(String _initialtext, int _maxlen, int _id, int alignment,int width,int type,int size) {

        mMaxlen=_maxlen;
        // The flag is raised before the UI thread builds the field, so a read just after open
        // already returns 1.
        KeyboardOpen.set(0, 1);
        mActivity.runOnUiThread(new SoftKeyboardRunnable(mActivity,_initialtext,_maxlen,KeyboardOpen,_id,alignment,width,type,size));
    }
}
