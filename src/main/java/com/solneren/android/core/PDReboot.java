/*
 * Relaunches the activity class whose name arrives in the mainActivityClass extra, forwarding any
 * float extras Persistent1 to Persistent8, then closes itself.
 */
package com.solneren.android.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PDReboot extends Activity 
{
	private static final String TAG = "#PDReboot"; 
	@Override  
    protected void onCreate(Bundle savedInstanceState)  
    {  
         super.onCreate(savedInstanceState);  
         String className = getIntent().getExtras().getString("mainActivityClass");
         Intent mStartActivity = null;
		 try {
			mStartActivity = new Intent(this, Class.forName(className));
		} catch (Exception exception) {
		}
         if(mStartActivity != null){
			 Bundle extras = getIntent().getExtras();
			 if (!extras.isEmpty())
			 {
				 // Only the keys Persistent1 through Persistent8 are copied, each as a float.
				 for (int i = 1; i <= 8; i++)
				 {
					 if (extras.containsKey("Persistent"+i))
					 {
						 float value = extras.getFloat("Persistent"+i);
						 mStartActivity.putExtra("Persistent"+i, value);
					 }
				 }
			 }
			 startActivity(mStartActivity);
		 }
		 // finish runs whether or not the class loaded.
		 finish();
    }
	
}
