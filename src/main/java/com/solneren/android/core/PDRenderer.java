/*
 * Drives the native engine from the GL thread. The Choreographer callback requests a render. Each
 * frame checks the stall conditions, tracks display rotation, pads the frame time, passes screen
 * size, orientation and rotation to native code, renders, and reboots when native code asks. The
 * surface callbacks resize, initialise once or reinitialise native state.
 */
package com.solneren.android.core;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PDRenderer implements GLSurfaceView.Renderer, Choreographer.FrameCallback, SurfaceHolder.Callback {

	private static final String TAG = "#PDRenderer";
	private    PDNativeMethods    mNative;
	public static boolean SurfaceCreatedFlag = false;
	private boolean	nativeInitFlag = false;



	private       PDMainActivity mActivity;
	//Screen states
	private long startTime;
	private int mOrientation;
	private int mScreenSize;
	private int mRotation;
	private int mLastRotation = -1;

	public PDRenderer(PDMainActivity activity) 
	{
		mNative = activity.getNativeMethods();
		Configuration config = activity.getResources().getConfiguration();
		// Masking keeps only the size bits of screenLayout, such as SCREENLAYOUT_SIZE_LARGE.
		mScreenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		mOrientation = config.orientation;
		mRotation = Surface.ROTATION_0; //0 degrees
		mActivity = activity;
		startTime = System.currentTimeMillis();
	}

	public void CheckConfigurationData()
	{
		mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);
	}	

	/**
	 * The display rotation last seen by onDrawFrame, in degrees (0, 90, 180 or 270); 0 before the
	 * first frame.
	 */
	public int getRotationDegrees()
	{
		// The Surface.ROTATION_ constants run 0 to 3, so ROTATION_270 (3) gives 270, and the
		// initial -1 is clamped to 0.
		return Math.max(mLastRotation, 0) * 90;
	}

	long frameTimeNanosLast = 0;
	@Override
	public void doFrame(long frameTimeNanos)
	{
		frameTimeNanosLast = frameTimeNanos;		
		mActivity.getSurfaceView().requestRender();
	}
	public void ReloadRenderSurface()
	{
	}

	@Override
    public void onDrawFrame(GL10 gl) {
		// No frame is drawn while the expansion download runs, while permissions stall, or, in
		// non-Google builds that have a push service, while that service still waits for its push
		// id.
		if(!mActivity.IsDownloadingExpansion() && !mActivity.getPermissions().stallGame() && !(!mActivity.getNativeMethods().getIsGoogle() && (mActivity.getPDPushMessageReceivingService() != null) &&(mActivity.getPDPushMessageReceivingService().stallGame())))
		{	
			Display display = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = display.getRotation();
			if (mLastRotation != rotation)
			{
				mLastRotation =  rotation;
				mRotation = rotation;
				mActivity.getBarcode().onChangeRotation(rotation);
			}
				
			long time = System.currentTimeMillis() - startTime;
			int frameRate = mActivity.getNativeMethods().getMinFrameRate();
			if (frameRate >= 2)
			{
				// Minimum frame time in milliseconds as a multiple of a 60 Hz frame: frameRate 2
				// gives 33 ms, so a frame that began 20 ms ago sleeps 13 ms; values below 2 skip
				// the padding.
				long frame = (long)(frameRate*16.6666);
				if (time < frame)
				{
					try { Thread.sleep(frame-time); } catch (Exception e) { }  // pad out to the minimum frame time
				}
			}
			// Reset after the sleep so the next frame is measured from here.
			startTime = System.currentTimeMillis();
			mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);
			mNative.nativeRender();
	    
			mActivity.getWindow().getDecorView();
			// Reboot after native has signaled it is done running
			if (PDNativeMethods.RebootFlag == true)
			{
				// Cleared before rebooting so each signal triggers one reboot.
				PDNativeMethods.RebootFlag = false;
				mActivity.getNativeMethods().Reboot(mActivity);
			}       
		}
    }

	@Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mNative.nativeResize(width, height);
        // nativeResize runs first so native code has the surface size before nativeInit, which
        // runs only on the first surface change.
        if (!nativeInitFlag)
        {
        	nativeInitFlag = true;
        	mNative.nativeInit();
        }
        //Call with every update because init only happens first time but this data can change
        Configuration config = mActivity.getResources().getConfiguration();
        mScreenSize = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        mOrientation = config.orientation;
        mNative.JNIConfigurationChanged(mScreenSize, mOrientation, mRotation);
    }
    
	@Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// SurfaceCreatedFlag is static, so only the first surface creation in the process skips
		// nativeReInit, and later ones, such as after the GL context is recreated, rebuild native
		// state.
		if(!SurfaceCreatedFlag)
		{
			SurfaceCreatedFlag = true;
		}
		else
		{
			mNative.nativeReInit();
		}
		mActivity.setPersistents();
    }


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
