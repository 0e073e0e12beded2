/*
 * Hosts the OpenGL renderer and turns Android key, touch and mouse events into calls on the native
 * methods object. The constructor chooses an OpenGL ES 2 configuration when native code asks for
 * it, then starts continuous rendering with a preserved EGL context. Key presses are sent as
 * eANDInputEvent ordinals with a value of 1.0 for press and 0.0 for release. Touches are sent one
 * pointer at a time, followed by a pointer count with index -1. Two pointers at the same spot
 * drive a scroll value, scrollZ, that is kept in fields across events.
 */
package com.solneren.android.core;

import android.opengl.GLSurfaceView;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;

public class PDSurfaceView extends GLSurfaceView
{

    private final String TAG = "#PDSurfaceView";

    public PDRenderer mRenderer;
    private CountDownTimer timer;

    private PDMainActivity mActivity;
    /**
     * Ordinals are sent to native code, so the order matters. Letters and digits must stay in one
     * unbroken run because key codes are turned into ordinals by offset, and reordering changes
     * the values native code receives.
     */
    public enum eANDInputEvent
    {
        eAND_NOTHING, eAND_TOUCH_ON, eAND_TOUCH_OFF, eAND_TOUCH_MOVE, eAND_DPAD_UP_ON, eAND_DPAD_UP_OFF, eAND_DPAD_DOWN_ON, eAND_DPAD_DOWN_OFF, eAND_DPAD_LEFT_ON, eAND_DPAD_LEFT_OFF, eAND_DPAD_RIGHT_ON, eAND_DPAD_RIGHT_OFF, eAND_DPAD_CENTRE_ON, eAND_DPAD_CENTRE_OFF, eAND_KEY_A, eAND_KEY_B, eAND_KEY_C, eAND_KEY_D, eAND_KEY_E, eAND_KEY_F, eAND_KEY_G, eAND_KEY_H, eAND_KEY_I, eAND_KEY_J, eAND_KEY_K, eAND_KEY_L, eAND_KEY_M, eAND_KEY_N, eAND_KEY_O, eAND_KEY_P, eAND_KEY_Q, eAND_KEY_R, eAND_KEY_S, eAND_KEY_T, eAND_KEY_U, eAND_KEY_V, eAND_KEY_W, eAND_KEY_X, eAND_KEY_Y, eAND_KEY_Z, eAND_KEY_0, eAND_KEY_1, eAND_KEY_2, eAND_KEY_3, eAND_KEY_4, eAND_KEY_5, eAND_KEY_6, eAND_KEY_7, eAND_KEY_8, eAND_KEY_9, eAND_KEY_ENTER, eAND_KEY_SPACE, eAND_KEY_PERIOD, eAND_KEY_COMMA, eAND_KEY_DELETE, eAND_KEY_BACK
    }

    // Control vars
    
    public static final boolean UseChoreographer = false;
    
    // Device state vars
    private OrientationEventListener mOrientationEventListener;
    private int mOrientation;

    // Constructor
    public PDSurfaceView( PDMainActivity mainactivity )
    {
        super(mainactivity);
        mActivity = mainactivity;

        // Must be set before the USEOGL2 check, which uses it.
        mNative = mActivity.getNativeMethods();
        if ( 1 == mNative.USEOGL2() )
        {
            // GLSurfaceView accepts the context version and config chooser only before
            // setRenderer. The config asks for 8 bits each of red, green and blue, no alpha, a
            // 16-bit depth buffer and an 8-bit stencil buffer.
            this.setEGLContextClientVersion(2);
            this.setEGLConfigChooser(8, 8, 8, 0, 16, 8);
        }

        // Get renderer
        mRenderer = new PDRenderer( mainactivity );

        // Render continuously
        this.setRenderer( mRenderer );
        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // Get user input
        this.setFocusable( true );
        this.setFocusableInTouchMode( true );
        
        mRenderer.CheckConfigurationData();

        // Lets GL resources survive a pause where the device allows it. onResume still asks the
        // renderer to reload its surface.
        this.setPreserveEGLContextOnPause( true );
    }
    
    public void WebViewZoomTrigger(int webViewId, int trigger)
    {
        mNative.WebViewZoomTrigger(webViewId, trigger);
    }

    public PDRenderer getRenderer()
    {
        return mRenderer;
    }

    private PDNativeMethods mNative = null;
    
    
    /**
     * Only on a Chromebook, mouse hover events report a pointer count of zero. Every generic
     * motion event is consumed by returning true.
     */
    @Override
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        if ( PDMainActivity.isChromebook() )
        {
            int type = event.getToolType( 0 );
            if ( type == MotionEvent.TOOL_TYPE_MOUSE )
            {
                if ( event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                  || event.getAction() ==  MotionEvent.ACTION_HOVER_MOVE  
                  || event.getAction() ==  MotionEvent.ACTION_HOVER_EXIT )
                    mNative.JNISetPointer(-1,0,0,0,0,0,0,0);
            }
        }
        return true;
    }

    /**
     * Kept across events: startScrollZ is the y where a scroll began, lastScrollZ the scroll value
     * at the last cancel, scrollX and scrollY the last reported position, and scrollZ the current
     * scroll value, also sent with ordinary touches.
     */
    private float lastScrollZ=0, startScrollZ=0, scrollX=0, scrollY=0, scrollZ=0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {        
        System.out.println("onkeydown\n");

        switch ( event.getAction() )
        {
            case KeyEvent.ACTION_DOWN:
            {
                if ( keyCode == KeyEvent.KEYCODE_DPAD_UP )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_DPAD_UP_ON.ordinal(), 1.0f,0.f );
                else if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_DPAD_DOWN_ON.ordinal(), 1.0f,0.f );
                else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_DPAD_LEFT_ON.ordinal(), 1.0f,0.f );
                else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_DPAD_RIGHT_ON.ordinal(), 1.0f,0.f );
                else if ( keyCode == KeyEvent.KEYCODE_DEL )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_KEY_DELETE.ordinal(), 1.0f,0.f );
                else if ( keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z )
                {
                    // KEYCODE_C is KEYCODE_A + 2, and eAND_KEY_A has ordinal 14, so C is sent as
                    // 16, which is eAND_KEY_C. Digits work the same way from eAND_KEY_0 (40), so
                    // the 5 key sends 45.
                    mNative.JNIInputEvent( eANDInputEvent.eAND_KEY_A.ordinal() + (keyCode-KeyEvent.KEYCODE_A), 1.0f,0.f );
                }
                else if ( keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 )
                    mNative.JNIInputEvent( eANDInputEvent.eAND_KEY_0.ordinal() + (keyCode-KeyEvent.KEYCODE_0), 1.0f,0.f );
                else
                    return false;
            }
            break;

            default:
            System.out.println( "not actiondown? %d\n" + event.getAction());
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {

        System.out.println("onkeyup\n");

        switch (event.getAction()) {
            case KeyEvent.ACTION_UP:
            {
                // Releases are sent with the same _ON ordinals as presses, and the 0.0 value marks
                // the release.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_UP_ON.ordinal(), 0.0f, 0.f);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_DOWN_ON.ordinal(), 0.0f, 0.f);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_LEFT_ON.ordinal(), 0.0f, 0.f);
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_DPAD_RIGHT_ON.ordinal(), 0.0f, 0.f);
                else if (keyCode == KeyEvent.KEYCODE_DEL)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_DELETE.ordinal(), 0.0f, 0.f);
                else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
                {
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_A.ordinal() + (keyCode - KeyEvent.KEYCODE_A), 0.0f, 0.f);
                }
                else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    mNative.JNIInputEvent(eANDInputEvent.eAND_KEY_0.ordinal() + (keyCode - KeyEvent.KEYCODE_0), 0.0f, 0.f);
                else
                    return false;
            }
                break;

            default:
                System.out.println("not actionup? %d\n" + event.getAction());
                return false;
        }
        return true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The renderer reloads its surface only after GLSurfaceView has resumed its render thread.
        mRenderer.ReloadRenderSurface();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        int pointerCount = event.getPointerCount();
        // ACTION_MASK removes the pointer-index bits, so ACTION_POINTER_DOWN matches whichever
        // pointer went down.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

        // Two pointers at exactly the same coordinates are handled as a scroll gesture instead of
        // as separate touches.
        if ( pointerCount == 2 && event.getX(0) == event.getX(1) && event.getY(0) == event.getY(1) ) {

            final int ptrID = event.getPointerId( 0 );

            switch ( actionCode )
            {
                case MotionEvent.ACTION_POINTER_DOWN:
                {
                    scrollX = event.getX(0);
                    scrollY = event.getY(0);
                    startScrollZ = event.getY(0);
                    new StringBuilder("#scrollZ ACTION_POINTER_DOWN y=").append(scrollY);

                    // Reports zero pointers when the scroll starts. The count of 1 set below is
                    // reported after the switch.
                    mNative.JNISetPointer(-1,0,0,0,0,0,0,0);
                    pointerCount=1;
                }
                break;

                case MotionEvent.ACTION_MOVE:
                    // Scrolling has moved, so check if y position of focus has changed
                    if ( event.getY(0) != startScrollZ )
                    {
                        // With startScrollZ 500, y 460 and lastScrollZ 0, scrollZ = (0 + 40) / -20
                        // = -2. The same move with lastScrollZ 2 gives (-2 + 40) / -20 = -1.9.
                        scrollZ = (-lastScrollZ+(startScrollZ-event.getY(0))) / -20.0f;
                        new StringBuilder("#scrollZ:").append(scrollZ).append("  getY:").append(event.getY(0)).append(" lastScrollZ:").append(lastScrollZ);
                    }
                    mNative.JNISetPointer(0,ptrID,scrollX, scrollY, scrollZ,0,0,0);
                    pointerCount=1;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Storing scrollZ here carries it into the next gesture's calculation.
                    lastScrollZ = scrollZ;
                    mNative.JNISetPointer(0,ptrID,scrollX, scrollY, scrollZ,0,0,0);
                    pointerCount=0;
                    break;
            }

        } else if ( actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL )
        {
            // Other lifts and cancels send no pointer positions, only a count of zero.
            pointerCount = 0;
        } else {
            for ( int i = 0; i < pointerCount; ++i ) {
                int id = event.getPointerId(i);
                float x = event.getX(i);
                float y = event.getY(i);

                // Only pointer 0's tool type is checked. A mouse hover records its position, sets
                // the count to zero and leaves the loop, so no pointer is reported.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE&&(actionCode == MotionEvent.ACTION_HOVER_ENTER || actionCode == MotionEvent.ACTION_HOVER_MOVE || actionCode==MotionEvent.ACTION_HOVER_EXIT)) {
                    scrollX = event.getX(0);
                    scrollY = event.getY(0);
                    new StringBuilder("Hover ").append(scrollX).append(" ").append(scrollY);
                    pointerCount = 0;
                    break;
                }

                boolean isTouch;
                boolean rightClicked = false;

                // The button state must equal BUTTON_SECONDARY exactly. Secondary and primary
                // pressed together count as a touch.
                if ( event.getToolType(0)==MotionEvent.TOOL_TYPE_MOUSE && event.getButtonState() == MotionEvent.BUTTON_SECONDARY )
                {
                    isTouch = false;
                    rightClicked = true;
                }
                else
                {
                    isTouch = true;
                }

                // Each pointer is sent with its index, its id, its position, the current scrollZ,
                // a touch flag and a right-click flag.
                mNative.JNISetPointer(i,id,x, y, scrollZ,isTouch?1:0,rightClicked?1:0,0);

                scrollX = x;
                scrollY = y;
            }
        }
        // Report the number of active pointers
        mNative.JNISetPointer( -1, pointerCount, 0,0,0,0,0,0);

        // Returning true keeps the view receiving the rest of each gesture after ACTION_DOWN.
        return true;
    }

    public void onTouchWebView(){
        // Passes a touch on a web view through to native code.
        mNative.ANDSetMTouched();
    }

}
