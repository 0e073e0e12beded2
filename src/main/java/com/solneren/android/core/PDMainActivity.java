/*
 * Hosts a native game and ties Android lifecycle events to its helpers. onCreate builds the
 * helpers in a fixed order. The PDNativeMethods bridge comes first because orientation, store
 * choice and third-party keys are read from its PARAM values. Ad, analytics, billing,
 * game-services and push wrappers come next. Then either the game surface with a splash or the
 * expansion-download screen is shown. The other lifecycle callbacks forward to the push base
 * class, the Google game client, IronSource, Adjust and native code in step. For a reboot,
 * onDestroy sends eight persistent floats to PDReboot; launch extras carrying the same keys are
 * saved in onCreate and handed to native code later by setPersistents.
 */
package com.solneren.android.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.solneren.android.core.QRCode.PDBarcode;
import com.solneren.android.stores.playstore.GShellIAB;
import com.solneren.android.thirdparty.PDFacebook;
import com.solneren.android.thirdparty.PDFirebase;
import com.solneren.android.thirdparty.PDHelpshift;
import com.solneren.android.thirdparty.PDIronSource;
import com.solneren.android.thirdparty.PDLogEntries;
import com.solneren.android.thirdparty.PDNanigans;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Extending PDPush supplies the onCreatePush, onResumePush, onRestartPush and onStopPush hooks
 * that the lifecycle methods below call. The interfaces make this activity the
 * expansion-downloader client, the message-box callback and the web-view owner.
 */
public class PDMainActivity extends PDPush implements IDownloaderClient, PDMessageBox.Callback, PDWeb.Owner
{
    /**
     * When true, onCreate starts Adjust in the sandbox environment with verbose logging; when
     * false it uses the production environment.
     */
    public static boolean DEBUG = false; //set to false for release
    public static int PLAY_SERVICES_RESOLUTION_REQUEST =  9000;

    /**
     * Set through SetGameActivityClass; onDestroy calls getName on it when RebootFlag is set, so
     * it must be assigned before a reboot is requested.
     */
    public static Class mGameActivityClass; //Cached ref to the main game activity class.

    private static final String TAG = "PDMainActivity";
    /**
     * Static handle to the most recently created instance, assigned early in onCreate;
     * getPDMainActivity returns null before the first onCreate.
     */
    private static PDMainActivity mPDMainActivity = null;
    private PDSurfaceView mSurfaceView = null;
    private PDGooglePlayGamesManager mPDGameClientMgrGoogle = null;
    private PDBillingApi            mBilling;
    private PDPermissions mPermissions;
    private PDFacebook mFacebook;
    private PDHelpshift mHelpshift;
    private PDIronSource mIronSource;
    private PDNanigans mNanigans;

    private PDFirebase mFirebase;

    private PDNativeMethods mNativeMethods;
    private PDWebViewController mWebViewController;
    private PDServer mServer;
    private PDIdentity mIdentity;
    private PDLogEntries mLogEntries;
    private PDSplash mSplash;
    private PDWeb mWebViewHandler;
    private PDBarcode mBarcode;
    /**
     * Nothing shown here assigns this field; onActivityResult and onResume forward to it only when
     * it is non-null.
     */
    public PDScreenCapture mScreenCapture;
    private WebView mWebView;
    private String mLaunchUri;
    private JSONObject mBranchParams;
    private String mFbStream;
    /**
     * Constant true, so a splash is shown every time onCreate creates the surface view.
     */
    private final boolean showSplash = true;
    private boolean isResumed;
    /**
     * Read by onDestroy: when true it is cleared and a PDReboot activity is started before
     * teardown.
     */
    public boolean RebootFlag = false;
    private PDPush mPush;
    /**
     * Holds 0 or 1: set to 1 by a first unhandled back press and reset to 0 two seconds later or
     * when the second press goes through.
     */
    private int mBackPressedCount = 0;
    /**
     * Wall-clock milliseconds of the last onStop or resetPauseTime call; 0 means neither has
     * happened yet, and onRestart then skips the long-pause check.
     */
    private long mPauseTime = 0;

    public static PDMainActivity getPDMainActivity() { return mPDMainActivity; }
    public PDGooglePlayGamesManager GetGameClientManagerGoogle() { return mPDGameClientMgrGoogle;}

    /**
     * Eight floats taken from launch extras Persistent1 to Persistent8; meaningful only while
     * mHasPersistents is true.
     */
    private float[] mPersistent;
    private boolean mHasPersistents = false;

    /**
     * Seconds between the last onPause and the latest onResume, as computed in onResume; read and
     * cleared by getGameRestarted.
     */
    int gameRestartedTime = 0;
    public static void SetGameActivityClass(Class inClass) { mGameActivityClass = inClass; }
    public PDNativeMethods getNativeMethods() {return mNativeMethods;}

    // Expansion file downloader client stub and remote service
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, set in onServiceConnected; while it is null, pauseClick,
     * wifiClick and the service part of wifiCheck do nothing.
     */
    private IDownloaderService mRemoteService;

    /**
     * True maps to setDownloadFlags(0) and false to setDownloadFlags(1) in wifiCheck and
     * wifiClick.
     */
    private boolean mDownloadWifiOnly = true;
    private boolean mDownloadPaused = false;
    /**
     * Set by DownloadManagerInit; while true, onCreate builds no surface view or splash. Cleared
     * in onDownloadStateChanged once state 5 arrives.
     */
    private boolean mIsDownloadingExpansion = false;

    /**
     * matches() tests the whole string, so a device name needs at least one character before
     * "_cheets" and none after it: "abc_cheets" matches, "_cheets" and "abc_cheets2" do not.
     */
    private static final String  ARC_DEVICE_PATTERN = ".+_cheets";

    // Chromebooks report a build device ending in '_cheets'
    public static boolean isChromebook() {
        // The null check keeps matches() from being called on a missing device name.
        return (Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN));
    }
    public PDBarcode getBarcode() {
        return mBarcode;
    }
    public PDBillingApi getBilling() {
        return mBilling;
    }
    public PDFacebook getFacebook() {return mFacebook;}
    public PDHelpshift getHelpshift() {return mHelpshift;}
    public PDIdentity getIdentity() {
        return mIdentity;
    }
    public PDIronSource getIronSource() {return mIronSource;}
    public String getLaunchUri() {
        return mLaunchUri;
    }
    public PDLogEntries getLogEntries() {return mLogEntries;}
    public String getFbStream() {
        return mFbStream;
    }
    public PDFirebase getFirebase() {
        return mFirebase;
    }
    public PDNanigans getNanigans() {return mNanigans;}
    public PDPush getPush() {
        return mPush;
    }
    public PDSurfaceView getSurfaceView() {
        return mSurfaceView;
    }
    public PDScreenCapture getScreenCapture() {
        return mScreenCapture;
    }
    public PDWeb getWebViewHandler() {
        return mWebViewHandler;
    }
    @Override
    public void setWebView(WebView webview) { mWebView = webview; }
    @Override
    public WebView getWebView() {
        return mWebView;
    }
    public void setWebViewController(PDWebViewController webViewController) { mWebViewController = webViewController; }
    public PDWebViewController getWebViewController() {
        return mWebViewController;
    }
    public PDPermissions getPermissions()
    {
        return mPermissions;
    }
    public PDServer getServer() { return mServer; }

    private PDPushMessageReceivingService mPDPushMessageReceivingService;

    /**
     * Null until a Branch session started in onStart finishes without error.
     */
    JSONObject getBranchParams() { return mBranchParams; };

    /**
     * Order matters here. The native bridge must exist before anything reads PARAM values, and
     * mLogEntries is built before the crash handler that follows it. DownloadManagerInit runs
     * before the choice between the game surface and the download UI, and the static instance is
     * set before the helpers that may look it up are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){

        LogProgress("onCreate+");

        super.onCreate(savedInstanceState);

        // Keeps the display from sleeping for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (DEBUG){
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String name = "";
                if (wifiInfo != null && !wifiInfo.getSSID().equals("")) {
                    name = wifiInfo.getSSID();
                }
                boolean live = true;
                if (name.equals("\"TTG-Auth-UID\"")) {
                    live = false;
                }
        }

        // Load AsyncTask early
        try
        {
            // Forces the AsyncTask class to load and initialise on the thread running onCreate.
            // Any Throwable is swallowed, so a failure here never stops startup.
            Class.forName("android.os.AsyncTask");
        }
        catch (Throwable ignored)
        {
        }

        // Assigned before any helper is constructed, so helper constructors that call
        // getPDMainActivity already get this instance.
        mPDMainActivity = this;

        LogProgress("FullScreen");
        // requestWindowFeature must come before any setContentView call, which happens later in
        // onCreate or inside DownloadManagerInit; after it the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LogProgress("Hide Soft Keyboard");
        HideSoftKeyboard();

        LogProgress("New PDNativeMethods");
        mNativeMethods = new PDNativeMethods(this);

        LogProgress("Landscape");
        // Sensor-driven portrait only when PARAM_PORTRAIT is 1 and the device is not a Chromebook;
        // any other value, and every Chromebook, gets free sensor rotation.
        if (mNativeMethods.getPARAMInt("PARAM_PORTRAIT") == 1 && !isChromebook()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Native code receives the Chromebook test as an int: 1 for true, 0 for false.
        mNativeMethods.ANDSetChromebook(isChromebook()?1:0);

        LogProgress("New PDIdentity");
        mIdentity = new PDIdentity(this);

        LogProgress("New LogEntries");
		mLogEntries = new PDLogEntries(this);
        // Installs PDCrash as the process-wide handler for uncaught exceptions, after mLogEntries
        // exists.
        Thread.setDefaultUncaughtExceptionHandler(new PDCrash(this));
		
        LogProgress("Nanigans");
        setNanigans(getNativeMethods().getPARAMString("PARAM_AND_FB_APP_ID"), getNativeMethods().getPARAMString("PARAM_AND_NANIGANS_APP_ID"));

        LogProgress("Ironsource");
        // IronSource is created only when native code reports video-ad support as 1; otherwise
        // mIronSource stays null, and onPause, onResume and onRestart null-check it. The
        // application key comes from the Google or Amazon PARAM depending on getIsGoogle.
        if(getNativeMethods().JAVA_VideoAdvertsSupported() == 1) {
            boolean is_google = getNativeMethods().getIsGoogle();
            if (is_google) {
                String appkey = getNativeMethods().getPARAMString("AND_IRONSOURCE_APPLICATION_KEY_GOOGLE");
                setIronSource(appkey);
            } else {
                setIronSource(getNativeMethods().getPARAMString("AND_IRONSOURCE_APPLICATION_KEY_AMAZON"));
            };
        };

        LogProgress("Helpshift");
        setHelpshift(this, getNativeMethods().getPARAMString("PARAM_HELPSHIFT1"), "helpdesk.example", getNativeMethods().getPARAMString("PARAM_AND_HELPSHIFT"));

        LogProgress("New Push");
        // Runs the push base class's creation step with the same saved state.
        onCreatePush(savedInstanceState);

        LogProgress("New PDPermissions");
        mPermissions = new PDPermissions(this);
        LogProgress("New Facebook");
        // Built unconditionally because onActivityResult dereferences mFacebook without a null
        // check.
        mFacebook = new PDFacebook(this, this);
        LogProgress("New Facebook2");
        mNativeMethods.setFacebook(mFacebook);
        LogProgress("New Facebook UiLifecyclehelper");

        LogProgress("New Push Extras");
        // A launch from a notification carries NotificationJobId; it is registered with the launch
        // action here, while onNewIntent registers the same keys with the background action.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("NotificationJobId")){
            PDPushMessageReceivingService.AddRemoteNotif(extras.getInt("NotificationJobId"), extras.getString("NotificationSource"),extras.getInt("NotificationGiftContext"), PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_LAUNCH);
        }

        LogProgress("New PDWebController");
        mWebViewController = new PDWebViewController(this);

        printKeyHash();
        LogProgress("getSystemInfo");
        getSystemInfo();

        LogProgress("New Store Billing");
        /// - set up a payment store context
        if (mNativeMethods.getIsGoogle()) //use this for google
            {mBilling = new GShellIAB(this);}

        LogProgress("New UA Tracking");
        // When the launch intent has a data URI, it becomes mLaunchUri and the Facebook referral
        // URL; otherwise mLaunchUri holds a fixed placeholder string, so getLaunchUri does not
        // return null after onCreate.
        Uri data = this.getIntent().getData();
        if (data != null){
            mLaunchUri = data.toString();
            if (mFacebook != null && data != null) {
                mFacebook.setRefUrl(data.toString());
            }

        }
        else {
            mLaunchUri = "No_launch_intent_provided_uri";
        }

        LogProgress("New mWebHandler");
        mWebViewHandler = new PDWeb(this, this);
        LogProgress("New PlayGameManagers");

        // The Play Games manager exists only for the Google store, and every lifecycle forward
        // below checks both getIsGoogle and null before using it.
        if (mNativeMethods.getIsGoogle()){

            // Create a new instance of GameClientManager.
            mPDGameClientMgrGoogle = new PDGooglePlayGamesManager();

            mPDGameClientMgrGoogle.onCreateGameClient(savedInstanceState, this);

        };

        LogProgress("New Firebase");
        mFirebase = new PDFirebase(this);

        LogProgress("New Adjust");

        // The Adjust app token is chosen per store in the same way as the IronSource key.
        String adjustAppToken;
        if (getNativeMethods().getIsGoogle()) {
            adjustAppToken = getNativeMethods().getPARAMString("PARAM_AND_ADJUST_GOOGLE");
        } else {
            adjustAppToken = getNativeMethods().getPARAMString("PARAM_AND_ADJUST_AMAZON");
        };

        //context,app token,environment
        String environment;
        AdjustConfig config;

        if (DEBUG) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            config = new AdjustConfig(this, adjustAppToken, environment);
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
            config = new AdjustConfig(this, adjustAppToken, environment);
        };

        Adjust.onCreate(config);

        LogProgress("nativeOnCreate");
        // Let native code know we're running
        mNativeMethods.nativeOnCreate();

        LogProgress("New DownloadManager");
        // May set mIsDownloadingExpansion and replace the content view with the download layout;
        // the check just below depends on it.
        DownloadManagerInit();

        LogProgress("New DownloadManager2");

        // When no download is running, the surface view becomes the content view first and the
        // splash is shown over it. During a download the surface view is created later by
        // onDownloadStateChanged, and no splash is shown then.
        if (!mIsDownloadingExpansion) {
            mSurfaceView = new PDSurfaceView(this);

            // Add SurfaceView
            setContentView(mSurfaceView);
            if (showSplash)
            {
                mSplash = new PDSplash(this);
                mSplash.show();
            }
        }

        LogProgress("New mBarcode");
        // Created on every path because onPause, onResume and onDestroy call mBarcode without a
        // null check.
        mBarcode = new PDBarcode(this);
		mHasPersistents = false;

        LogProgress("Persistent values");
        // The presence of Persistent1 is taken as proof of the whole set; any of Persistent2 to
        // Persistent8 that is missing reads as 0.0f through Bundle.getFloat. The keys match the
        // ones onDestroy writes into the reboot intent.
        Bundle exbun = this.getIntent().getExtras();
        if(exbun != null && exbun.containsKey("Persistent1" )){
			mHasPersistents = true;
            mPersistent = new float[8];
			for(int i = 1;i<=8;++i) {
				float persistent = exbun.getFloat("Persistent" + i);
				mPersistent[i-1] = persistent;
			};
        }

        LogProgress("New PDServer");
        mServer = new PDServer(this);

        LogProgress("OnCreate Complete");
    }

    void getSystemInfo()
    {
    }

    public void barcodeClick( View v ) { mBarcode.click(); };

    // Tracks timing between progress steps
    public void LogProgress (String kStr){
        progressTime = System.currentTimeMillis();
        if (progressTimeStart == 0){
            progressTimeStart = progressTime;
            progressTimeLast = progressTime;
        };
        progressTimeLast = progressTime;
        progressCount++;
    }

    public boolean checkPlayServices() {
            return false;
    }


    /**
     * Asks the window to keep the soft keyboard hidden; onCreate and onDestroy both call this.
     */
    public void HideSoftKeyboard() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    boolean expansionFilesDelivered() {
        return true;

    }
    /**
     * After the forwards, the process is killed if it stayed stopped too long. For example, with
     * getPARAMLONGPAUSE() of 600 and 700000 ms since onStop, diffTime is 700 > 600, so the process
     * ends. A value of -1 disables the check, and it is also skipped while an IronSource ad is
     * playing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        onRestartPush();
        if (mNativeMethods.getIsGoogle()) {
            if (mPDGameClientMgrGoogle != null) {
                mPDGameClientMgrGoogle.onRestartGameClient();
            }
        };
        mNativeMethods.nativeOnRestart();
        if (mPauseTime != 0) {
            boolean adPlaying = false;
            if (getIronSource() != null && getIronSource().adIsPlaying()) {
                adPlaying = true;
            }

                if (!adPlaying) {
                    long currentTime = System.currentTimeMillis();
                    // Integer division truncates, so 1999 ms counts as 1 second.
                    long diffTime = ((currentTime - mPauseTime) / 1000);
                    if (getNativeMethods().getPARAMLONGPAUSE() != -1 && diffTime > getNativeMethods().getPARAMLONGPAUSE()) {
                        // kill the process if we have been paused longer than LONG_PAUSE...
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }
    }

    /**
     * The reboot intent is built and started before super.onDestroy, carrying eight floats read
     * from native slots 1 to 8 through JNIGetPersistent. After the helpers are torn down,
     * System.exit(0) ends the whole process.
     */
    @Override
    protected void onDestroy()
    {
        if (RebootFlag) {
            RebootFlag = false;
            // Restart through PDReboot, carrying the persistent values
            Intent rebootIntent = new Intent(this, PDReboot.class);
            rebootIntent.putExtra("mainActivityClass", mGameActivityClass.getName());
            for(int i = 1;i<=8;++i) {
                rebootIntent.putExtra("Persistent" + i, getNativeMethods().JNIGetPersistent(i));
            }
            startActivity(rebootIntent);
        }
        super.onDestroy();
        if (mNativeMethods.getIsGoogle()) {
            if (mPDGameClientMgrGoogle != null) {
                mPDGameClientMgrGoogle.onDestroyGameClient();
            }
        };
        if (mBilling != null)
            mBilling.onDestroy();

        mIronSource = null;

        // Native code gets 1 when the activity is really finishing and 0 when the system destroys
        // it for another reason, such as a configuration change.
        if (isFinishing())
            mNativeMethods.nativeOnDestroy(1);
        else
            mNativeMethods.nativeOnDestroy(0);

        mBarcode.onDestroy();
        if (getFacebook() != null)
            getFacebook().onDestroy();

        LogProgress("Hide Soft Keyboard");
        HideSoftKeyboard();
        System.exit(0);
    }

    /**
     * Screen capture sees every result first. If the Facebook callback manager consumes a result,
     * the game client and billing never see it; otherwise both get it in that order.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (mScreenCapture != null)
            mScreenCapture.onActivityResult(requestCode, resultCode, data);
        if (mFacebook.mCallbackManager != null && mFacebook.mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            // Handled by Facebook, don't pass it on
            return;
        }
        if (mNativeMethods.getIsGoogle()) {
            if (mPDGameClientMgrGoogle != null) {
                mPDGameClientMgrGoogle.onActivityResultGameClient(requestCode, resultCode, data);
            }
        };
        if (mBilling != null)
            mBilling.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results go straight to the PDPermissions helper built in onCreate.
     */
    public void onRequestPermissionsResult(int requestCode,
                                              String permissions[], int[] grantResults) {
        mPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every message-box result closes the activity, whatever messageBoxId it carries.
     */
    public void messageResult(int messageBoxId)
    {
        finish();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    private void checkForCrashes() {
    }

    /**
     * Runs on each onResume so the system bars are hidden again after the app returns. API 11 to
     * 18 get a single visibility flag, API 19 and later get sticky immersive full-screen flags,
     * and older versions are left unchanged.
     */
    public void goImmersive()
    {
        final View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) // 3.0+
        {
            getWindow().getDecorView().setSystemUiVisibility(8);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) // Kitkat+
        {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        }
    }

    /**
     * Handles back in priority order: an open web view is closed; a second press while armed runs
     * the default behaviour; a game with back-button handlers gets the press; otherwise a toast
     * arms a two-second window. Example: a press at 0 s shows the toast, a press at 1.5 s runs
     * super.onBackPressed, but a press at 2.5 s shows the toast again.
     */
    public void onBackPressed() {
        if (mWebView != null) {
            // Close the web view on the UI thread
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The view is detached from its parent before destroy so the layout no longer
                    // holds a destroyed WebView.
                    ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
                    if (viewGroup != null)
                        viewGroup.removeView(mWebView);
                    mWebView.destroy();
                    // Clearing the field sends later presses to the other branches. The method
                    // returns before this runnable runs, so this press does nothing else.
                    mWebView = null;
                }
            });
            return;
        }

        if (mBackPressedCount == 1)
        {
            mBackPressedCount = 0;
            super.onBackPressed();
            return;
        }

        // A count above zero means the native game takes the press itself, and the counter is
        // never armed on that path.
        int backbuttonEventId = mPDMainActivity.getNativeMethods().JNIGetBackButtonGameCount();
        if (backbuttonEventId > 0)  // Let the game handle the back button
        {
            mPDMainActivity.getNativeMethods().JNIPressBackButton();
            // Don't call super.onBackPressed() so we don't finish();
            return;
        }

        Toast.makeText(this, PDPushMessageReceivingService.getRString(this,"backbutton_press_again"), Toast.LENGTH_SHORT).show();
        mBackPressedCount++;
        // Created on the thread running onBackPressed, so the reset runs on that thread's looper
        // after 2000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                mBackPressedCount = 0;
            }
        }, 2000);
    }

    /**
     * setIntent replaces the stored intent, so the next onResume reads the new data URI and
     * onStart hands it to Branch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras != null && extras.containsKey("NotificationJobId")){
            PDPushMessageReceivingService.AddRemoteNotif(extras.getInt("NotificationJobId"), extras.getString("NotificationSource"),extras.getInt("NotificationGiftContext"), PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_BACKGROUND);
        }
    }

    protected void onPause() {
        super.onPause();

        mNativeMethods.getSoftKeyboard().close();

        // Stores the pause moment as a Unix-time string; onResume reads it back to compute
        // gameRestartedTime.
        mNativeMethods.JAVA_StoreValue("inactivetimer", "" + mNativeMethods.JAVA_GetUnixTime());

        if (mIronSource != null)
            {mIronSource.onPause();}

        if (this.mNativeMethods.getIsGoogle()) {
            if (this.mPDGameClientMgrGoogle != null) {
                this.mPDGameClientMgrGoogle.onPauseGameClient();
            }
        };

        if (mSurfaceView != null)
            mSurfaceView.onPause();

        mNativeMethods.onPause();

        mNativeMethods.nativeOnPause();
        mBarcode.onPause();

        Adjust.onPause();
    }

    /**
     * The downloader stub connects before super.onResume, and onStop disconnects it. The
     * inactivity gap defaults to zero: if the stored value is missing or unparsable,
     * inactivetimersecond stays equal to currenttime. For example, paused at 1000 and resumed at
     * 1045 gives 45.
     */
    protected void onResume() {
        if (mDownloaderClientStub != null){
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
		String inactivetimer = mNativeMethods.JAVA_GetValue("inactivetimer");
        int currenttime = mNativeMethods.JAVA_GetUnixTime();
        int inactivetimersecond = currenttime;
        try{
            inactivetimersecond = Integer.parseInt(inactivetimer);
        } catch (Exception e) {} ;

        gameRestartedTime = currenttime - inactivetimersecond;

        onResumePush();

        if (mIronSource != null)
            {mIronSource.onResume();}
		
        if (mNativeMethods.getIsGoogle()) {
        if(mPDGameClientMgrGoogle != null) {mPDGameClientMgrGoogle.onResumeGameClient(); }}

        goImmersive();

        if (null != mSurfaceView)
            mSurfaceView.onResume();

        mNativeMethods.onResume();

        isResumed = true;

        if (mScreenCapture != null)
            mScreenCapture.onResume();

        Adjust.onResume();

        mNativeMethods.nativeOnResume();
        mBarcode.onResume();

        // The URI is cleared from the intent right after it is read, so a later resume does not
        // report the same URL again to native code or Facebook.
        Uri data = this.getIntent().getData();
        getIntent().setData(null);
        if (data != null){
            mLaunchUri = data.toString();
            if (mFacebook != null) {
                mFacebook.setRefUrl(data.toString());
            }
            mNativeMethods.nativeOnResumeWithURL(data.toString());
        };


        checkForCrashes();
    }

    /**
     * Lets other code restart the long-pause clock that onRestart measures against.
     */
    public void resetPauseTime() {
        mPauseTime = System.currentTimeMillis();
    }
    /**
     * Starts a Branch session on every start using the current intent's data; successful referring
     * parameters replace mBranchParams. Google Play Games starts only for the Google store when
     * PARAM_AND_GAMEPLAYSERVICES_GOOGLE equals "YES", ignoring case.
     */
    protected void onStart() {
        super.onStart();

        io.branch.referral.Branch branch = io.branch.referral.Branch.getInstance();
        io.branch.referral.Branch.BranchReferralInitListener initListener = new io.branch.referral.Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, io.branch.referral.BranchError error) {
                if (error == null) {
                    Log.i("#BranchIO i", referringParams.toString());
                    mBranchParams = referringParams;
                } else {
                    Log.i("#BranchIO i", error.getMessage());
                }
            }
        };

        branch.setIntentData(getIntent().getData(), this);
        branch.initSession(initListener, this);

		boolean is_google = mNativeMethods.getIsGoogle();
        if (is_google) if (mNativeMethods.getPARAMString("PARAM_AND_GAMEPLAYSERVICES_GOOGLE").equalsIgnoreCase("YES"))
        if (mPDGameClientMgrGoogle != null)
            mPDGameClientMgrGoogle.onStartGameClient();
        mNativeMethods.nativeOnStart();
    }

    /**
     * Disconnects the downloader stub before super.onStop and records mPauseTime last, for the
     * long-pause check in onRestart.
     */
    @Override
    protected void onStop() {
        if(mDownloaderClientStub != null)
        {
            mDownloaderClientStub.disconnect(this);
        }

        super.onStop();
        onStopPush();

        if (this.mNativeMethods.getIsGoogle()) {
            if (this.mPDGameClientMgrGoogle != null) {
                this.mPDGameClientMgrGoogle.onStopGameClient();
            }
        };
        mNativeMethods.nativeOnStop();
        mPauseTime = System.currentTimeMillis();
    }
    public void setPDPushMessageReceivingService(PDPushMessageReceivingService service)
    {
        mPDPushMessageReceivingService = service;
    }
    public PDPushMessageReceivingService getPDPushMessageReceivingService()
    {
        return mPDPushMessageReceivingService;
    }
    /**
     * Each of these setters builds a new wrapper and replaces any previous one.
     */
    public void setHelpshift(PDMainActivity activity, String appid, String domain, String helpshiftCustomerId) {mHelpshift = new PDHelpshift(activity, appid,domain,helpshiftCustomerId);}
    public void setIronSource(String appkey) {mIronSource = new PDIronSource(appkey,this);}
    public void setNanigans(String appid, String nanigansAppid) {mNanigans = new PDNanigans(this,appid,nanigansAppid);}
    public void setFlurry(String streamid, String campaign_token, String campaign_prefix) {
        ((ViewGroup) findViewById(android.R.id.content)).getParent();
    }

    private void printKeyHash(){
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            System.out.println(e1);
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e);
        }
    }

    public void setQuickblox(String domain, String user, String pass) {
    }

    public void setHasOffer(String key, String sec, String fid, String mod)
    {
    }

    /**
     * Read-and-clear: a second call returns 0 until the next onResume computes a new gap.
     */
    public int getGameRestarted() {
        int restartSeconds = gameRestartedTime;
        gameRestartedTime = 0;
        return restartSeconds;
    }

    // LogProgress timing
    private long progressTimeStart = 0;
    private long progressTime = 0;
    private long progressTimeLast = 0;
    private int progressCount = 0;

    /**
     * Acts only for the Google store when expansionFilesDelivered reports false.
     * mIsDownloadingExpansion is set before the service is asked. The pending intent reopens this
     * same activity class with NEW_TASK and CLEAR_TOP. A NameNotFoundException leaves startResult
     * at 0, so the download UI is not set up in that case.
     */
    private void DownloadManagerInit(){
        if (mNativeMethods.getIsGoogle()) {
                if (!expansionFilesDelivered()) {
                    mIsDownloadingExpansion = true;
                    // Build an Intent to start this activity from the Notification
                    Intent notifierIntent = new Intent(this, this.getClass());
                    notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Start the download service (if required)
                    int startResult = 0;
                    try {
                        startResult = DownloaderService.startDownloadServiceIfRequired(this,
                                pendingIntent, PDGoogleDownloadService.class);
                    } catch (PackageManager.NameNotFoundException e) {
                    }

                    // If download has started (0 means no download required), initialize this activity to show download progress
                    if (startResult != 0) {
                   mDownloaderClientStub = new com.google.android.vending.expansion.downloader.DownloaderClientMarshaller.Stub(this, PDGoogleDownloadService.class);
                        // The layout and view ids are looked up by resource name at runtime;
                        // getIdentifier returns 0 for a missing name.
                        setContentView(getResources().getIdentifier("downloadui", "layout", getPackageName()));

                        Button pauseButton = (Button) findViewById(getResources().getIdentifier("pauseButton", "id", getPackageName()));
                        if (pauseButton != null) {
                            pauseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pauseClick(v);
                                }
                            });;
                        }

                        Switch wifiButton = (Switch)findViewById(getResources().getIdentifier("wifiSwitch", "id", getPackageName()));
                        if (wifiButton != null) {
                            wifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    wifiCheck(buttonView, isChecked);
                                }
                            });;
                        }
                    }
                }
        };
    }

    public boolean IsDownloadingExpansion(){
        return mIsDownloadingExpansion;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The proxy wraps the service's messenger, and onClientUpdated passes the stub's messenger
        // so the service sends progress and state changes back to this activity. The wifi switch
        // is then made visible.
        mRemoteService = new DownloaderServiceMarshaller.Proxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());

        Button wifiButton = (Button)findViewById(getResources().getIdentifier("wifiSwitch", "id", getPackageName()));
        if (wifiButton != null) {
            wifiButton.setVisibility(View.VISIBLE);
        }

    };

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Bytes become whole mebibytes by integer division: 157286400 / 1048576 = 150. The bar's
        // maximum and position both use these truncated values, cast to int.
        long totalMB = progress.mOverallTotal / 1048576;
        long currentMB = progress.mOverallProgress / 1048576;
        ((TextView) findViewById(getResources().getIdentifier("downloadProgress", "id", getPackageName()))).setText
                (currentMB + "Mb / " + totalMB + "Mb");
        ProgressBar pb = (ProgressBar) findViewById(getResources().getIdentifier("downloadProgressBar", "id", getPackageName()));
        pb.setMax((int) (totalMB));
        pb.setProgress((int) (currentMB));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The state text comes from the downloader library's string mapping for the new state.
        String stringText = getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));

        TextView stateView = (TextView) findViewById(getResources().getIdentifier("downloadState", "id", getPackageName()));
        if (stateView != null){ stateView.setText(stringText);};

        switch (newState) {
            // paused and failed states
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // For these states pauseClick(null) flips the local state to paused only when it
                // is not already paused, keeping mDownloadPaused and the button label in step with
                // the service.
                if (!mDownloadPaused) {
                    pauseClick(null);
                }
                break;
            default:
        }

        // download completed
        if (newState == 5 && mSurfaceView == null)
        {
            mSurfaceView = new PDSurfaceView(this);
            setContentView(mSurfaceView);
            mIsDownloadingExpansion = false;
        }
    }

    /**
     * Toggles between continue and pause on the service and sets the button label from a string
     * resource looked up by name, or to an empty string when the name is missing. Nothing happens
     * until onServiceConnected has set mRemoteService.
     */
    public void pauseClick(View view) {
        if(mRemoteService != null){
            Button pauseButton = (Button)findViewById(getResources().getIdentifier("pauseButton", "id", getPackageName()));
            if (mDownloadPaused) {
                mRemoteService.requestContinueDownload();
                mDownloadPaused = false;

                // fetch the localized name of 'control_pause'
                int labelID = getResources()
                        .getIdentifier("control_pause", "string", getPackageName());
                pauseButton.setText((labelID == 0) ? "" : getString(labelID));
            } else {
                mRemoteService.requestPauseDownload();
                mDownloadPaused = true;

                // fetch the localized name of 'control_continue'
                int labelID = getResources()
                        .getIdentifier("control_continue", "string", getPackageName());
                pauseButton.setText((labelID == 0) ? "" : getString(labelID));
            }
        }
    }


    /**
     * The switch state is always stored in mDownloadWifiOnly, but it is sent to the service only
     * when mRemoteService is set.
     */
    public void wifiCheck(View view, boolean isChecked) {
        findViewById(getResources().getIdentifier("wifiSwitch", "id", getPackageName()));
        mDownloadWifiOnly = isChecked;
        if(mRemoteService != null){
            if (mDownloadWifiOnly) {
                mRemoteService.setDownloadFlags(0);
            } else {
                mRemoteService.setDownloadFlags(1); // download over cellular
            }
        }
    }

	/**
	 * Flips mDownloadWifiOnly, sends the matching flag and relabels the "wifiButton" view; nothing
	 * changes before the service connects.
	 */
	public void wifiClick(View view) {
        if(mRemoteService != null){
            Button wifiButton = (Button)findViewById(getResources().getIdentifier("wifiButton", "id", getPackageName()));
            mDownloadWifiOnly = !mDownloadWifiOnly;
            if (mDownloadWifiOnly) {
                mRemoteService.setDownloadFlags(0);
                wifiButton.setText("Cellular Off");

            } else {
                mRemoteService.setDownloadFlags(1); // download over cellular
                wifiButton.setText("Cellular On");

            }
        }
	}

    /**
     * One-shot: pushes the eight saved floats to native slots 1 to 8, with slot i taking
     * mPersistent[i - 1], then clears the flag so later calls do nothing.
     */
    public void setPersistents() {
        if (mHasPersistents == true) {
            mHasPersistents = false;
            for(int i = 1;i<=8;++i) {
                getNativeMethods().JNISetPersistent(i, mPersistent[i - 1]);
            }
            ;
        }
    }
}
