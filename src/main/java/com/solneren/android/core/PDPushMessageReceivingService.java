/*
 * Decides when the service is created whether push is used on this device and which messaging
 * backend applies, then registers. The GCM path fetches a token in a background task, and the ADM
 * path starts ADM registration or reuses an existing id. The static members and the
 * remote-notification methods form a stack of up to ten records, which other code fills and then
 * reads from the top. postNotification builds the system notification. stallGame lets the renderer
 * hold frames while the native push id is still empty. The order of calls is onCreate, then
 * RegisterForPushNotification, then register() or ADM.
 */
package com.solneren.android.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class PDPushMessageReceivingService extends Service 
{
	private static final String TAG = "#PDPushMessage";   

	private GoogleCloudMessaging gcm;

	//Remote Notification list
	private static int remoteNotifsNumber = 0;
	/**
	 * Capacity of each of the four parallel arrays below; index i across all four describes one
	 * notification, and remoteNotifsNumber counts the filled slots.
	 */
	private static final int REMOTE_NOTIFS_MAX = 10;
	private static int[] remoteNotifsJobIds;
	private static PDPush.PUSHNOTIFICATIONACTION[] remoteNotifsAction;
	private static String[] remoteNotifsSource;
	private static int[] remoteNotifsGiftContext;
	//Global Function to add a remote notification
	public static void AddRemoteNotif(int jobId, String source, int giftContext, PDPush.PUSHNOTIFICATIONACTION action)
	{
		// The arrays are allocated on the first add, so every getter tests remoteNotifsJobIds for
		// null before reading.
		if(remoteNotifsJobIds == null){
			remoteNotifsJobIds      = new int[REMOTE_NOTIFS_MAX];
			remoteNotifsAction      = new PDPush.PUSHNOTIFICATIONACTION[REMOTE_NOTIFS_MAX];
			remoteNotifsSource      = new String[REMOTE_NOTIFS_MAX];
			remoteNotifsGiftContext = new int[REMOTE_NOTIFS_MAX];
		}
		// Once ten entries are held, further calls are ignored until GetRemoteNotifSource pops
		// one.
		if(remoteNotifsNumber < REMOTE_NOTIFS_MAX)
		{
			remoteNotifsJobIds[remoteNotifsNumber]      = jobId;
			remoteNotifsAction[remoteNotifsNumber]      = action;
			remoteNotifsSource[remoteNotifsNumber]      = source;
			remoteNotifsGiftContext[remoteNotifsNumber] = giftContext;
			remoteNotifsNumber++;
		}
	}
	//Action of the most recent remote notification
	public static int GetRemoteNotifAction()
	{
		int returnVal = PDPush.PUSHNOTIFICATIONACTION.PUSHNOTIFICATIONACTION_UNDEFINED.ordinal();
		if(remoteNotifsJobIds != null)
		{
			if(remoteNotifsNumber != 0)
			{
				// Reads the top entry without removing it; with no entries the ordinal of
				// PUSHNOTIFICATIONACTION_UNDEFINED is returned.
				returnVal = remoteNotifsAction[remoteNotifsNumber-1].ordinal();
			}
		}
		return(returnVal);
	}
	//Gift context of the most recent remote notification
	public static int GetRemoteNotifGiftContext()
	{
		int returnVal = 0;
		if(remoteNotifsJobIds != null)
		{
			if(remoteNotifsNumber != 0)
			{
				returnVal = remoteNotifsGiftContext[remoteNotifsNumber-1];
			}
		}
		return(returnVal);
	}
	//Job id of the most recent remote notification
	public static int GetRemoteNotifJobId()
	{
		int returnVal = 0;
		if(remoteNotifsJobIds != null){
			if(remoteNotifsNumber != 0)
			{
				returnVal = remoteNotifsJobIds[remoteNotifsNumber-1];
			}
		}
		return(returnVal);
	}
	//Removes the most recent remote notification and returns its source
	public static String GetRemoteNotifSource()
	{
		String returnVal = null;
		if(remoteNotifsJobIds != null){
			if(remoteNotifsNumber != 0)
			{
				// Unlike the other getters this pops the top entry, so it must be read after the
				// action, gift context and job id of the same entry; with two entries, reading job
				// id and then source reads entry 1 and leaves one entry.
				remoteNotifsNumber--;
				returnVal = remoteNotifsSource[remoteNotifsNumber];
			}
		}
		return(returnVal);
	}

	//Global Access to R ID's
	public static int getRDrawable(Context context, String name)
	{
		// getIdentifier returns 0 when no resource of that name and type exists in the app
		// package.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}   
	//Global Access to R ID's 
	public static int getRMipmap(Context context, String name)
	{
		return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
	}  	
	//Global Access to R ID's 
	public static String getRString(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		// A zero id means the string resource is missing, and this is reported as null instead of
		// letting getString throw.
		if(id != 0)
		{
			return context.getString(id);
		}
		else
		{
			return (null);
		}
	}
	
	public static PDPushMessageReceivingService mSelf;
	private static boolean usePush = true;
	public static String Push_token ="";
	private PDMainActivity mActivity;

	//Make game notification
	protected static void postNotification(Intent intent, Context context, String msg, int jobId, String source, int giftContext)
	{
		// When push is off for this device nothing is posted and the intent is left unchanged.
		if(usePush)
		{
			//Add the notification details to the Intent
			intent.putExtra("NotificationJobId", jobId);
			intent.putExtra("NotificationSource", source);
			intent.putExtra("NotificationGiftContext", giftContext);
			//The pending intent goes to the activity in the class specified by the intent.
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String notificationChannelId = null; 
			// Notification channels exist only from Android O, and creating a channel with an id
			// that already exists is allowed, so this runs on every post.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
			{
				// The id of the channel. 
				String id = "GolfClashChannel1";
				// The user-visible name of the channel.
				CharSequence name = "Golf Clash game";                               
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.GREEN);
				notificationManager.createNotificationChannel(notificationChannel);   
				notificationChannelId = notificationChannel.getId(); 
			}
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
			// extras, so a tap delivers the latest job id, source and gift context.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), getRMipmap(context,"icon"));
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(getRDrawable(context,"notif_icon"));
			builder.setLargeIcon(bm);
			builder = builder
					.setContentTitle(getRString(context,"push_notification_title"))
					.setContentText(msg);
			builder.setContentIntent(pendingIntent);
			builder = builder.setAutoCancel(true);
			// The id of the channel, null before Android O
			builder.setChannelId(notificationChannelId);
			// Every notification uses the same fixed id, so a new one replaces the one currently
			// shown instead of stacking.
			notificationManager.notify(int_notification_number, builder.build());
		}	
	}	
	static public void sendToApp(Bundle extras, Context context)
	{
		Intent intent = new Intent();
		try
		{
			// The target activity class is looked up by the name stored in the
			// push_game_class_name string resource.
			intent.setClass(context, Class.forName(getRString(context,"push_game_class_name")));
		}
		catch(Exception exception)
		{
		}
		intent.putExtras(extras);
		// SINGLE_TOP reuses an instance already at the top of the task, and NEW_TASK is needed
		// because the context may not be an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}		
	//Register with GCM, or with Amazon ADM when GCM is not in use
	public void RegisterForPushNotification()
	{
		if (usePush)
		{
			//Get Instance to PDMainActivity
			mActivity = PDMainActivity.getPDMainActivity();
			
			// Without a main activity instance nothing is registered, and onCreate calls this only
			// once.
			if (mActivity != null )
			{
				mActivity.setPDPushMessageReceivingService(this);
				// gcm is set only in onCreate, so a null value selects the ADM path.
				if (gcm != null)
				{
					mActivity.getPDPushMessageReceivingService().register();
				}
				else
				{
					try 
					{
						ADMManifest.checkManifestAuthoredProperly(this);
					}
					catch (Exception e) 
					{
					}
					final ADM adm = new ADM(this);
					// A null id means the device has not registered with ADM yet, so registration
					// is started; otherwise the existing id goes to native code at once.
					if (adm.getRegistrationId() == null) 
					{
						adm.startRegister();
					}
					else
					{
						mActivity.getNativeMethods().SetPushID(adm.getRegistrationId());
					}
				}
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	//When service starts do this

	@Override 
	public void onCreate()
	{
		
		super.onCreate();

		// The app_build_flavor string resource selects the backend: the google flavour uses GCM
		// but turns push off on the Amazon devices matched below, and other flavours use ADM on
		// those devices and GCM elsewhere.
		final String build_flavour = getRString(getApplicationContext(), "app_build_flavor");	 

		if (build_flavour.equals("google")) { 
			if(android.os.Build.MANUFACTURER.equals("Amazon") &&
				((android.os.Build.MODEL.equals("Kindle Fire"))||(android.os.Build.MODEL.startsWith("KF"))||(android.os.Build.MODEL.startsWith("SD")))
				) {
				usePush = false;
			}

			gcm = GoogleCloudMessaging.getInstance(getBaseContext());

		} else {
			if(android.os.Build.MANUFACTURER.equals("Amazon") &&
				((android.os.Build.MODEL.equals("Kindle Fire"))||(android.os.Build.MODEL.startsWith("KF"))||(android.os.Build.MODEL.startsWith("SD")))
				) {
				usePush = true;
			} else {
				gcm = GoogleCloudMessaging.getInstance(getBaseContext());
				usePush = true;
			}
		}

		
		if (usePush)
		{
			Log.i("#notification oncreate","");			
			// mSelf is set only when push is used, so it stays null otherwise.
			mSelf = this;	//Store a reference to the service
			RegisterForPushNotification();
		}	
	}

	private int stallCount = 0;
	public boolean stallGame()
	{
		boolean returnVal = false;		
		//Get Instance to PDMainActivity
		mActivity = PDMainActivity.getPDMainActivity();
		
		if(mActivity != null){
			if(mActivity.getNativeMethods() != null){
				// True while the native push id exists but is still empty, at most 601 times per
				// instance (stallCount 0 through 600), so a caller checking each frame waits for
				// the token without waiting forever.
				if((mActivity.getNativeMethods().GetPushID() != null) && (mActivity.getNativeMethods().GetPushID().equals("")) && (stallCount <=600))
				{
					stallCount++;
					returnVal = true;
				}
			}
		}
		return(returnVal);
	}
	
	/**
	 * Fixed id passed to notify in postNotification.
	 */
	public static final int int_notification_number = 2375234;  
	public static final String string_preferences = "PreferencesFile";                                                      //SharePrefences id string
	public static final String string_first_launch = "first_launch";
	public static final String string_preferences_notification_ID = "notificationID";       //SharePrefences id string
	public static final String string_num_of_missed_messages = "MissedMessageCount"; //SharePrefences id string  
	public static final String string_lines_of_message_count = "LinesOfMessageCount";	

	/**
	 * doInBackground runs off the main thread because the token request blocks; onPostExecute then
	 * runs on the main thread and passes the static Push_token on.
	 */
	private class PDPushAsyncTask extends AsyncTask<Void, Void, String> //Async task fetching the GCM push token
	{
		//Runs in the background
		@Override
		protected String doInBackground(Void... params)
		{
			String msg = "";
			final String SENDER_ID = getRString(mActivity,"app_id");						      
			
			try 
			{
			   // Gcloud Push Getting Push Token while in Background
			   Push_token = InstanceID.getInstance(mActivity).getToken(SENDER_ID,
			       GoogleCloudMessaging.INSTANCE_ID_SCOPE);       
			} catch (IOException e) {
			   Log.i("Registration Error", e.getMessage());
			}
			
			// If the token request failed, Push_token keeps its previous value, the empty string
			// at first, and that is what native code receives.
			msg = Push_token;
			mActivity.getNativeMethods().SetPushID(msg);
		
			return msg;
		}
		
		@Override
		protected void  onPostExecute(String token) {  
			mActivity.getHelpshift().registerDeviceToken(Push_token);
		}
	}
	
	public void register()
	{
		if (usePush)
		{
			PDPushAsyncTask async = new PDPushAsyncTask();
			// Each call starts a new task; the three nulls fill the Void varargs.
			async.execute(null, null, null);
		}
	}	

}
