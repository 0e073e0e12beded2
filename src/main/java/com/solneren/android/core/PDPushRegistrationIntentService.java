package com.solneren.android.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * IntentService responsible for handling token registrations.
 */
public class PDPushRegistrationIntentService extends IntentService {  

	//Give the worker thread a name
	public PDPushRegistrationIntentService()
	{

		// TAG is a compile-time constant, so it can be used before the instance exists. It names
		// the worker thread.
		super(TAG);
	}

	public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	private static final String TAG     = "PDPushRegistration";
	private static final String[] TOPICS = {"global"};
	private static PDMainActivity mActivity;


	@Override     
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent runs on the worker thread, one intent at a time.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			InstanceID instanceID = InstanceID.getInstance(this);		    


			// Get Instance to PDMainActivity
			mActivity = PDMainActivity.getPDMainActivity();
			final String SENDER_ID = getRString(mActivity,"app_id");						    
			String token = "";

			try 
			{							
				// Gcloud Push Getting Push Token while in Background
				token = InstanceID.getInstance(mActivity).getToken(SENDER_ID,
						GoogleCloudMessaging.INSTANCE_ID_SCOPE);
			}
			catch (IOException e)
			{								
				// The token stays "" and the flow continues. Subscribing with it may throw, in
				// which case the outer catch records false.
				Log.i("Registration Error", e.getMessage());    
			}																   																							
			Log.i(TAG, "GCM Registration Token received");    
			sendRegistrationToServer(token);
			// Subscribe to topic channels
			subscribeTopics(token);
			// Store a boolean that indicates whether the generated token has been
			// sent to the server.
			sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();  
		} 
		catch (Exception e) 
		{								 
			// An exception happened while fetching the token or updating the registration data
			sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
		}
		// Notify that registration has completed
		Intent registrationCompleteintent = new Intent(REGISTRATION_COMPLETE);
		// Reached on both success and failure. SENT_TOKEN_TO_SERVER carries the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationCompleteintent);

	}

	private void sendRegistrationToServer(String token) {
		// Nothing is sent
	}

	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS) {
			// For example, "global" becomes "/topics/global".
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}

	public static String getRString(Context context, String name)
	{
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if(id != 0)
		{
			return context.getString(id);
		}
		else
		{
			return (null);
		}
	}

}
