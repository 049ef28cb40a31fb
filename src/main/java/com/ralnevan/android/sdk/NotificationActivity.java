/*
 * Reports lifecycle actions for an opened notification. onCreate reads the notification and cpId
 * identifiers from the launching intent, and pause and resume then record "close" when the
 * activity finishes, "background" on other pauses after the first resume, and "foreground" on
 * every resume except the first. decodeUriData reverses the path encoding MainReceiver uses for
 * action data.
 */
package com.ralnevan.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Activity that reports the lifecycle events of an opened notification
 * 
 */
public class NotificationActivity extends Activity{
		
	private Context activityContext;
	private String notificationId, notificationCpId;
	/**
	 * Suppresses the "foreground" event for the initial resume that follows onCreate.
	 */
	private boolean firstResume = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		this.activityContext = this;		
		this.notificationId = intent.getStringExtra("NOTIFICATION_ID");
		this.notificationCpId = intent.getStringExtra("NOTIFICATION_CP_ID");
	}
	
	@Override
	protected void onPause() {
		// Finishing takes priority, so the final pause records only "close", not "background".
		if(isFinishing()) {
			PersistentLocationManager.recordAction(activityContext, this.notificationId, this.notificationCpId, "close", System.currentTimeMillis());
			
		} else if(!firstResume) {
			PersistentLocationManager.recordAction(activityContext, this.notificationId, this.notificationCpId, "background", System.currentTimeMillis());
		}
				
		super.onPause();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		
		if(!firstResume) {
			PersistentLocationManager.recordAction(activityContext, this.notificationId, this.notificationCpId, "foreground", System.currentTimeMillis());
			
		} else {
			firstResume = false;
		}
	}
	
	/**
	 * Returns the decoded path of the given URI without its leading slash.
	 * 
	 * @param uri
	 * @return
	 */
	public String decodeUriData(Uri uri)
	{
		String result = null;
		
		if(uri != null)
		{
			// The path is read encoded so that decoding happens once, for example "/a%20b" becomes
			// "a%20b" and then "a b".
			result = uri.getEncodedPath();
		    if(result != null)
		    {
			    if(result.startsWith("/"))
			    {
			        result = result.substring(1);
		        }
			    result = Uri.decode(result);
		    }
        }
		
		return result;
	}
}
