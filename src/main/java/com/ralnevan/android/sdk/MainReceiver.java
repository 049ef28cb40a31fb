/*
 * Routes incoming broadcasts by action string and forwards most of the work to MainService or
 * PersistentLocationManager. On boot it schedules a randomly delayed alarm back to this receiver;
 * when the alarm fires, it records a reboot event, restarts the service if it is active and
 * requests statistics. Package, power, statistics and location actions become start-service
 * intents that carry a SERVICE_ACTION extra, which the service reads. Notification actions show a
 * notification, launch the target of a clicked one while recording "view", or record "clear".
 * Settings actions save values. The power action strings are read once by reflection in the static
 * initializers before any onReceive call.
 */
package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Class that receives application-launch requests from the OS and forwards them to the application's service
 * 
 */
public final class MainReceiver extends BroadcastReceiver{
    
    /**
     * Name of the Intent constant that is read reflectively; POWER_CONNECTED holds its value, and
     * stays empty if the platform is at or below Cupcake or the lookup throws.
     */
    private static final String POWER_CONNECTED_ACTION = "ACTION_POWER_CONNECTED";
    static String POWER_CONNECTED = "";
    
    /**
     * Same pattern as the power-connected pair, filled by the second static initializer.
     */
    private static final String POWER_DISCONNECTED_ACTION = "ACTION_POWER_DISCONNECTED";
    static String POWER_DISCONNECTED = "";

    /**
     * Action of the self-addressed alarm broadcast; the ID is the PendingIntent request code, so
     * every boot builds a PendingIntent with the same identity.
     */
    private static final String STARTUP_DELAY_ALARM_ACTION = "STARTUP_DELAY_ALARM_ACTION";
    private static final int STARTUP_DELAY_ALARM_ID = 15290;

    /**
     * Values sent in the DEVICE_STATISTICS_RATE extra: power events and the post-boot alarm ask
     * for the rate-limited kind, and the explicit ACTION_SEND_DEVICE_STATISTICS asks for the
     * guaranteed kind.
     */
    private static final String DEVICE_STATISTICS_RATE_LIMITED = "DEVICE_STATISTICS_RATE_LIMIT";
    private static final String DEVICE_STATISTICS_GUARANTEED = "DEVICE_STATISTICS_GUARANTEED";

    private static final String ACTION_SEND_DEVICE_STATISTICS = "ACTION_SEND_DEVICE_STATISTICS";
    private static final String ACTION_SEND_LOCATION_UPDATE = "ACTION_SEND_LOCATION_UPDATE";
    private static final String ACTION_SHOW_NOTIFICATION = "com.ralnevan.android.sdk.SHOW_NOTIFICATION";
    private static final String ACTION_NOTIFICATION_CLICKED = "com.ralnevan.android.sdk.NOTIFICATION_CLICKED";
    private static final String NOTIFICATION_CLEARED = "com.ralnevan.android.sdk.NOTIFICATION_CLEARED";
    private static final String SEND_SETTINGS = "com.ralnevan.android.sdk.SEND_SETTINGS";
    private static final String SAVE_REGISTERED_CP_ID = "com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID";
    private static final String SAVE_USER_KEY = "com.ralnevan.android.sdk.SAVE_USER_KEY";

    /**
     * Extra keys shared by the show, click and clear intents, and copied onto the detail-activity
     * intent; NotificationActivity reads NOTIFICATION_ID and NOTIFICATION_CP_ID by the same
     * literal names.
     */
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final String NOTIFICATION_CP_ID = "NOTIFICATION_CP_ID";
    private static final String NOTIFICATION_TICKER = "NOTIFICATION_TICKER";
    private static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    private static final String NOTIFICATION_DETAILS = "NOTIFICATION_DETAILS";
    private static final String NOTIFICATION_URL = "NOTIFICATION_URL";
    private static final String NOTIFICATION_GROUP_ID = "NOTIFICATION_GROUP_ID";
    private static final String NOTIFICATION_SHOW_THUMBS = "NOTIFICATION_SHOW_THUMBS";
    private static final String NOTIFICATION_ACTION_COMPONENT = "NOTIFICATION_ACTION_COMPONENT";
    private static final String NOTIFICATION_ACTION_LABEL = "NOTIFICATION_ACTION_LABEL";
    private static final String NOTIFICATION_ACTION_NAME = "NOTIFICATION_ACTION_NAME";
    private static final String NOTIFICATION_ACTION_CATEGORIES = "NOTIFICATION_ACTION_CATEGORIES";
    private static final String NOTIFICATION_ACTION_DATA = "NOTIFICATION_ACTION_DATA";
    private static final String NOTIFICATION_LOCATION_LATITUDE = "NOTIFICATION_LOCATION_LATITUDE";
    private static final String NOTIFICATION_LOCATION_LONGITUDE = "NOTIFICATION_LOCATION_LONGITUDE";

    /**
     * URI parts: NOTIFICATION_HOST carries encoded action data for in-app activities, and
     * NOTIFICATION_CUSTOM_HOST carries a timestamp path for the detail activity.
     */
    private static final String NOTIFICATION_SCHEME = "notif";
    private static final String NOTIFICATION_HOST = "notification.push.example";
    private static final String NOTIFICATION_CUSTOM_HOST = "custom.push.example";

    /**
     * Extra keys read by the settings branches; APP_SETTINGS_CP_ID is also the key
     * registerUserKeyRedundantly sends to the service.
     */
    private static final String APP_SETTINGS_SERVICE_VERSION = "APP_SETTINGS_SERVICE_VERSION";
    private static final String APP_SETTINGS_CP_ID = "APP_SETTINGS_CP_ID";
    private static final String APP_SETTINGS_USER_KEY = "APP_SETTINGS_USER_KEY";
    
    /**
     * Static block to load values through reflection
     */
    static
    {
	    try
	    {
			// Build.VERSION.SDK is a string, so a parse failure is absorbed by the outer catch and
			// leaves POWER_CONNECTED empty.
			if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE)
			{
				Field f = null;
				try
				{
					f = Intent.class.getDeclaredField(POWER_CONNECTED_ACTION);				    	
			    	if(f!=null) 
			    	{
			    		// get(null) reads the static field. A null result is reset to an empty
			    		// string so that later POWER_CONNECTED.equals calls never dereference
			    		// null.
			    		POWER_CONNECTED = (String)f.get(null);	
			    		if(POWER_CONNECTED == null)
			    		{
			    			POWER_CONNECTED = "";
			    		}
			    	}
				}
				catch(SecurityException ex) {}
				catch (NoSuchFieldException ex) {}
				catch(IllegalArgumentException ex) {}
				catch(IllegalAccessException ex) {}
			}
		}
		catch(Exception ex)
		{
			/*do nothing*/
		}
    }
    
    /**
     * Static block to load values through reflection
     */
    static
    {
	    try
	    {
			// Mirrors the first initializer with the disconnect field name; either lookup can fail
			// without affecting the other.
			if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE)
			{
				Field f = null;
				try
				{
					f = Intent.class.getDeclaredField(POWER_DISCONNECTED_ACTION);				    	
			    	if(f!=null) 
			    	{
			    		POWER_DISCONNECTED = (String)f.get(null);	
			    		if(POWER_DISCONNECTED == null)
			    		{
			    			POWER_DISCONNECTED = "";
			    		}
			    	}
				}
				catch(SecurityException ex) {}
				catch (NoSuchFieldException ex) {}
				catch(IllegalArgumentException ex) {}
				catch(IllegalAccessException ex) {}
			}
		}
		catch(Exception ex)
		{
			/*do nothing*/
		}
    }
	
    /**
     * Constructor + calls superclass constructor
     */
	public MainReceiver() 
	{
		super();
	}

	/**
	 * Basic Intent receiver method
	 */
	@SuppressWarnings("ccn")
	public void onReceive(Context context, Intent intent) 
	{
	   
		String action = intent.getAction();
		// Captured on arrival; in the boot branch it becomes the REBOOT_TIMESTAMP extra, so the
		// tracked event carries the boot time rather than the alarm time.
		long timeMillis = System.currentTimeMillis(); // equivalent to new Date().getTime();		

		if(action != null) 
		{
			if(Intent.ACTION_BOOT_COMPLETED.equals(action)) 
			{
				final int minDelayMillis = 60000;  // 1 minute in milliseconds
			    final int maxDelayMillis = 180000; // 3 minutes in milliseconds
				
				Random rand = new Random(System.currentTimeMillis());
				// nextInt(120000) returns 0..119999, so the delay lies in [60000, 180000) ms; for
				// example, a draw of 45000 gives 105000 ms.
				int delay = minDelayMillis + rand.nextInt(maxDelayMillis - minDelayMillis);
			
				setStartupDelayAlarm(context, delay, timeMillis);	// wait for delay to call the reboot Intent
			} 
			else if (STARTUP_DELAY_ALARM_ACTION.equals(action)) 
			{
				try 
				{
					// tracking the "reboot" event after the delay
					PersistentLocationManager manager = new PersistentLocationManager(context, false);
					String appKey = manager.getCpId();
					// The cpId serves as the app key; REBOOT_TIMESTAMP falls back to -1 if the
					// alarm intent lacks it.
					PersistentLocationManager.trackAppEvent(context, appKey, "reboot", intent.getLongExtra("REBOOT_TIMESTAMP",-1));
                    if(manager.isActive())
               	        manager.startService();
	
					// Runs only if nothing above threw InvalidFormatException; otherwise the error
					// is logged and no statistics are requested.
					sendDeviceStatistics(context, DEVICE_STATISTICS_RATE_LIMITED);
				} 
				catch (InvalidFormatException e) 
				{
					Log.e("PushSDK1042", "ERROR: " + e.getMessage(), e);
				}
			}
			else 
				if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) 
				{
					// Send a PACKAGE action to the service
					boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					String packageName = intent.getDataString();
					// The data string looks like "package:com.example.app"; removing "package:"
					// leaves "com.example.app". Note that replace strips every occurrence, not
					// only the prefix.
					String stringToReplace = intent.getData().getScheme() + ":";
					packageName = packageName.replace(stringToReplace, "");			
	
					sendPackageAction(context, action, packageName, replacing);
				}
				else
					if(POWER_CONNECTED.equals(action))
					{
						sendDeviceStatistics(context, DEVICE_STATISTICS_RATE_LIMITED);
						
						// Re-registration is requested only when a non-empty cpId is stored, so a
						// fresh install with no cpId just sends statistics.
						String cpId = new PersistentLocationManager(context, true).getCpId();
						if(cpId != null && cpId.length() > 0)
						{
							registerUserKeyRedundantly(context, cpId);
						}
						
					} else if(POWER_DISCONNECTED.equals(action))
					{
					    sendDeviceStatistics(context, DEVICE_STATISTICS_RATE_LIMITED);
					}
					else if(ACTION_SEND_DEVICE_STATISTICS.equals(action)) 
					{
						sendDeviceStatistics(context, DEVICE_STATISTICS_GUARANTEED);						
					}
					else if(ACTION_SEND_LOCATION_UPDATE.equals(action)) 
					{
						sendLocationUpdate(context);
					}			
					else if(ACTION_SHOW_NOTIFICATION.equals(action)) 
					{
	    				// only shows the notification while notifications are being delivered
	        			if((new PersistentLocationManager(context, false).isDeliveringNotifications()))
	    				{
		        			Notifier notifier = new Notifier(context);
		        			
		 		        	//getting necessary data from intent.
		        			String notificationId = intent.getStringExtra(NOTIFICATION_ID);
						    String notificationCPId = intent.getStringExtra(NOTIFICATION_CP_ID);
						    String notificationTicker = intent.getStringExtra(NOTIFICATION_TICKER);
						    String notificationTitle = intent.getStringExtra(NOTIFICATION_TITLE);
						    String notificationDetails = intent.getStringExtra(NOTIFICATION_DETAILS);
						    String actionUrl = intent.getStringExtra(NOTIFICATION_URL);
						    // Stays null when the extra is absent, so the -1 default matters only
						    // if the key exists with a non-int value.
						    Integer groupId = (intent.hasExtra(NOTIFICATION_GROUP_ID) ? intent.getIntExtra(NOTIFICATION_GROUP_ID, -1) : null);
						    boolean showThumbs = intent.getBooleanExtra(NOTIFICATION_SHOW_THUMBS, false);
						    
						    String actionComponent = intent.getStringExtra(NOTIFICATION_ACTION_COMPONENT);
						    String actionLabel = intent.getStringExtra(NOTIFICATION_ACTION_LABEL);
						    String actionName = intent.getStringExtra(NOTIFICATION_ACTION_NAME);
						    String actionCategories = intent.getStringExtra(NOTIFICATION_ACTION_CATEGORIES);
						    String actionData = intent.getStringExtra(NOTIFICATION_ACTION_DATA);
	
						    // -1000.0 lies outside every valid latitude and longitude, so it works
						    // as a "no location" marker passed on to Notifier.
						    Double latitude = intent.getDoubleExtra(NOTIFICATION_LOCATION_LATITUDE, -1000.0);
						    Double longitude = intent.getDoubleExtra(NOTIFICATION_LOCATION_LONGITUDE, -1000.0);		    
						    
						    int icon = getNotificationIcon(context);
						    
						    notifier.showNotification(notificationId, notificationTitle, notificationDetails, 
							    			  icon, notificationTicker, actionUrl, notificationCPId, 
							    			  showThumbs, actionComponent, actionLabel, actionName, actionCategories,
							    			  actionData, latitude, longitude, groupId);
		        		}
					}
					else if(ACTION_NOTIFICATION_CLICKED.equals(action))
				    {
				        // Only an action component equal to "notification" takes the in-app,
				        // foreign-action or browser paths; any other value, including null, opens
				        // NotificationDetailsActivity.
				        String notificationSource = "notification"; //source of this click.
				        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
				        String notificationCPId = intent.getStringExtra(NOTIFICATION_CP_ID);			        
	
				        // Recorded before any launch is attempted, so a failed launch still counts
				        // as a view.
				        PersistentLocationManager.recordAction(context, notificationId, notificationCPId, "view", System.currentTimeMillis());
					    
				        String actionComponent = intent.getStringExtra(NOTIFICATION_ACTION_COMPONENT);
				        String actionName = intent.getStringExtra(NOTIFICATION_ACTION_NAME);
				        String actionCategories = intent.getStringExtra(NOTIFICATION_ACTION_CATEGORIES);
				        String actionData = intent.getStringExtra(NOTIFICATION_ACTION_DATA);
				        String actionUrl = intent.getStringExtra(NOTIFICATION_URL);
					    
						Double latitude = intent.getDoubleExtra(NOTIFICATION_LOCATION_LATITUDE, -1000.0);
						Double longitude = intent.getDoubleExtra(NOTIFICATION_LOCATION_LONGITUDE, -1000.0);
						
				        Intent notifIntent = null; 
					    if(notificationSource.equals(actionComponent))
					    {
					    	//checking action name validity.
					    	boolean validNotificationName = false;
					    	// A null, empty or whitespace-only name is invalid and leads to the
					    	// browser fallback.
					    	if(actionName != null)
					    		validNotificationName = actionName.trim().length() > 0;
					    	
					    	//checking if this notification is for this app.
					    	boolean notificationForThisApp = false;
						    
					    	// The name must begin with this package, for example
					    	// "com.example.app.OPEN" for package "com.example.app"; otherwise a
					    	// valid name is treated as a foreign implicit action.
					    	if(validNotificationName)
					    		notificationForThisApp = actionName.startsWith(context.getPackageName());
							
					    	if(validNotificationName && notificationForThisApp) 
					    	{
					    		//preparing class name to use
					    		notifIntent = new Intent();
							    
								String className = null;
							    
								//getting class name of activity to be called.
								className = Notifier.resolveActivity(context, actionName, actionCategories, actionData);
								
								if(className != null) 
								{
									notifIntent.setClassName(context.getPackageName(), className);
									
									Notifier.addCategories(notifIntent, actionCategories);
									if(actionData != null && actionData.trim().length() > 0)
									{
										notifIntent.setData(Uri.parse(NOTIFICATION_SCHEME + "://" 
																		+ NOTIFICATION_HOST + "/" 
																		+ Uri.encode(actionData)));								
									}
									else
									{
									    // With no action data, the explicit intent is first
									    // checked against the package manager, and the base URI is
									    // added only when it does not resolve.
									    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(notifIntent, 0);
												    
									    if(resolveInfo == null
											  || resolveInfo.activityInfo == null) 
									    {
											//setting base notification data
	                                        notifIntent.setData(Uri.parse(NOTIFICATION_SCHEME + "://" + NOTIFICATION_HOST + "/"));
									    }
								
									}
								
								}
														    
					    	} 
					    	else if(validNotificationName)
					    	{	    			
								    
							    // Foreign action: an implicit intent named by actionName, with raw
							    // actionData parsed as its URI only if non-blank.
							    notifIntent = new Intent(actionName); 
							    Notifier.addCategories(notifIntent, actionCategories);
							    
							    if(actionData != null && actionData.trim().length() > 0)
							    	notifIntent.setData(Uri.parse(actionData));
					    	}
					    	else
					    	{
								// Neither branch above applies, so the URL opens as a browsable
								// VIEW intent; a null URL leaves the intent without data.
								notifIntent = new Intent(Intent.ACTION_VIEW);
							
								// pass the notification URL to be opened in default browser.
								notifIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								if(actionUrl != null)
									notifIntent.setData(Uri.parse(actionUrl));
					    	}
					    
					    } 
					    else
					    {
					        //preparing custom class name
					    	String packageName = context.getPackageName();
						    // Detail path: every notification field is copied so the detail
						    // activity can render the notification without going back to the
						    // service.
						    String className = NotificationDetailsActivity.class.getName();
						
						    notifIntent = new Intent();
						    notifIntent.setClassName(packageName, className);
	
					        String notificationTicker = intent.getStringExtra(NOTIFICATION_TICKER);
					        String notificationTitle = intent.getStringExtra(NOTIFICATION_TITLE);
						    String notificationDetails = intent.getStringExtra(NOTIFICATION_DETAILS);
						    String actionLabel = intent.getStringExtra(NOTIFICATION_ACTION_LABEL);
						    boolean showThumbs = intent.getBooleanExtra(NOTIFICATION_SHOW_THUMBS, false);
						
						    notifIntent.putExtra(NOTIFICATION_ID, notificationId);
						    notifIntent.putExtra(NOTIFICATION_CP_ID, notificationCPId);
						
						    notifIntent.putExtra(NOTIFICATION_TICKER, notificationTicker);
						    notifIntent.putExtra(NOTIFICATION_TITLE, notificationTitle);
						    notifIntent.putExtra(NOTIFICATION_DETAILS, notificationDetails);
						
						    notifIntent.putExtra(NOTIFICATION_URL, actionUrl);
						    notifIntent.putExtra(NOTIFICATION_SHOW_THUMBS, showThumbs);
						    notifIntent.putExtra(NOTIFICATION_ACTION_COMPONENT, actionComponent);
						    notifIntent.putExtra(NOTIFICATION_ACTION_LABEL, actionLabel);
						    notifIntent.putExtra(NOTIFICATION_ACTION_NAME, actionName);
						    notifIntent.putExtra(NOTIFICATION_ACTION_CATEGORIES, actionCategories);
						    notifIntent.putExtra(NOTIFICATION_ACTION_DATA, actionData);
						    
						    notifIntent.putExtra(NOTIFICATION_LOCATION_LATITUDE, latitude);
						    notifIntent.putExtra(NOTIFICATION_LOCATION_LONGITUDE, longitude);
						    
						    //setting the data in setData(), is essential to identify the intent as unique. Not setting it could
						    //result in multiple instance of the same activity even if they have different extras.
						    String actionUri = NOTIFICATION_SCHEME + "://" + NOTIFICATION_CUSTOM_HOST + "/" + System.currentTimeMillis();
						    notifIntent.setData(Uri.parse(actionUri));
				    
					    }		    
					    
					    // Needed because the receiver's context is not an Activity, and starting
					    // an activity from it requires a new task.
					    notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    try
					    {
					        context.startActivity(notifIntent);
					    }
					    catch(ActivityNotFoundException ex)
					    {
					    	// A missing handler shows a toast instead of propagating the exception
					    	// out of onReceive.
					    	Toast.makeText(context, "No app found to handle this request", Toast.LENGTH_LONG).show();
					    }
					}								
					else if(NOTIFICATION_CLEARED.equals(action))
					{
				        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
				        String notificationCPId = intent.getStringExtra(NOTIFICATION_CP_ID);
		    
					    // The clear event is recorded without checking isDeliveringNotifications.
					    PersistentLocationManager.recordAction(context, notificationId,  notificationCPId, "clear", System.currentTimeMillis());		        
					}
					else if(SEND_SETTINGS.equals(action))
					{
						PersistentLocationManager manager = new PersistentLocationManager(context, false);
						// -1 marks a missing extra; the stored service version changes only when
						// the sender supplied one.
						int version = intent.getIntExtra(APP_SETTINGS_SERVICE_VERSION, -1);
					
						if(version != -1)
						{
							manager.setServiceVersion(version);
						}
					}
					else if(SAVE_REGISTERED_CP_ID.equals(action))
					{
						String serviceCpId = intent.getStringExtra(APP_SETTINGS_CP_ID);
						PersistentLocationManager manager = new PersistentLocationManager(context, false);
						// Saves whatever the extra holds, including null when it is absent.
						manager.saveCpId(serviceCpId);
					}
					else if(SAVE_USER_KEY.equals(action))
					{
						String userKey = intent.getStringExtra(APP_SETTINGS_USER_KEY);
						PersistentLocationManager manager = new PersistentLocationManager(context, false);
						manager.saveUserKey(userKey);
					}
					
					
		} // end IF(action != null)
        
	}

	/**
	 * Asynchronously calls the service to handle an Android Package action (removed, installed, replaced)
	 */
	private void sendPackageAction(Context context, String action, String packageName, boolean replacing)
	{
		// The service dispatches on SERVICE_ACTION; the remaining extras are its payload for the
		// package case.
		Intent serviceIntent = MainService.buildServiceIntent(context);
		serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_PACKAGE");
		serviceIntent.putExtra("PACKAGE_ACTION", action);
		serviceIntent.putExtra("PACKAGE_NAME", packageName);
		serviceIntent.putExtra(Intent.EXTRA_REPLACING, replacing);
		// startService returns at once, so the package work runs in the service, outside
		// onReceive.
		context.startService(serviceIntent); 
	}
	
	/**
	 * Asynchronously calls the service to send device statistics
	 */
	private static void sendDeviceStatistics(Context context, String rate)
	{
		Intent serviceIntent = MainService.buildServiceIntent(context);
		serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_DEVICE_STATISTICS");
		// The rate is either DEVICE_STATISTICS_RATE_LIMITED or DEVICE_STATISTICS_GUARANTEED,
		// chosen by the caller's branch.
		serviceIntent.putExtra("DEVICE_STATISTICS_RATE", rate);
		context.startService(serviceIntent); 
	}
	
	/**
	 * Asynchronously calls the service to send a location update
	 */
	private static void sendLocationUpdate(Context context)
	{
		Intent serviceIntent = MainService.buildServiceIntent(context);
		serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_LOCATION_UPDATE");
		context.startService(serviceIntent); 
	}	
	
	/**
	 * Asynchronously calls the service to register the user key again
	 */
	private static void registerUserKeyRedundantly(Context context, String key)
	{
		Intent serviceIntent = MainService.buildServiceIntent(context);
		serviceIntent.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY"); 
		// The cpId from the power-connected branch is sent under APP_SETTINGS_CP_ID, even though
		// the parameter is named key.
		serviceIntent.putExtra(APP_SETTINGS_CP_ID, key);
		context.startService(serviceIntent); 
	}	
	
	/**
	 * Sets a timed alarm to request for the intent of the reboot action after a delay has been met from boot complete action
	 * @param context Calling context
	 * @param delayMillis Delay in milliseconds from when it's called to when the alarm will be set to expire
	 */
	public static void setStartupDelayAlarm(Context context, long delayMillis, long timeMillis) {
		// Explicit intent addressed to this receiver, so the alarm comes back to onReceive's
		// STARTUP_DELAY_ALARM_ACTION branch.
		Intent startupDelayAlarmIntent = new Intent(context, MainReceiver.class);
		startupDelayAlarmIntent.setAction(STARTUP_DELAY_ALARM_ACTION);
		startupDelayAlarmIntent.putExtra("REBOOT_TIMESTAMP", timeMillis);
	
		// FLAG_ONE_SHOT with the fixed request code means the PendingIntent can be sent once.
		PendingIntent broadcast = PendingIntent.getBroadcast(context, STARTUP_DELAY_ALARM_ID, startupDelayAlarmIntent, PendingIntent.FLAG_ONE_SHOT);
	
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at wall-clock time. The trigger is counted from now, not
		// from timeMillis, so timeMillis only supplies the extra.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, broadcast);
	}  	
	
	/**
	 * Retrieves the notification icon value in order to show it on the notification bar.
	 */
	private int getNotificationIcon(Context context)
	{
	    int icon = android.R.drawable.ic_menu_myplaces;
	    
        /**
         * First check if the icon resource id is set explicitly. 
         */
        SharedPreferences prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        // A stored icon that is non-positive or equal to the default counts as unset and triggers
        // the application-icon lookup.
        icon = prefs.getInt("NOTIFICATION_ICON", android.R.drawable.ic_menu_myplaces);
        if(icon <= 0 || icon == android.R.drawable.ic_menu_myplaces)
        {
            icon = android.R.drawable.ic_menu_myplaces;
            /**
             * If not we use the application icon (if running on SDK 4 or higher)
             */
            try
            {
	            // A parse failure or any reflective error leaves the default menu icon in place.
	            if(Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.CUPCAKE)
		        {
			        try
			        {
					    // getApplicationInfo is found on ContextWrapper and called reflectively on
					    // the given context; the result is read as a PackageItemInfo for its icon
					    // resource.
					    Method m = ContextWrapper.class.getDeclaredMethod("getApplicationInfo");
					    Object obj = m.invoke(context);
					    if(obj != null)
					    {
                           PackageItemInfo packageItemInfo = (PackageItemInfo)obj;
                           icon = packageItemInfo.icon;
					    }
					}
					catch(Exception ex) {}
			    }
			}
			catch(Exception ex)
			{
				/*do nothing*/
			}
        }
		return icon;
	}

}
