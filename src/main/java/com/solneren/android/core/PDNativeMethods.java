/*
 * Connects the game's native library to Android. A static initializer loads the shared libraries.
 * Native code calls the public JAVA_* methods, and Java hands results and events back through the
 * native declarations. Most JAVA_* methods forward to a helper built in the constructor (sound,
 * soft keyboard, message box, file system) or to a service object fetched from the activity, and
 * they turn booleans into 1 or 0 for the native caller. A few values are computed once and cached
 * in fields: the platform flavor, game-services availability and the timer baseline.
 * JAVA_HASOFFER_Init must run before the tracking calls that read mPid, and setFacebook must run
 * before most Facebook calls.
 */
package com.solneren.android.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.plugin.AdjustCriteo;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.video.Videos;
import com.solneren.android.thirdparty.PDFacebook;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.BranchShortLinkBuilder;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileDescriptor;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Besides the native bridge, this object is the callback target for the file system, message box,
 * soft keyboard and Facebook helpers. Several of those callbacks are declared native below, so
 * helper results go straight into the native library without Java-side handling.
 */
public class PDNativeMethods implements
		PDFileSystem.AssetCallback,
		PDFileSystem.SaveCallback,
		PDMessageBox.Callback,
		PDSoftKeyboard.Callback,
		PDFacebook.AssetCallback {

	private static final String TAG = "#PDNativeMethods";
	static {
		// The optional C++ runtime library is tried first, and its absence is ignored. The main
		// library must then load, or the class fails to initialize and every native method below
		// is unusable.
		try {
			System.loadLibrary("gnustl_shared");
		} catch (UnsatisfiedLinkError e) {
		}
		System.loadLibrary("pdandroid");
	}

	/**
	 * Caches the answer of JAVA_GameCenterIsAvailable. -1 means not yet computed; after the first
	 * call it holds 0 or 1 and is returned directly.
	 */
	public int GameCentreAvailable = -1;
	private int mCount = 0;
	public final Videos.CaptureOverlayStateListener captureListener = null;
	private PDMainActivity mActivity;
	private PDSound mSound;
	private PDMessageBox mMessageBox;
	private PDSoftKeyboard mSoftKeyboard;
	private PDFacebook mFacebook;
	private PDFileSystem mFileSystem;

	/**
	 * Baseline for JAVA_GetMSTimer, in System.nanoTime units. It is static, so every instance
	 * shares one time origin, and 0 means no call has happened yet.
	 */
	static long nTimeFirst=0;
	/**
	 * Static counters updated by JAVA_GameCenterTestAchievement. AchievementCountFound counts
	 * every test call, and AchievementCount counts only the names found in the cached achievement
	 * map.
	 */
	static int AchievementCount=0,AchievementCountFound=0;
	
	/**
	 * Set by JAVA_Reboot. This is separate from the activity's own RebootFlag, which
	 * Reboot(Context) sets.
	 */
	public static boolean RebootFlag=false;

	/**
	 * nativePreInit runs before any helper is constructed. The soft keyboard and message box
	 * receive this object so that they can report results back through keyboardReadout and
	 * messageResult.
	 */
	public PDNativeMethods(PDMainActivity context) {
		mActivity = context;

		this.nativePreInit();

		mSoftKeyboard = new PDSoftKeyboard(context, this);
		mMessageBox = new PDMessageBox(context, this);
		mSound = new PDSound(context);
		mFileSystem = new PDFileSystem();
	}

	/**
	 * Static natives can be called without an instance. JAVA_GameCenterIsAvailable and
	 * JAVA_HASOFFER_LogOn use getPARAMString to read build parameters such as
	 * "PARAM_AND_GAMECENTRE".
	 */
	public static native void JNISTKAvailable(int available);

	public static native void JNISTKSubscribed(int subscribed);

	public static native String getPARAMString(String WhichParam);

	/**
	 * JAVA_ExitRequested does the same thing: both only finish the activity and leave teardown to
	 * the normal lifecycle.
	 */
	public void JAVA_ANDROID_Quit() {
		mActivity.finish();
	}
	public void JAVA_Adjust_TrackEvent(String eventToken){

		// The token passes straight through, so one native call produces exactly one tracked event
		// with no extra parameters.
		Adjust.trackEvent(new AdjustEvent(eventToken));

	}

	public void JAVA_ConvertToLocalCurrency(String amount,float vl){
	}
	/**
	 * Builds the link content and link properties with fixed values. The short URL is generated
	 * asynchronously, and onLinkCreate later writes it to the log only when no error was returned.
	 */
	void JAVA_BRANCH_GenerateDeepLink(String channel,String campaign){
		BranchUniversalObject content = new BranchUniversalObject();
		content.canonicalIdentifier = "item/12345";
		content.title = "My Content Title";
		content.contentDescription = "My Content Description";
		content.contentImageUrl = "https://example.com/mycontent-12345.png";
		content.indexMode = BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC;
		BranchUniversalObject branchUniversalObject = content
				.addContentMetadata("property1", "blue")
				.addContentMetadata("property2", "red");
		LinkProperties properties = new LinkProperties();
		properties.channel = "facebook";
		properties.feature = "sharing";
		LinkProperties linkProperties = properties
				.addControlParameter("$desktop_url", "http://example.com/home")
				.addControlParameter("$ios_url", "http://example.com/ios");
		branchUniversalObject.getLinkBuilder(new BranchShortLinkBuilder(mActivity), linkProperties)
				.generateShortUrl(new Branch.BranchLinkCreateListener() {
					@Override
					public void onLinkCreate(String url, BranchError error) {
						if (error == null) {
							Log.i("MyApp", "got my Branch link to share: " + url);
						}
					}
				});
	}
	/**
	 * A launch URI takes precedence. Otherwise the Branch session parameters are returned as a
	 * JSON string, but only when "+clicked_branch_link" is true. A missing key or non-boolean
	 * value throws inside getBoolean; that exception is swallowed, and the result stays "".
	 */
	String JAVA_BRANCH_GetOpenURL(){
		String openURI="";
		if (mActivity.getLaunchUri()!=null)
		{
			openURI=""+mActivity.getLaunchUri();
		}
		else
		{
			JSONObject sessionParams = mActivity.getBranchParams();
			if (sessionParams != null)
			{
				try
				{
					if (sessionParams.getBoolean("+clicked_branch_link"))
						openURI=sessionParams.toString();
				}
				catch (Exception e)
				{
				}

			}
		}
		return openURI;
	}

	public int JAVA_CAMERA_GetPermission() {
		return mActivity.getBarcode().getPermission();
	}

	public int JAVA_CAMERA_IsActive() {
		return mActivity.getBarcode().isActive() ? 1 : 0;
	}

	public int JAVA_CAMERA_IsAvailable() {
		return mActivity.getBarcode().isAvailable() ? 1 : 0;
	}

	public int JAVA_CanOpenURL(String sURL) {
		int canOpen=1;
		int whatsappOk=1;

		if (sURL.contains("whatsapp://"))
		{
			PackageManager packageManager = mActivity.getPackageManager();
			whatsappOk=0;
			try {
				// Only the existence check matters, and a missing package is signalled by
				// NameNotFoundException.
				packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
				whatsappOk=1;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		if (sURL.contains("fb://"))
		{
			try {
				mActivity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			} catch (PackageManager.NameNotFoundException e) {
				canOpen=0;
			}
		}
		else
			canOpen=whatsappOk;

		return canOpen;
	}

	public void JAVA_CreateDirectory(String dir) {
		mFileSystem.mkdir(mActivity, dir);
	}

	/**
	 * These four Criteo helpers enrich an Adjust event with mPid as the user id. mPid is null
	 * until JAVA_HASOFFER_Init has run, so that call should come first.
	 */
	public void JAVA_Criteo_GemCount(String eventToken, int gems) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		AdjustCriteo.injectCustomEvent2IntoEvent(adjustEvent, String.valueOf(gems), 0L, mPid);
		Adjust.trackEvent(adjustEvent);
	}

	public void JAVA_Criteo_UserLevel(String eventToken, int level) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		AdjustCriteo.injectUserLevelIntoEvent(adjustEvent, level, mPid);
		Adjust.trackEvent(adjustEvent);
	}

	public void JAVA_Criteo_ViewListing(String eventToken, String product1, String product2, String product3) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		AdjustCriteo.injectViewListingIntoEvent(adjustEvent, Arrays.asList(new String[]{product1, product2, product3}), mPid);
		Adjust.trackEvent(adjustEvent);
	}

	public void JAVA_Criteo_ViewProduct(String eventToken, String productId) {
		AdjustEvent adjustEvent = new AdjustEvent(eventToken);
		AdjustCriteo.injectViewProductIntoEvent(adjustEvent, productId, mPid);
		Adjust.trackEvent(adjustEvent);
	}

	public void JAVA_DeleteFile(String path) {
		mFileSystem.delete(path);
	}

	public void JAVA_Dir(String path) {
		mFileSystem.dir(path);
	}

	public void JAVA_ExitRequested() {
		mActivity.finish();
	}

	/**
	 * The ad and like-button methods go through the activity's Facebook object, not through
	 * mFacebook. They work before setFacebook has been called.
	 */
	public void JAVA_FBADS_Init(String appId) {
		mActivity.getFacebook().FBADS_Init(appId);
	}

	public int JAVA_FBADS_IsAdFinished() {
		return mActivity.getFacebook().FBADS_IsAdFinished();
	}

	public int JAVA_FBADS_IsAdReady() {
		return mActivity.getFacebook().FBADS_IsAdReady();
	}

	public void JAVA_FBADS_PrepareAd() {
		mActivity.getFacebook().FBADS_PrepareAd();
	}

	public void JAVA_FBADS_ShowAd(int type) {
		mActivity.getFacebook().FBADS_ShowAd(type);
	}

	public void JAVA_FBADS_ShowOfferWall() {
		mActivity.getFacebook().FBADS_ShowOfferWall();
	}

	public void JAVA_FBADS_StopAd(int type) {
		mActivity.getFacebook().FBADS_StopAd(type);
	}

	/**
	 * Only this method and JAVA_FacebookRefreshPlayerToken check mFacebook for null. The other
	 * mFacebook calls assume that setFacebook has already supplied the wrapper.
	 */
	public int JAVA_FacebookisActive() {
		int response=0;
		if (mFacebook!=null)
		{
			response=mFacebook.isActive();
		}
		return response;
	}
	
	public int JAVA_FacebookCheckForNotificationsNotif() {
		return mFacebook.checkForNotificationsNotif();
	}
	
	/**
	 * The wrapper's boolean result is converted to 1 for granted and 0 otherwise, the same
	 * convention the other int-returning bridge methods use.
	 */
	public int JAVA_FacebookCheckPermission(String key	) {
		boolean ret=mFacebook.isPermissionGranted(key);
		if (ret)
		{
			return 1;
		}
		else
		{
			return 0;			
		}
	}

	public String JAVA_FacebookCheckForNotificationsWallpost() {
		return mFacebook.checkForNotificationsWallpost();
	}
	
	public String JAVA_FacebookGetRequestId() {
		return mFacebook.getCurrentRequestId();
	}
	
	public String JAVA_FacebookGetFriendData(int friendIndex, int dataType) {
		return mFacebook.getFriendData(friendIndex, dataType);
	}

	public void JAVA_FacebookLikeHide() {
		mActivity.getFacebook().LikeHide();
	}
	public void JAVA_FacebookLikeShow(String pageid,int right,int bottom) {
		mActivity.getFacebook().LikeShow(pageid,right,bottom);
	}


	public void JAVA_FacebookAskForInvitableFriends() {
		mFacebook.requestInvitableFriends();
	}

	public int JAVA_FacebookGetNumFriends() {
		return mFacebook.getNumFriends();
	}

	public void JAVA_FacebookGetPermission(String key) {
		mFacebook.requestPermission(key);
	}

	public String JAVA_FacebookGetPlayerFirstName() {
		return mFacebook.getUserFirstName();
	}

	public String JAVA_FacebookGetPlayerID() {
		return mFacebook.getUserId();
	}

	public String JAVA_FacebookGetPlayerName() {
		return mFacebook.getUserName();
	}

	public String JAVA_FacebookGetPlayerToken() {
		return mFacebook.getToken();
	}	

	/**
	 * The reference URL is cut to its first 512 characters, so a 600-character value returns
	 * characters 0 to 511.
	 */
	public String JAVA_FacebookGetRefURL() {
        String ret;
        ret=mFacebook.getRefUrl();

        if (ret.length()>512)
            ret=ret.substring(0,512);

		return ret;
	}

	public void JAVA_FacebookMakeRequest(String to, String message, String object) {
		mFacebook.makeRequest(to, message, object);
	}

	public void JAVA_FacebookRefreshPermissions() {
		mFacebook.refreshPermissions();
	}

	public void JAVA_FacebookRefreshPlayerToken() {
		if (mFacebook != null)
		{
			mFacebook.refreshToken();
		}
	}

	public void JAVA_FacebookShowMFS() {
	}

	public void JAVA_FacebookTrackEvent(String token) {
		mFacebook.trackEvent(token);
	}

	public void JAVA_FacebookloadDetails() {
		mFacebook.loadDetails();
	}

	public void JAVA_Facebooklogin() {
		mFacebook.login();
	}

	/**
	 * Opens the URL with ACTION_VIEW. If no activity can handle it, the exception is caught and
	 * the call does nothing.
	 */
	public void JAVA_FBAppLaunch(String url) {

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		try {
			mActivity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			// The Facebook app is not installed
		}

	}

	public void JAVA_Facebooklogout() {
		mFacebook.logout();
	}

	/**
	 * This object is passed so that the file system can report results through the callbacks it
	 * implements.
	 */
	public int JAVA_FileGetFiles() {
		return mFileSystem.getNumFiles(mActivity, this);
	}

	public List<File> JAVA_FileGetFilesFromDirectory(File path) {
		return mFileSystem.getFiles(path);
	}

	/**
	 * The opened asset comes back asynchronously through JNIFileOpenAssetCallback, which is
	 * implemented natively below, as a file descriptor plus offset and size.
	 */
	public void JAVA_FileOpenAsset(String asset) {
		PDFileSystem.fileOpenAsset(mActivity, asset, this);
	}

	public void JAVA_FirebaseAddPropertyString(String key, String value) {
		mActivity.getFirebase().AddPropertyString(key, value);
	}

	public String JAVA_FirebaseGetValueForKey(String key) {
		return mActivity.getFirebase().GetValueForKey(key);
	}
	
	/**
	 * Returns "" on any non-Google flavor, so the caller gets an empty id rather than null there.
	 */
	public String JAVA_GameCenterGetId() {
		String id="";
		if (getIsGoogle())
		{
            id=mActivity.GetGameClientManagerGoogle().GetGooglePlayAccount();
        }
		return id;
	}
	
	/**
	 * Evaluated once. The build parameter "NO" forces 0. Otherwise a Google flavor gives 1 only if
	 * the string resource app_id exists, which getIdentifier reports as a non-zero id. Every other
	 * case gives 0, and the result is stored in GameCentreAvailable for later calls.
	 */
	public int JAVA_GameCenterIsAvailable() {
		int ret=GameCentreAvailable;

		if (ret==-1)
		{
			if (mActivity.getNativeMethods().getPARAMString("PARAM_AND_GAMECENTRE").equalsIgnoreCase("NO"))
			{
				GameCentreAvailable=0;
			}
			else
			{
				if (getIsGoogle())
				{
					int resId= mActivity.getResources().getIdentifier("app_id", "string", mActivity.getPackageName());
					if (resId!=0)
						GameCentreAvailable=1;
					else
						GameCentreAvailable=0;

				}
				else
					GameCentreAvailable=0;
			}
			ret=GameCentreAvailable;
		}

		return ret;
	}

	/**
	 * Every link of the chain is checked for null, so a missing manager or client reports 0 and
	 * does not throw.
	 */
	public int JAVA_GameCenterIsLoggedIn() {
		int ret=0;
		if (getIsGoogle())
		{
			if (mActivity.GetGameClientManagerGoogle()!=null)
			{
				if (mActivity.GetGameClientManagerGoogle().GetGoogleApiClient()!=null)
				{
					if (mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().isConnected())
					{
						ret=1;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Both flags are set before connect() so that the manager treats this connection as
	 * user-initiated and may show the account chooser.
	 */
	public void JAVA_GameCenterLogin() {
		if (getIsGoogle()) {
			mActivity.GetGameClientManagerGoogle().mAllowAccountChooserPopup=true;
			mActivity.GetGameClientManagerGoogle().mPlayerClickedToConnect = true;
			mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().connect();
		}
	}

	/**
	 * The score is submitted only when logged in, to the fixed leaderboard id written in the call.
	 * The board argument is not consulted.
	 */
	public void JAVA_GameCenterReportScore(int score, String board) {
		if (getIsGoogle())
		{
			int isLoggedIn=JAVA_GameCenterIsLoggedIn();
			if (isLoggedIn==1) {
				Games.Leaderboards.submitScore(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient(),
						"CgkI-drF0b8BEAIQBw", score);
			}
		}
	}

	public void JAVA_GameCenterShowAchievements() {
		if (getIsGoogle()) {
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient())
					, 0);
		}
	}
	
	public void JAVA_GameCenterShowLeaderboard(String boardid) {
		if (getIsGoogle()) {
			mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient(),
					"CgkI-drF0b8BEAIQBw"), 0);

		}
	}

	/**
	 * Starts the client only when it is not already connecting, so repeated startup calls do not
	 * restart a connection in progress.
	 */
	public void JAVA_GameCenterStartupLogin() {

		if (getIsGoogle()!=false)
		{
			if ( mActivity.GetGameClientManagerGoogle().GetGoogleApiClient().isConnecting()==false )
			{
				mActivity.GetGameClientManagerGoogle().onStartGameClient();
			}
		}

	}
	
	/**
	 * Looks up the achievement in the manager's cached map. It unlocks only when percent is at
	 * least 100 and the server state is not already unlocked. For example, 50.0 does nothing, and
	 * 100.0 on an already unlocked achievement sends nothing. An unknown name shows a message box
	 * only in DEBUG builds.
	 */
	public void JAVA_GameCenterSubmitAchievement(String name, float percent) {
		if (getIsGoogle())
		{
			int isLoggedIn=JAVA_GameCenterIsLoggedIn();
			if (isLoggedIn==1) {
				if (mActivity.GetGameClientManagerGoogle().GetAchievements().get(name) != null) {

					boolean unlockedOnServer = mActivity.GetGameClientManagerGoogle().GetAchievements().get(name).getState() == Achievement.STATE_UNLOCKED;

					if (percent >= 100.0f && unlockedOnServer == false) {
						Games.Achievements.unlock(mActivity.GetGameClientManagerGoogle().GetGoogleApiClient(), name);
					}
				}
				else
					if (PDMainActivity.DEBUG)
						mActivity.getNativeMethods().JAVA_MessageBox("Error","JAVA_GameCenterSubmitAchievement not found "+name,"ok",null);
			}
		}
	}
	
	public void JAVA_GameCenterTestAchievement(String name) {
		AchievementCountFound++;
		if (getIsGoogle())
		{
            boolean found=mActivity.GetGameClientManagerGoogle().GetAchievements().get(name) != null;

			if (found==true)
			{
				AchievementCount++;
			}
		}
	}
	
	public int JAVA_GameRestarted() {
		return mActivity.getGameRestarted();
	}
	public int JAVA_GetAPI() {

		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Cached platform flavor. Unrecognised flavors leave it at -1, so the resource lookup is
	 * repeated on every later call.
	 */
	private int mAndroidPlatform=-1;
	// 0 = google, 1 = amazon, -1 = unknown flavor
	public int JAVA_GetAndroidPlatform() {
		// Reads the string resource app_build_flavor. Only the exact values "google" and "amazon"
		// set the cache; getIsGoogle relies on the value 0.
		if (mAndroidPlatform==-1) {

			String flavor = null;

			flavor = mActivity.getString(mActivity.getResources().getIdentifier("app_build_flavor", "string", mActivity.getPackageName()));

			if (flavor != null) {

				if (flavor.equals("google"))
					mAndroidPlatform = 0;

				if (flavor.equals("amazon"))
					mAndroidPlatform = 1;

			}
		}

		return mAndroidPlatform;
	}

	/**
	 * Uses the first entry of the locale list on API 24 and later, and the single configuration
	 * locale before that. Either way it returns the locale's ISO country code, which may be empty.
	 */
	public String JAVA_GetCountryCode() {
		Locale locale=null;
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			locale = mActivity.getResources().getConfiguration().getLocales().get(0);
		else
			locale=mActivity.getResources().getConfiguration().locale;

		return locale.getCountry();
	}

	/**
	 * Tries the configuration locale, then the default locale. If both throw or return no
	 * currency, it records a log entry and falls back to "USD". For example, a locale with no
	 * country gives IllegalArgumentException, and then the default locale decides.
	 */
	public String JAVA_GetCurrencyCode() {
		Currency currency=null;
		String out="";
		Locale locale=null;
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
			locale = mActivity.getResources().getConfiguration().getLocales().get(0);
		else
			locale=mActivity.getResources().getConfiguration().locale;

		try {
			currency=Currency.getInstance(locale);
		}
		catch (IllegalArgumentException e) {
			locale=Locale.getDefault();
			try {
				currency=Currency.getInstance(locale);
			}
			catch (IllegalArgumentException ee2) {
			}
		}

		if (currency!=null)
			out=currency.getCurrencyCode();
		else {
			mActivity.getLogEntries().RecordLog("JAVA_GetCurrencyCode "+locale.getCountry(),0,"",1);
			out="USD";
		}
		return out;
	
	}

	public String JAVA_GetDescriptionForID(String id) {
		return mActivity.getBilling().getProductDescription(id);
	}

	public String JAVA_GetDeviceAndroidId() {
		return (mActivity.getIdentity().deviceId());
	}

	public String JAVA_GetDeviceId() {
		return (mActivity.getIdentity().pId());
	}

	public String JAVA_GetDeviceIdFa() {
		return mActivity.getIdentity().aIdfa();
	}

	public String JAVA_GetDeviceIdFv() {
		return (mActivity.getIdentity().pId());
	}

	public String JAVA_GetDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * The package version code falls back to 0 when the lookup fails. All four values are then
	 * handed to native code in a single JNISaveDirs call.
	 */
	public void JAVA_GetDirs() {
		String externalDir,internalDir,pname;
		int iPackageVersion;

		externalDir=Environment.getExternalStorageDirectory().getAbsolutePath();
		internalDir=mActivity.getFilesDir().getAbsolutePath();
		pname=mActivity.getPackageName();

        iPackageVersion = 0;
		try {
			iPackageVersion=mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0 ) .versionCode;
		} catch (Exception e) {

		}

		this.JNISaveDirs(iPackageVersion, externalDir,internalDir,pname);
	}
	public int JAVA_GetFreeSpaceMb() {
		return PDFileSystem.getFreeSpaceMb();
	}

	public void JAVA_GetFriendPic(String userId) {
		mFacebook.requestProfilePic(userId, this);
	}

	public String JAVA_GetLaunchUri() {
		return mActivity.getLaunchUri();
	}

	// time since the first call, in microseconds
	public int JAVA_GetMSTimer() {

		// On the first call nTimeFirst takes the current time, so the first result is 0. For
		// example, 2.5 s later the delta is 2,500,000,000 ns / 1000 = 2,500,000.
		long nTimeDelta=0;
		long nTime = System.nanoTime();
		if (nTimeFirst==0)
			nTimeFirst=nTime;

		nTimeDelta=(nTime-nTimeFirst)/1000L;


		return (int) (nTimeDelta);
	}

	/**
	 * Reports 1 whenever an active network object exists. Whether it is actually connected is not
	 * checked.
	 */
	public int JAVA_GetNetworkReachable() {

		boolean bResult=true;
		ConnectivityManager conMgr = (ConnectivityManager)  mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if(activeNetwork == null) {
			bResult=false;
		}

		int ret=0;
		if (bResult==false)
			ret=0;
		else
			ret=1;

		return ret;
	}
	public int JAVA_GetPhysMem() {
		return PDFileSystem.getPhysMem();
	}
	
	public String JAVA_GetPriceForID(String id) {
		return mActivity.getBilling().getProductPrice(id);
	}

	public int JAVA_GetRemoteNotifAction() {
		return PDPushMessageReceivingService.GetRemoteNotifAction();
	}

	public int JAVA_GetRemoteNotifGiftContext() {
		return PDPushMessageReceivingService.GetRemoteNotifGiftContext();
	}

	public int JAVA_GetRemoteNotifJobId() {
		return PDPushMessageReceivingService.GetRemoteNotifJobId();
	}

	public String JAVA_GetRemoteNotifSource() {
		return PDPushMessageReceivingService.GetRemoteNotifSource();
	}
	/**
	 * Selects by sort: 0 is the model, 1 the brand, 2 the OS release, 3 a language-country tag
	 * such as "en-GB". Any other value returns null.
	 */
	public String JAVA_GetSysString(int sort) {

		String s = null;

		if (sort == 0) {
			s = Build.MODEL;
		}
		else if (sort == 1) {
			s = Build.BRAND;
		}
		else if (sort == 2) {
			s = Build.VERSION.RELEASE;

		}
		else if (sort == 3) {
            String lang, country;

			// API levels above M use the locale list, whose first entry is the primary locale, and
			// older levels use the single configuration locale.
			if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M ) {
				lang = mActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
				country = mActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
			} else {
				lang = mActivity.getResources().getConfiguration().locale.getLanguage();
				country = mActivity.getResources().getConfiguration().locale.getCountry();
			}


			s = String.format(Locale.US, "%s-%s", lang, country);

		}

		return s;
	}
	
	// raw offset of the default time zone in seconds, without daylight saving
	public int JAVA_GetTimeZone() {
		// For example, a zone at UTC+5:30 has a raw offset of 19,800,000 ms, which returns 19800.
		// Daylight saving is not applied.
		TimeZone tz = TimeZone.getDefault();
		long rawOffset=tz.getOffset(1);
		rawOffset=tz.getRawOffset()/1000;
		
		return (int)rawOffset;
	}
	
	public String JAVA_GetTitleForID(String id) {
		return mActivity.getBilling().getProductTitle(id);
	}

	/**
	 * Whole seconds since the Unix epoch, narrowed to int.
	 */
	public int JAVA_GetUnixTime() {
		return (int) (System.currentTimeMillis() / 1000L);
	}

	public String JAVA_GetValue(String sKey) {

		// Uses the same file as JAVA_StoreValue: private preferences named after the package. A
		// missing key returns "".
		SharedPreferences settings = mActivity.getSharedPreferences(mActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(sKey, "");
	}
	
	public void JAVA_GooglePlayEvent(String eventId,int inc) {
		mActivity.GetGameClientManagerGoogle().Event(eventId,inc);
	}

	public float JAVA_GooglePlayGetPlayerStat(String statid) {
		return mActivity.GetGameClientManagerGoogle().getPlayerStat(statid);
	}

	public native String getLogEntriesAppId();

	public native int getPARAMDefined(String WhichParam);
	public native int getPARAMInt(String WhichParam);

	public native int getPARAMLONGPAUSE();

	/**
	 * Derives mPid from the key's last five characters taken as a number modulo 32, then appends
	 * that number as two digits. For example, "abc12345" takes "12345", and 12345 % 32 = 25,
	 * giving "abc1234525". A key of "1234" gives 1234 % 32 = 18, so "123418". A non-numeric tail
	 * gives "00". A null key leaves mPid empty, not null.
	 */
	public void JAVA_HASOFFER_Init(String apiKey, String secret) {
		if (apiKey==null)
		{
			mPid="";
		}
		else
		{
			String pIdTemp = apiKey;
			if(apiKey.length() > 5)
			{
				pIdTemp = apiKey.substring(apiKey.length() - 5);
			}
			long pIdTempLong = 0;
			try
			{
				pIdTempLong = Long.parseLong(pIdTemp);
			} catch (NumberFormatException ignored)
			{
			}
			mPid = String.format(Locale.US, "%s%02d", apiKey, (pIdTempLong % 32) );

		}

	}
	/**
	 * Sends the login event only once mPid has been set. The event token comes from the build
	 * parameter PARAM_AND_ADJUSTLOGIN.
	 */
	public void JAVA_HASOFFER_LogOn() {
        if (mPid!=null)
        {
            String token = getPARAMString("PARAM_AND_ADJUSTLOGIN");
            AdjustEvent adjustEvent = new AdjustEvent(token);
            adjustEvent.addCallbackParameter("user_id", mPid);
            Adjust.trackEvent(adjustEvent);

        }
	}
	/**
	 * Shared by JAVA_HASOFFER_LogOn and the Criteo helpers. It stays null until JAVA_HASOFFER_Init
	 * runs.
	 */
	private String mPid = null;

	public void JAVA_HELPSHIFT_addPropertyInt(String key, int value) {
		mActivity.getHelpshift().addPropertyInt(key, value);
	}
	public void JAVA_HELPSHIFT_addPropertyString(String key, String value) {
		mActivity.getHelpshift().addPropertyString(key, value);
	}

	public int JAVA_HELPSHIFT_countAllMessages() {
		return mActivity.getHelpshift().countAllMessages();
	}

	public int JAVA_HELPSHIFT_countUnreadMessages() {
		return mActivity.getHelpshift().countUnreadMessages();
	}

	public void JAVA_HELPSHIFT_deleteInboxMessage(int index) {
		mActivity.getHelpshift().deleteInboxMessage(index);
	}

	public String JAVA_HELPSHIFT_getInboxMessageData(int index, int dataType) {
		return mActivity.getHelpshift().getInboxMessageData(index, dataType);
	}

	public void JAVA_HELPSHIFT_loadInboxMessage(int index) {
		mActivity.getHelpshift().loadInboxMessage(index);
	}

	public void JAVA_HELPSHIFT_login(String userID, String name, String email) {
		mActivity.getHelpshift().login(userID, name, email);
	}
	public void JAVA_HELPSHIFT_readInboxMessage(int index) {
		mActivity.getHelpshift().readInboxMessage(index);
	}
	public void JAVA_HELPSHIFT_refreshInbox() {
		mActivity.getHelpshift().refreshInbox();
	}
	public void JAVA_HELPSHIFT_seenInboxMessage(int index) {
		mActivity.getHelpshift().seenInboxMessage(index);
	}

	public void JAVA_HELPSHIFT_showConv(String playerId, String displayName, String tagList) {
		mActivity.getHelpshift().showConv(playerId, displayName, tagList);
	}

	public void JAVA_HELPSHIFT_showFAQ(String playerId, String displayName, String tagList) {
		mActivity.getHelpshift().showFAQ(playerId, displayName, tagList);
	}

	public void JAVA_HELPSHIFT_showFAQSection(String playerId, String displayName, String tagList, int sectionId) {
		mActivity.getHelpshift().showFAQSection(playerId, displayName, tagList, sectionId);
	}

	public void JAVA_HELPSHIFT_showFAQSingle(String playerId, String displayName, String tagList, int faqId) {
		mActivity.getHelpshift().showFAQSingle(playerId, displayName, tagList, faqId);
	}

	public void JAVA_HELPSHIFT_showInbox() {
		mActivity.getHelpshift().showInbox();
	}

	public void JAVA_KeyboardClose() {
		mSoftKeyboard.close();
	}

	public void JAVA_KeyboardInit(String text,int maxLength,int id, int alignment, int width, int type, int size) {
		mSoftKeyboard.open(text, maxLength,id, alignment, width, type, size);
	}

	public int JAVA_KeyboardRead() {
		return mSoftKeyboard.read();
	}

	/**
	 * The keyboard height is the decor view height minus the bottom of the visible frame. For
	 * example, 1920 - 1200 = 720 pixels, and 0 when the keyboard is hidden. The result is pushed
	 * to native code rather than returned.
	 */
	public void JAVA_KeyboardReadHeight() {
		Rect r = new Rect();
		View mainView = mActivity.getWindow().getDecorView();
		// r will be populated with the part of the window that is still visible.
		mainView.getRootView().getWindowVisibleDisplayFrame(r);
		int visibleHeight=r.bottom;

		int screenHeight = mainView.getHeight();
		int screenWidth=mainView.getWidth();
		
		int keyboardHeight =screenHeight - visibleHeight;

		mActivity.getNativeMethods().JNIkeyboardHeight(keyboardHeight);
	}


	public void JAVA_KeyboardSetEditTextPosition(float xmin, float xmax, float ymin, float ymax) {
		mSoftKeyboard.SetEditTextPosition(xmin,xmax,ymin,ymax);
	}
	
	public void JAVA_KeyboardSetText(String text) {
		mSoftKeyboard.setText(text);
	}

	public void JAVA_Log(String mes) {
	}

	public void JAVA_LongString(String sLog) {

		if (PDMainActivity.DEBUG) {
			sLog.indexOf("ValidateTransaction");
			int max = sLog.length();
			int MAX_WIDTH = 1000;


			for (int i = 0; i < max; i += MAX_WIDTH) {
				int difmax = (i + MAX_WIDTH);
				if (difmax > max)
					difmax = max;
				sLog.substring(i, difmax);
			}
		}

	}
	public void JAVA_MakePaymentForID(String productId) {
		mActivity.getBilling().makePurchase(productId);
	}


	/**
	 * Returns 1 only when the billing object exists, its service is running and it is initialised.
	 * A null billing object gives 0 without being dereferenced.
	 */
	public int JAVA_MarketBillingSupported() {
		boolean bResult = true;

		if (mActivity.getBilling()==null)
			bResult=false;
		else
		{
			if (mActivity.getBilling().isServiceRunning()==false)
				bResult=false;
		}

		if (mActivity.getBilling()!=null) {
			if (!mActivity.getBilling().isInitialised()) {
				bResult=false;
			}
		}

		if (bResult==true)
			return 1;
		return 0;
	}

	public void JAVA_MarketLaunchAppStore(String url) {
		mActivity.getWebViewHandler().launchAppStore(url);
	}

	public void JAVA_MarketRequestPurchase(int productIndex) {

	}

	public void JAVA_MarketRestoreTransactions() {
	}

	public void JAVA_MessageBox(String title, String body, String button1, String button2) {
		mMessageBox.show(title, body, button1, button2);
	}
	public void JAVA_MusicPause() {
		mSound.pauseMusic();
	}

	/**
	 * Any non-zero loop value means the music repeats.
	 */
	public void JAVA_MusicPrepare(String name, int loop) {
		mSound.prepareMusic(name, loop != 0);
	}

	public void JAVA_MusicStart() {
		mSound.startMusic();
	}

	public void JAVA_MusicStop() {
		mSound.stopMusic();
	}

	public void JAVA_MusicVolume(float volume) {
		mSound.setVolume(volume);
	}
	public void JAVA_NanigansSetUserID(String pname) {

        com.nanigans.android.sdk.NanigansEventManager.getInstance().userId=pname;

	}

	/**
	 * In DEBUG builds the event goes to a fixed token in place of the caller's. In other builds
	 * the given token is used.
	 */
	public void JAVA_NanigansTrackEvent(String token,String name, String sValue) {

		if (PDMainActivity.DEBUG) {
			mActivity.getNanigans().track("222", name, sValue);

		} else {
			mActivity.getNanigans().track(token, name, sValue);
		}
	}

    public void JAVA_NanigansTrackEvent2(String token, String name, String type, String sValue) {
    }

	/**
	 * Checks every network for one whose type name is "WIFI", compared without regard to case, and
	 * which is connected. The first match ends the search. API 21 and later enumerate Network
	 * objects; older levels use the legacy NetworkInfo array.
	 */
	public int JAVA_NetworkIsWifi() {
        // Get a handle to the Connectivity Manager
        ConnectivityManager manager = (ConnectivityManager)this.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean     isWiFi = false;

        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Network[] nets;
            NetworkInfo netInfo;

            nets = manager.getAllNetworks();

            for (Network nett : nets) {
                netInfo = manager.getNetworkInfo(nett);
                String typeName = netInfo.getTypeName();
                boolean isConnected = netInfo.isConnected();
                if (typeName.equalsIgnoreCase("WIFI"))
                    if (isConnected) {
                        isWiFi=true;
                        break;
                    }
                }
        }
        else {
            // Check for network connections
            NetworkInfo[] info = manager.getAllNetworkInfo();
            for (NetworkInfo nwInfo : info) {

                String typeName = nwInfo.getTypeName();
                boolean isConnected = nwInfo.isConnected();
                if (typeName.equalsIgnoreCase("WIFI"))
                    if (isConnected) {
                        isWiFi=true;
                        break;
                    }
            }
        }

        return isWiFi ? 1 : 0;
	}
	public void JAVA_NotifySessionIsActive() {

	}

	public int JAVA_OfferwallSupported()
	{
		if (getIsGoogle())
			return 1;
		else
			return 0;
	}
	/**
	 * Only shareText is used. It is sent as plain text through a system chooser, so the user picks
	 * the target app.
	 */
	public void JAVA_OpenShareSheet(String shareText,String textNotUsed,float xNotUsed,float notUsed) {

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		intent.setType("text/plain");
		mActivity.startActivity(Intent.createChooser(intent, "share"));
	}

	public void JAVA_OpenURL(String sURL) {

		boolean bWhatsapp;
		boolean bFacebook;
		boolean bMarket;

		bWhatsapp=sURL.contains("whatsapp://");
		bFacebook=sURL.contains("fb://");
		bMarket=sURL.contains("market://") || sURL.contains("amzn://");

		if (bWhatsapp==true)
			JAVA_WhatsAppLaunch(sURL);
		else
			if (bFacebook==true)
				JAVA_FBAppLaunch(sURL);
			else
				if (bMarket==true)
					JAVA_MarketLaunchAppStore(sURL);
				else
					mActivity.getWebViewHandler().open(sURL);

	}

	public void JAVA_PlayStoreInit() {
		if (mActivity.getBilling()!=null)
			mActivity.getBilling().initialise();
	}
	public void JAVA_QRCode_ClearCurrentCode() {
		mActivity.getBarcode().clearCurrentCode();
	}

	public String JAVA_QRCode_IsQRRecognized() {
		return mActivity.getBarcode().getCurrentCode();
	}

	/**
	 * The float coordinates and sizes are truncated toward zero by the int casts, so 10.9 becomes
	 * 10. Any non-zero showSocial enables the social option.
	 */
	public void JAVA_QRCode_StartOverlay(float xpos, float ypos, float hOTmp, float wOTmp, String logoFile, String displayName, int showSocial) {
		int x=(int)xpos;
		int y=(int)ypos;
		int hO=(int)hOTmp;
		int wO=(int)wOTmp;

		mActivity.getBarcode().start(x, y, hO, wO, logoFile, displayName, showSocial != 0);
	}

	public void JAVA_QRCode_StopOverlay() {
		mActivity.getBarcode().stop();
	}

	public void JAVA_Reboot() {
		RebootFlag=true;
	}

	public void JAVA_RecordLog(String message, int type, String userId, int errorCode) {
		mActivity.getLogEntries().RecordLog(message, type, userId, errorCode);
	}

	public void JAVA_RegisterProductID(String productId) {
		mActivity.getBilling().registerProductId(productId);
	}
	
	/**
	 * Sends the product query once, and a second time in DEBUG builds. Results are polled with
	 * JAVA_RequestProductDataResponse.
	 */
	public void JAVA_RequestProductData() {
		mActivity.getBilling().sendProductsQuery();


		if (PDMainActivity.DEBUG==true)
		{
			mActivity.getBilling().sendProductsQuery();
		}

	}

	public int JAVA_RequestProductDataResponse() {
		int response=0;

		if (mActivity.getBilling().isInventoryReady()==true)
		{
			response=1;
		}

		return response;
	}

	public void JAVA_RestoreTransactions() {
		mActivity.getBilling().restoreTransactions();
	}
	
	public int JAVA_SUPERSONIC_INTER_IsAdFinished() {
		int ret=0;

		if (mActivity.getIronSource().adIsFinished())
		{
			ret=1;
		}

		return ret;
	}

	/**
	 * The SUPERSONIC methods all first check JAVA_VideoAdvertsSupported, which returns 1 in this
	 * class, so the checks currently always pass.
	 */
	public void JAVA_SUPERSONIC_INTER_PlayAd() {
		int ret=JAVA_VideoAdvertsSupported();

		if (ret==0) {
			return;
		}

		mActivity.getIronSource().showInterstitial();
	}

	public void JAVA_SUPERSONIC_Init(String appToken) {
		int ret=JAVA_VideoAdvertsSupported();

		if (ret==0) {
			return;
		}

		mActivity.getIronSource().init(appToken);
	}
	
	/**
	 * When adverts are unsupported this reports 1, meaning finished, so a caller waiting for the
	 * ad never blocks.
	 */
	public int JAVA_SUPERSONIC_IsAdFinished() {
		int ret=1;

		ret=JAVA_VideoAdvertsSupported();
		if (ret==0) {
			return 1;
		}

		ret=1;
		if (mActivity.getIronSource().adIsFinished()==false)
			ret=0;

		return ret;
	}

	/**
	 * Unsupported adverts report 0, meaning not ready; otherwise the provider's own readiness
	 * value is returned.
	 */
	public int JAVA_SUPERSONIC_IsAdReady() {
		int ret=1;
		ret=JAVA_VideoAdvertsSupported();
		if (ret==0) {
			return 0;
		}

		ret=mActivity.getIronSource().isAdReady();

		return ret;
	}
	
	public void JAVA_SUPERSONIC_PrepareAd() {
		int ret=JAVA_VideoAdvertsSupported();
		if (ret==0) {
			return;
		}

		mActivity.getIronSource().prepareAd();
	}

	public void JAVA_SUPERSONIC_ShowAd(int type) {
		int ret=JAVA_VideoAdvertsSupported();
		if (ret==0) {
			return;
		}

		mActivity.getIronSource().showVideo();
	}
	
	public void JAVA_SUPERSONIC_ShowOfferWall() {
		int ret=JAVA_VideoAdvertsSupported();
		if (ret==0) {
			return;
		}

		mActivity.getIronSource().showOfferwall();
	}
	
	public void JAVA_SUPERSONIC_StopAd(int type) {
	}

	public void JAVA_SampleDelete(int id) {
		mSound.delete(id);
	}

	public int JAVA_SampleIsPlaying(int id) {
		return mSound.isPlayingSample(id);
	}

	public int JAVA_SampleLoad(String name) {
		return mSound.load(name);
	}

	public void JAVA_SamplePause(int id) {
		mSound.pauseSample(id);
	}

	public int JAVA_SamplePlay(int id, int loop, float volume, float pan, float rate) {
		return mSound.playSample(id, loop, volume, pan, rate);
	}

	public void JAVA_SampleStop(int id) {
		mSound.stopSample(id);
	}


	public void JAVA_SampleUnPause(int id) {
		mSound.resumeSample(id);
	}

	public void JAVA_SampleVolume(int id, float volume) {
		mSound.volumeSample(id, volume);
	}
	public void JAVA_ScreenCapture_ShowView() {
		if (mActivity.getScreenCapture()!=null)
			mActivity.getScreenCapture().showView();
	}

	public int JAVA_ScreenCapture_IsRecording() {

		// A missing screen-capture object counts as not recording. The same null-then-query
		// pattern is used by the other ScreenCapture getters.
		boolean bResult=mActivity.getScreenCapture()!=null && mActivity.getScreenCapture().isRecording();
		if (bResult==false)
			return 0;
		else
			return 1;
	}

	public int JAVA_ScreenCapture_IsRecordingWithAudio() {

		boolean bResult=mActivity.getScreenCapture()!=null && mActivity.getScreenCapture().isRecordingWithAudio();
		if (bResult==false)
			return 0;
		else
			return 1;
	}


    public int JAVA_ScreenCapture_HasRecording()
    {
        boolean bResult;

        bResult=mActivity.getScreenCapture()!=null && mActivity.getScreenCapture().hasRecording();

        if (bResult==false)
        {
            return 0;
        }
        else
        {
            return 1;
        }

    }
	
	public void JAVA_ScreenCapture_ShowWatchView() {
		if (mActivity.getScreenCapture()!=null)
			mActivity.getScreenCapture().showWatchView();
	}
	
	/**
	 * This starts recording with audio as well, so it behaves the same as
	 * JAVA_ScreenCapture_StartRecordingWithAudio.
	 */
	public void JAVA_ScreenCapture_StartRecording() {
		if (mActivity.getScreenCapture()!=null)
			mActivity.getScreenCapture().startRecordingWithAudio();
	}
	
	public void JAVA_ScreenCapture_StartRecordingWithAudio() {
		if (mActivity.getScreenCapture()!=null)
			mActivity.getScreenCapture().startRecordingWithAudio();
	}
	
	public void JAVA_ScreenCapture_StopRecording() {
		if (mActivity.getScreenCapture()!=null)
			mActivity.getScreenCapture().stopRecording();
	}
	
	public int JAVA_ScreenCapture_GetOverlayState() {
		int ret=0;

        if (mActivity.getScreenCapture()!=null)
        {
            ret=mActivity.getScreenCapture().getOverlayState();
        }

		return ret;
	}
	public int JAVA_ScreenCapture_IsAvailable() {
		return 1;
	}
	
	public void JAVA_SendEmail(String emailAddress, String emailSubject, String emailBodyHTML) {
		PDEmail.send(this.mActivity, emailBodyHTML, emailSubject, emailAddress);
	}
	public void JAVA_SendLocalNotification(String message, float timeAlert, int gap) {
		PDPush.sendLocalNotification(message, timeAlert, gap);
	}

	public int JAVA_ServerGetURLToBuffer(String url, byte[] response, int maxSize, int retry, int connectTimeout, int timeout) {
		return mActivity.getServer().GetURLToBuffer(url, response, maxSize, retry, connectTimeout, timeout);
	}

	/**
	 * Any exception from the download is swallowed, and the result stays 0.
	 */
	public int JAVA_ServerGetURLToFile(String sURL, String sFile,int timeoutConnect, int timeoutReadWrite) {
		int ret=0;

        try {
            ret = mActivity.getServer().GetURLToFile(sURL, sFile,timeoutConnect,timeoutReadWrite);
        }
        catch(Exception e) {
        }

		return ret;
	}

	/**
	 * Runs synchronously on the caller's thread. Any exception gives null, the same value the
	 * caller sees for a failed post.
	 */
	public byte[] JAVA_ServerPostMessage(String url, byte[] data, int maxSize, int connectTimeout, int timeout) {
        byte[] ret=null;

        try {
            ret = mActivity.getServer().PostMessage(url, data, maxSize, connectTimeout, timeout);
        }
        catch(Exception e) {
            ret=null;
        }

		return ret;
	}
	
	/**
	 * Runs the post on a new thread and returns at once; the reply and any failure are discarded.
	 * data is read later on that thread, so the caller must not change it afterwards.
	 */
	public void JAVA_ServerPostQuickMessage(final String url, final byte[] data, final int maxSize, final int connectTimeout, final int timeout) {

		Thread t1= new Thread(new Runnable() {
			@Override
			public void run() {
				JAVA_ServerPostMessage(url,data,maxSize, connectTimeout, timeout);
			}
		});
		t1.start();
	}

	/**
	 * Stored under "DEVICE_ID" through JAVA_StoreValue, so JAVA_GetValue("DEVICE_ID") returns it
	 * later.
	 */
	public void JAVA_SetDeviceId(String value) {
		JAVA_StoreValue("DEVICE_ID", value);
	}

	public void JAVA_SetHelpShiftPushID(String pushID) {
	}
	public void JAVA_ShareSheetText(int index,final String text) {
	}

	/**
	 * Writes to the same package-named private preferences that JAVA_GetValue reads. commit()
	 * writes synchronously, so a later read sees the value.
	 */
	public void JAVA_StoreValue(String key, String value) {
		SharedPreferences settings = mActivity.getSharedPreferences(mActivity.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
        editor.commit();
	}

	public void JAVA_TRIALPAY_Init(String title) {
	}
	/**
	 * Returns 1 once the offer provider reports that no more offers remain, and 0 while offers are
	 * left.
	 */
	public int JAVA_TRIALPAY_IsAdFinished() {
		int ret=1;

		if (mActivity.getIronSource().isNoMoreOffers()==true)
			ret=1;
		else
			ret=0;

		return ret;
	}


	public void JAVA_TRIALPAY_ShowOfferWall() {
	}

	public void JAVA_Tapjoy_Init(String appId) {
	}

	/**
	 * Returns 0, meaning not finished, only when the offer provider exists, is initialised and
	 * still has offers. Every other state reports 1.
	 */
	public int JAVA_Tapjoy_IsAdFinished() {
		if (mActivity.getIronSource()!=null && mActivity.getIronSource().isInitialised()
				&& !mActivity.getIronSource().isNoMoreOffers())
			return 0;
		return 1;
	}

	public int JAVA_Tapjoy_IsAdReady() {
		return -1;
	}

	public void JAVA_Tapjoy_PrepareAd() {
	}

	public void JAVA_Tapjoy_ShowAd(int type) {
	}

	public void JAVA_Tapjoy_ShowOfferWall() {
	}

	public void JAVA_Tapjoy_StopAd(int type) {
	}

	public int JAVA_TransactionCancelled() {
		return mActivity.getBilling().isTransactionCancelled() ? 1 : 0;
	}

	public int JAVA_TransactionComplete() {
		return mActivity.getBilling().isTransactionComplete() ? 1 : 0;
	}

	public void JAVA_TransactionIsValidated(String productId) {
		mActivity.getBilling().transactionIsValidated(productId);
	}

	public String JAVA_TransactionReceipt() {
		return mActivity.getBilling().getReceipt();
	}

	public String JAVA_TransactionSignature() {
		return mActivity.getBilling().getSignature();
	}

	public int JAVA_VideoAdvertsSupported() {
		return 1;
	}
	public void JAVA_WebViewController_CloseURL(int index) {
		mActivity.getWebViewController().CloseURL(index);
	}
	public void JAVA_WebViewController_MoveURL_Sized(int index,int xpos, int ypos, int width, int height) {
		mActivity.getWebViewController().MoveURL_Sized(index, xpos, ypos, width, height);
	}
	public void JAVA_WebViewController_OpenURL_Sized(String sURL,int xpos, int ypos, int width, int height, int index) {
		mActivity.getWebViewController().OpenURL_Sized(sURL, xpos, ypos, width, height, index);
	}
	public void JAVA_WebViewController_SetCancelSize(int x, int y, int width, int height) {
		mActivity.getWebViewController().setSocialHub(x, y, width, height);
	}
	public void JAVA_WebViewController_SetURL_Flags(int index, int flags) {
		mActivity.getWebViewController().SetURL_Flags(index, flags);
	}
	public void JAVA_WhatsAppLaunch(String sURL) {
		int index,index2;
		String textNormal;

		// take the text= parameter up to the next '&'
		index=sURL.indexOf("text=");
		index+=5;
		index2=sURL.substring(index).indexOf("&");
		if (index2==-1)
			textNormal=sURL.substring(index);
		else
			textNormal=sURL.substring(index,index+index2);
		// A link without a text= parameter carries no message.
		if (!sURL.contains("text="))
			textNormal="";

		// A decoding failure keeps the raw, still-encoded text.
		try {
			textNormal = URLDecoder.decode(textNormal, "UTF-8");
		}
		catch (Exception e) {}

		{
			Intent whatsappIntent = new Intent();
			whatsappIntent.setType("text/plain");
			whatsappIntent.setAction(Intent.ACTION_SEND);
			whatsappIntent.putExtra(Intent.EXTRA_TEXT, textNormal);
			// Targeting the package directly skips the chooser. If that app is missing, the catch
			// below leaves the call with no effect.
			whatsappIntent.setPackage("com.whatsapp");

			try {
				this.mActivity.startActivity(whatsappIntent);
			} catch (ActivityNotFoundException e) {
				// WhatsApp is not installed
			}
		}

	}

	/**
	 * True only when JAVA_GetAndroidPlatform resolved the flavor to "google". The game-services,
	 * offerwall and Game Center methods all gate on it.
	 */
	public boolean getIsGoogle() {
		return JAVA_GetAndroidPlatform()==0;
	}

	public native void JNIkeyboardHeight(int keyboardHeight);

	public native void JNISaveDirs(int iPackageVersion, String externalDir, String internalDir, String pname);

	public native void JNISetPersistent(int whichPersistent, float fValue);
	public native float JNIGetPersistent(int whichPersistent);
	public native int JNIGetBackButtonGameCount();
	public native void JNIPressBackButton();
	public native void JNISetPointer(int type, int sort, float x, float y, float meta, int action, int deviceid, int source);

	public native void SetPushID(String pid);

	public native void SavePlayStoreId(String pid);

	public native void JNIPDCrashSetUserId(String userId);

	public native int USEOGL2();

	public native String getIabPublicKey();

	public native int getMinFrameRate();

	public native void nativeInit();
	public native void nativeReInit();
	public native void nativeWait();
	public native void nativeRender();
	public native void nativeResize(int w, int h);
	public native void nativeDone();

	public native void nativePreInit();
	public native void nativeOnCreate();
	public native void nativeOnRestart();
	public native void nativeOnStart();
	public native void nativeOnResume();
	public native void nativeOnResumeWithURL(String myURL);
	public native void nativeOnDestroy(int finishing);
	public native void nativeOnPause();
	public native void nativeOnStop();

	public native void WebViewZoomTrigger(int webViewId, int trigger);

	public native int getKeyboardExitOnReturn();
	public native int getKeyboardTextColour();
	public native float getKeyboardTextSize();
	public native void keyboardReturn();

	public native void ANDSetMTouched();
	public native void ANDSetDownloaded(int count);
	public native void ANDCameraRGBA(int[] rgbbuff,int buffwidth,int buffheight);
	public native void ANDCameraRGBA8(byte[] rgba,int width,int height,int imageRotation,int deviceRotation);
	public native void ANDSetChromebook(int chromebook);
	private native void keyboardResult(String keyboardString);
	private native void messageBoxResult(int mesResult);

	public native void ChatJoinedRoom(String msg);
	public native void ChatFailedJoinRoom(String msg);
	public native void ChatLoggedIn();
	public native void ChatNotLoggedIn();
	public native void ChatLeftRoom(String msg);
	public native void ChatReceivedNumAuthorised(String msg,int msg2);
	public native void ChatReceivedMessage(String msg1,String msg2, String msg3,int msg4);
	public native void ChatReceivedAllowedUserList(String msg1,int msg2, String msg3);
	public native int GetAndroidPlatform();
	public native String GetPushID();

	public native void JNIConfigurationChanged(final int screenSize, final int orientation, final int rotation);

	/**
	 * Implements the asset callback natively, so the descriptor from JAVA_FileOpenAsset goes
	 * straight to native code.
	 */
	@Override
	public native void JNIFileOpenAssetCallback(FileDescriptor fd, int offset, int size);

	/**
	 * Also implemented natively. Image bytes delivered to this object, for example after
	 * JAVA_GetFriendPic hands itself to the Facebook wrapper, go directly to native code.
	 */
	@Override
	public native void JNIStoreImageData(byte[] imageData, int id, int len);

	public native void JNIInputEvent(int deviceID, float xPos, float yPos);

	public PDSoftKeyboard getSoftKeyboard() {
		return mSoftKeyboard;
	}

	// from PDSoftKeyboard.Callback
	@Override
	public void keyboardReadout(String data) {
		keyboardResult(data);
	}
	@Override
	public void messageResult(int result) {
		messageBoxResult(result);
	}

	/**
	 * The helpers are built in the constructor, but the null check keeps lifecycle calls from
	 * throwing if the sound helper is absent.
	 */
	public void onPause() {
		if (mSound != null) {
			mSound.onPause();
		}
	}

	public void onResume() {
		if (mSound != null) {
			mSound.onResume();
		}
	}

	@Override
	public native void JNISaveFileName(String filename);

	/**
	 * Supplies the wrapper that most JAVA_Facebook* methods dereference. Until this is called,
	 * only JAVA_FacebookisActive and JAVA_FacebookRefreshPlayerToken tolerate its absence.
	 */
	public void setFacebook(PDFacebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Waits 2 s, sets the activity's reboot flag and finishes the activity. If interrupted, it
	 * restores the interrupt status and continues at once. The context argument is not used.
	 */
	public void Reboot(Context context) {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
        }

        mActivity.RebootFlag=true;
		mActivity.finish();
    }

}
