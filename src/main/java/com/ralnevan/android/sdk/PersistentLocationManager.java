/*
 * Keeps an app's SDK settings and user identity in SharedPreferences and passes most changes on to
 * the SDK's main service. Construction reads the API key from manifest meta-data and loads stored
 * values over the SdkSettings defaults. When sync is requested, it also registers or changes the
 * CP id and sends a user key through startService intents. Most public setters first commit a
 * value, then hand a Runnable to runWhenBound. On a single-thread executor, runWhenBound either
 * runs that Runnable against the bound IMainService or queues it in pendingRequests and binds.
 * Once connected, the queue is drained under serviceLock and the service is unbound as soon as the
 * queue is empty.
 */
package com.ralnevan.android.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("WeakerAccess")
public final class PersistentLocationManager {

    private static final ActionTracker tracker = new ActionTracker();

    /**
     * Callback for setUserKey. onUserKeySet is forwarded from the service unchanged, while
     * onUserKeyRegistered also fires with false when the remote call throws. The key is stored as
     * userKey only when isRegistered is true.
     */
    public interface SetUserKeyListener {
        void onUserKeySet(String userKey);
        void onUserKeyRegistered(String userKey, boolean isRegistered, String message);
    }

    /**
     * In-memory copy of the persisted settings. Its starting values act as defaults in
     * loadSettings for keys not yet stored, and each save method updates it after committing.
     */
    private SdkSettings settings = new SdkSettings();

    /**
     * CP id last saved through saveCpId. While it is null, syncRegistration registers rather than
     * changes.
     */
    private String cpId;
    /**
     * Key the service confirmed as registered; only saveUserKey assigns it.
     */
    private String userKey;
    /**
     * Key most recently requested through setUserKeyInternal; getUserKey falls back to it while
     * userKey is null.
     */
    private String pendingUserKey;
    private Context context;
    private SharedPreferences preferences;
    /**
     * One editor is reused by every save method, and each write is committed at once with commit,
     * not apply.
     */
    private SharedPreferences.Editor editor;

    private String apiKey;
    private String packageName;

    /**
     * A single thread, so runWhenBound checks, queued actions and the drain task run one at a time
     * in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Lowest accepted minute values. The frequency setters return false below them, so 4 is
     * rejected and 5 is accepted.
     */
    public static final int MIN_UPDATES_FREQUENCY = 5;
    public static final int MIN_GPS_FREQUENCY = 5;
    
    /**
     * Guards only syncRegistration; the binding state uses serviceLock instead.
     */
    private Object lock = new Object();
    
    
    
    /**
     * Loads state, sends the registration and key intents, then binds right away. If nothing has
     * been queued by the time the connection arrives, the drain task unbinds at once.
     */
    public PersistentLocationManager(Context context) throws InvalidFormatException {
    	init(context, true);
    	bindMainService(context);
    }
    
    
    /**
     * Loads state only; it neither syncs the registration nor binds the service.
     */
    PersistentLocationManager(Context context, boolean syncNeeded) throws InvalidFormatException {
    	init(context, syncNeeded);
    }
    
    
    /**
     * The context must be non-null. Preferences and editor are assigned before loadSettings reads
     * them, and the sync runs after stored ids are loaded so it can compare them with the manifest
     * key.
     */
    private void init(Context context, boolean syncNeeded) {
    	if (context == null) {
            throw new NullPointerException();
        }
    	
    	this.context = context;
    	preferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        editor = preferences.edit();

        loadSettings();
        if (syncNeeded)
        	syncRegistration();
    }


    /**
     * Commits, then updates the field. It is called from the registration listeners, which run on
     * a binder thread.
     */
    void saveCpId(String cpId) {
        editor.putString("REGISTERED_CP_ID", cpId);
        editor.commit();

        this.cpId = cpId;
    }

    void saveUserKey(String userKey) {
        editor.putString("USER_KEY", userKey);
        editor.commit();

        this.userKey = userKey;
    }



    /**
     * Runs before any service call, so the requested key outlives a restart and syncRegistration
     * can send it again.
     */
    private void savePendingUserKey(String userKey) {
        editor.putString("PENDING_USER_KEY", userKey);
        editor.commit();

        pendingUserKey = userKey;
    }

    /**
     * Each save method writes one preference key and then mirrors it into settings. The key names
     * match those read back in loadSettings.
     */
    private void saveDeliverNotifications(boolean deliverNotifications) {
        editor.putBoolean("DELIVER_NOTIFICATIONS", deliverNotifications);
        editor.commit();

        settings.setDeliverNotifications(deliverNotifications);
    }

    private void saveLocationTracking(boolean doTrackLocation) {
        editor.putBoolean("DO_LOCATION_UPDATES", doTrackLocation);
        editor.commit();
        
        settings.setDoLocationUpdates(doTrackLocation);
    }

    private void saveLocationFrequency(int frequency) {
        editor.putInt("LOCATION_UPDATES_FREQUENCY", frequency);
        editor.commit();
        
        settings.setLocationUpdatesFrequency(frequency);
    }

    private void saveGpsUsage(boolean useGps) {
        editor.putBoolean("USE_GPS_PROVIDER", useGps);
        editor.commit();
        
        settings.setUseGpsProvider(useGps);
    }

    private void saveGpsFrequency(int frequency) {
        editor.putInt("GPS_PROVIDER_FREQUENCY", frequency);
        editor.commit();
        
        settings.setGpsProviderFrequency(frequency);
    }

    private void saveAppStatistics(boolean send) {
        editor.putBoolean("SEND_APP_STATISTICS", send);
        editor.commit();

        settings.setSendAppStatistics(send);
    }

    private void saveNotificationIcon(int icon) {
        editor.putInt("NOTIFICATION_ICON", icon);
        editor.commit();

        settings.setNotificationIcon(icon);
    }

    private void saveNotificationDetailsIcon(int icon) {
        editor.putInt("NOTIFICATION_DETAILS_ICON", icon);
        editor.commit();

        settings.setNotificationDetailsIcon(icon);
    }

    /**
     * Accepts only strings that UUID.fromString parses and whose version field is 4, such as a
     * UUID.randomUUID() string. Null or unparsable input yields false instead of throwing.
     */
    private boolean isValidApiKey(String apiKey) {
        boolean valid = false;
        try {
            if (apiKey != null)
                valid = 4 == UUID.fromString(apiKey).version();
        } catch (IllegalArgumentException ignored) {
        }

        return valid;
    }

    /**
     * Retrieves the APIKEY from the application's manifest file
     * <pre>{@code
     * <meta-data android:name="RALNEVAN_SDK_API_KEY" android:value="yourApiKey" />
     * }</pre>
     */
    String readApiKey(Context context) throws InvalidFormatException {
        // Cached after the first successful read, so later calls skip the package manager lookup.
        if (apiKey == null) {
            try {
                final ApplicationInfo applicationInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                if (applicationInfo == null) {
                    throw new InvalidFormatException("Could not read the api key. No application definition found in the manifest file.");
                }

                if (applicationInfo.metaData == null) {
                    throw new InvalidFormatException("Could not read the api key. No meta data found in the manifest file.");
                }

                String key = applicationInfo.metaData.getString("RALNEVAN_SDK_API_KEY");
                // A meta-data entry that is absent yields null here, which isValidApiKey rejects.
                if (!isValidApiKey(key)) {
                    throw new InvalidFormatException("The api key format is invalid.");
                }

                apiKey = key;
            } catch (PackageManager.NameNotFoundException e) {
                throw new InvalidFormatException("Could not read the api key. It is not defined in the manifest file's meta data.");
            }
        }

        if (apiKey == null) {
            throw new InvalidFormatException("Could not read the api key because of an unknown error.");
        }

        return apiKey;
    }
    
    
    /**
     * Stored values override the current fields, which serve as defaults. On a first run the id
     * and key fields stay null and settings keeps its starting values.
     */
    private void loadSettings() throws InvalidFormatException {
    	apiKey = readApiKey(context);
    	packageName = context.getPackageName();

        cpId = preferences.getString("REGISTERED_CP_ID", cpId);
        userKey = preferences.getString("USER_KEY", userKey);
        pendingUserKey = preferences.getString("PENDING_USER_KEY", pendingUserKey);
        
        // Defaults are captured before any setter runs, so every missing key falls back to the
        // starting SdkSettings value and not to a value loaded a moment earlier.
        final boolean deliverNotificationsDefault = settings.isDeliverNotifications();
        final boolean doLocationUpdatesDefault = settings.isDoLocationUpdates();
        final int locationUpdatesFrequencyDefault = settings.getLocationUpdatesFrequency();
        final boolean useGpsProviderDefault = settings.isUseGpsProvider();
        final int gpsProviderFrequencyDefault = settings.getGpsProviderFrequency();
        final boolean sendAppStatisticsDefault = settings.isSendAppStatistics();
        final int notificationIconDefault = settings.getNotificationIcon();
        final int detailsNotificationIconDefault = settings.getNotificationDetailsIcon();

        boolean deliverNotifications = preferences.getBoolean("DELIVER_NOTIFICATIONS", deliverNotificationsDefault);
        boolean doLocationUpdates = preferences.getBoolean("DO_LOCATION_UPDATES", doLocationUpdatesDefault);
        int locationUpdatesFrequency = preferences.getInt("LOCATION_UPDATES_FREQUENCY", locationUpdatesFrequencyDefault);
        boolean useGpsProvider = preferences.getBoolean("USE_GPS_PROVIDER", useGpsProviderDefault);
        int gpsProviderFrequency = preferences.getInt("GPS_PROVIDER_FREQUENCY", gpsProviderFrequencyDefault);
        boolean sendAppStatistics = preferences.getBoolean("SEND_APP_STATISTICS", sendAppStatisticsDefault);
        int notificationIcon = preferences.getInt("NOTIFICATION_ICON", notificationIconDefault);
        int detailsNotificationIcon = preferences.getInt("NOTIFICATION_DETAILS_ICON", detailsNotificationIconDefault);
        
        settings.setDeliverNotifications(deliverNotifications);
        settings.setDoLocationUpdates(doLocationUpdates);
        settings.setLocationUpdatesFrequency(locationUpdatesFrequency);
        settings.setUseGpsProvider(useGpsProvider);
        settings.setGpsProviderFrequency(gpsProviderFrequency);
        settings.setSendAppStatistics(sendAppStatistics);
        settings.setNotificationIcon(notificationIcon);
        settings.setNotificationDetailsIcon(detailsNotificationIcon);
    }
    
    
    /**
     * Registers or changes the CP id and sends a pending or newly generated user key to the service.
     */
    private void syncRegistration() {
		synchronized (lock) {
			// Without an API key nothing is registered and no user key is sent.
			if (apiKey != null && apiKey.length() > 0) {
	            // With no stored CP id, this is the first registration. A stored id that differs
	            // from the manifest key means the key changed, so the old id is sent with the new
	            // one. An equal id sends nothing.
	            if (cpId == null) {
	                registerCpId(apiKey, packageName, false);
	            } else if (!cpId.equals(apiKey)) {
	                changeCpId(cpId, apiKey, packageName, false);
	            }
	
	            // With neither key stored, a fresh random UUID becomes the pending key. Otherwise
	            // the pending key is sent again when no key is registered or when it differs from
	            // the registered one. For example, userKey "a" with pending "a" sends nothing.
	            if (this.userKey == null && this.pendingUserKey == null) {
	                setUserKeyInternal(UUID.randomUUID().toString(), null, false);
	            } else if (this.userKey == null || !this.userKey.equals(this.pendingUserKey) ) {
	                setUserKeyInternal(this.pendingUserKey, null, false);
	            }
	        }
		}
    }
    
    
    /**
     * Always goes through the bound service, so the listener can receive the registration result.
     */
    public void setUserKey(final String userKey, final SetUserKeyListener listener) {
       setUserKeyInternal(userKey, listener, true);
    }
    
    
    /**
     * With runInService true, it binds and reports back through the listener. With false, it sends
     * a one-way intent with no callback, so this path leaves userKey unchanged.
     */
    void setUserKeyInternal(final String userKey, final SetUserKeyListener listener, final boolean runInService) {
        savePendingUserKey(userKey);
        if (runInService) {
        	final ISetUserKeyListener.Stub serviceListener = new ISetUserKeyListener.Stub() {            
	            @Override
	            public void onUserKeySet(String userKey) throws RemoteException {
	            	if (listener != null)
	            		listener.onUserKeySet(userKey);
	            }
	            
	            @Override
	            public void onUserKeyRegistered(String userKey, boolean isRegistered, String message) throws RemoteException {
	            	// Only a successful registration promotes the key to userKey; the pending key
	            	// stays stored either way.
	            	if (isRegistered)
	            		saveUserKey(userKey);
	            	
	            	if (listener != null)
	            		listener.onUserKeyRegistered(userKey, isRegistered, message);
	            }
	        };
	        
	        // The stub is built on the caller's thread but used later on the executor thread, once
	        // bound.
	        this.runWhenBound(context, new Runnable() {
	            @Override
	            public void run() {
	                try {
	                    // A RemoteException answers the caller as not registered; the key stays
	                    // pending.
	                    service.setUserKey(apiKey, userKey, serviceListener);
	                } catch (RemoteException e) {
	                    if (listener != null)
	                        listener.onUserKeyRegistered(userKey, false, e.getMessage());
	                }
	            }
	        });
        } else {
        	// Intent path used by syncRegistration; the service receives the API key as the CP id
        	// together with the requested key.
        	Intent si = MainService.buildServiceIntent(context);
        	si.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SET_USER_KEY");
        	si.putExtra("APP_SETTINGS_CP_ID", apiKey);
        	si.putExtra("APP_SETTINGS_USER_KEY", userKey);
        	context.startService(si);
        }
    }


    /**
     * Activates and Deactivates notifications.
     */
    public void setNotificationsDelivery(final boolean active) {
        // Saved locally first, so the local value holds even when the remote call later throws and
        // the error is dropped.
        saveDeliverNotifications(active);
        this.runWhenBound(context, new Runnable() {
            @Override
            public void run() {
                try {
                    service.setNotificationsDelivery(apiKey, active);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    /**
     * Turning Location tracking service On/Off.
     *
     * @param enabled true - enables location tracking service, false – disables it
     */
    public void setLocationTracking(final boolean enabled) {
        saveLocationTracking(enabled);
        this.runWhenBound(context, new Runnable() {
            @Override
            public void run() {
                try {
                    service.setLocationTracking(apiKey, enabled, 0);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    /**
     * Sets how frequently the location service should run.
     *
     * @param frequency value should be more or equal to 5 minutes.
     * @return true - if value accepted, false otherwise.
     */
    public boolean setLocationTrackingFrequency(final int frequency) {
        // A rejected value leaves both storage and the service untouched.
        if (frequency >= MIN_UPDATES_FREQUENCY) {
            saveLocationFrequency(frequency);
            
            this.runWhenBound(context, new Runnable() {
                @Override
                public void run() {
                    try {
                        service.setLocationTrackingFrequency(apiKey, frequency);
                    } catch (RemoteException ignored) {
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Switches on/off usage of the GPS provider
     *
     * @param enabled true - enables GPS usage, false – disables it
     */
    public void setGpsUsage(final boolean enabled) {
        saveGpsUsage(enabled);
        this.runWhenBound(context, new Runnable() {
            @Override
            public void run() {
                try {
                    service.setGpsUsage(apiKey, enabled);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    /**
     * Sets the frequency for GPS usage.
     *
     * @param frequency value should be more or equal to 5 minutes.
     * @return true - if value accepted, false otherwise.
     */
    public boolean setGpsUsageFrequency(final int frequency) {
        // Same pattern as the location frequency: at or above the floor, it saves, queues the
        // remote call and returns true.
        if (frequency >= MIN_GPS_FREQUENCY) {
            saveGpsFrequency(frequency);
            this.runWhenBound(context, new Runnable() {
                @Override
                public void run() {
                    try {
                        service.setGpsUsageFrequency(apiKey, frequency);
                    } catch (RemoteException ignored) {
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Switches sending of app statistics On/Off.
     *
     * @param send true - sends app statistics, false – doesnt
     */
    public void setAppStatisticsSending(final boolean send) {
        saveAppStatistics(send);
        this.runWhenBound(context, new Runnable() {
            @Override
            public void run() {
                try {
                    service.setAppStatisticsSending(apiKey, send);
                } catch (RemoteException ignored) {
                }
            }
        });
    }

    /**
     * @param notificationIcon the resource id of the small application icon
     */
    @SuppressWarnings("SameParameterValue")
    public void setNotificationIcon(int notificationIcon) {
        // Stored and kept in settings only; no service call is made for icons.
        saveNotificationIcon(notificationIcon);
    }

    /**
     * @param notificationDetailsIcon the resource id of the small notification icon
     */
    @SuppressWarnings("SameParameterValue")
    public void setNotificationDetailsIcon(int notificationDetailsIcon) {
        saveNotificationDetailsIcon(notificationDetailsIcon);
    }

    String getApiKey() {
        return apiKey;
    }

    String getCpId() {
        return cpId;
    }

    /**
     * Keeps the version the service announced and answers with this app's settings.
     */
    void setServiceVersion(int version) {
        // Persists the announced version, then pushes the whole settings snapshot by intent with
        // flags 0.
        editor.putInt("SERVICE_VERSION", version);
        editor.commit();

        sendSettingsToService(0);
    }

    /**
     * Prefers the registered key. Before registration succeeds it returns the pending one, and it
     * returns null only when neither is set.
     */
    public String getUserKey() { return userKey != null ? userKey : pendingUserKey; }

    public int getGpsUsageFrequency() {
        return settings.getGpsProviderFrequency();
    }

    public int getLocationTrackingFrequency() {
        return settings.getLocationUpdatesFrequency();
    }

    public boolean isDeliveringNotifications() {
        return settings.isDeliverNotifications();
    }

    public boolean isTrackingLocation() {
        return settings.isDoLocationUpdates();
    }


    public boolean isUsingGps() {
        return settings.isUseGpsProvider();
    }

    public boolean isSendingAppStatistics() {
        return settings.isSendAppStatistics();
    }


    public void startService() {
    	final Intent si = MainService.buildServiceIntent(context);
    	context.startService(si);
    }

    /**
     * Targets SettingsActivity by explicit component in the given context's package. The extra
     * decides whether the frequency fields appear.
     */
    public void showSettingsActivity(Context context, boolean showFrequencySettings) {
    	final String packageName = context.getPackageName();
    	final String clsName = SettingsActivity.class.getName();
    	
    	Intent si = new Intent(Intent.ACTION_MAIN);
    	si.setComponent(new ComponentName(packageName, clsName));
    	si.putExtra("SHOW_FREQUENCY_SETTINGS", showFrequencySettings);
    	context.startActivity(si);
    }


    /**
     * Builds a record holding the action name and time, and hands it to the tracker keyed by CP id
     * and notification id.
     */
    static void recordAction(Context context, String notificationId, String cpId, String action, long time) {
        ActionRecord record = new ActionRecord();
        record.setName(action);
        record.setTimestamp(time);

        // tracker is static, so every manager instance in the process records through the same
        // tracker.
        tracker.recordAction(cpId, notificationId, record, new MainService.StatisticsSender(context));
    }

    /**
     * Uses the same record shape as recordAction but has no notification id, and sends through
     * dispatch instead.
     */
    static void trackAppEvent(Context context, String cpId, String action, long time) {
        ActionRecord record = new ActionRecord();
        record.setName(action);
        record.setTimestamp(time);

        tracker.dispatch(cpId, record, new MainService.StatisticsSender(context));
    }

    /**
     * Sends the full state in one intent, including both userKey and pendingUserKey, so the
     * receiver sees both. Icon settings are not included.
     */
    void sendSettingsToService(int flags) {
    	Intent si = MainService.buildVersionedIntent(context, flags);
    	si.putExtra("SERVICE_ACTION", "SERVICE_ACTION_SEND_SETTINGS");
    	
    	si.putExtra("APP_SETTINGS_CP_ID", apiKey);
        si.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
        si.putExtra("APP_SETTINGS_USER_KEY", userKey);
        si.putExtra("APP_SETTINGS_PENDING_USER_KEY", pendingUserKey);
        si.putExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", settings.isDeliverNotifications());
        si.putExtra("APP_SETTINGS_TRACK_LOCATION", settings.isDoLocationUpdates());
        si.putExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", settings.getLocationUpdatesFrequency());
        si.putExtra("APP_SETTINGS_USE_GPS", settings.isUseGpsProvider());
        si.putExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", settings.getGpsProviderFrequency());
        si.putExtra("APP_SETTINGS_SEND_APP_STATISTICS", settings.isSendAppStatistics());
        
        context.startService(si);
    }

    /**
     * True when notifications or location tracking is on; GPS and statistics settings don't affect
     * it.
     */
    boolean isActive() {
        return isDeliveringNotifications() || isTrackingLocation();
    }


    /**
     * The bound branch saves the id the service returns through the listener. The intent branch
     * saves nothing itself, so cpId is unchanged by that call.
     */
    private void registerCpId(final String apiKey, final String packageName, boolean runInService) {
    	if (runInService) {
    		final IRegisterCpIdListener.Stub listener = new IRegisterCpIdListener.Stub() {
    			@Override
    			public void onCpIdRegistered(String cpId) throws RemoteException {
    				saveCpId(cpId);
    			}
    		};
    		
    		runWhenBound(context , new Runnable() {
                @Override
                public void run() {
                    try {
                        service.registerCpId(apiKey, packageName, listener);
                    } catch (RemoteException ignored) {
                    }
                }
            });
    	} else {
    		final Intent si = MainService.buildServiceIntent(context);
    		si.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_CP_ID");
    		si.putExtra("APP_SETTINGS_CP_ID", apiKey);
    		si.putExtra("APP_SETTINGS_PACKAGE_NAME", packageName);
    		context.startService(si);
    	}
    }

    /**
     * Sends both the stored id and the new key so the service can move the registration. The bound
     * branch saves the returned id, while the intent branch leaves cpId as it was.
     */
    private void changeCpId(final String oldApiKey, final String newApiKey, final String newPackageId, boolean runInService) {
    	if (runInService) {
    		final IRegisterCpIdListener.Stub listener = new IRegisterCpIdListener.Stub() {
    			@Override
    			public void onCpIdRegistered(String newCpId) throws RemoteException {
    				saveCpId(newCpId);
    			}
    		};
    		
    		runWhenBound(context , new Runnable() {
                @Override
                public void run() {
                    try {
                        service.changeCpId(oldApiKey, newApiKey, newPackageId, listener);
                    } catch (RemoteException ignored) {
                    }
                }
            });
    	} else {
    		final Intent si = MainService.buildServiceIntent(context);
    		si.putExtra("SERVICE_ACTION", "SERVICE_ACTION_CHANGE_CP_ID");
    		si.putExtra("APP_SETTINGS_OLD_CP_ID", oldApiKey);
    		si.putExtra("APP_SETTINGS_NEW_CP_ID", newApiKey);
    		si.putExtra("APP_SETTINGS_NEW_PACKAGE_NAME", newPackageId);
    		context.startService(si);
    	}
    }
    
    
    /**
     * The field is assigned on the binder callback thread and read, and cleared on unbinding, on the
     * executor thread. Reads happen under serviceLock.
     */
    private IMainService service = null;

    /**
     * Runs the action right away when the service is bound, otherwise queues it and binds the service.
     */
    private void runWhenBound(final Context context, final Runnable action) {
        // Because the drain task occupies the same single thread, a call made during draining runs
        // after the drain ends. It then finds service null, queues its action and binds again.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (serviceLock) {
                    // Every call made while unbound queues its action and issues another
                    // bindService with the same connection.
                    if (service == null) {
                        pendingRequests.offer(action);
                        bindMainService(context);
                    } else {
                        action.run();
                    }
                }
            }
        });
    }

    /**
     * FIFO of actions waiting for a connection. It is touched only on the executor thread while
     * holding serviceLock.
     */
    private Queue<Runnable> pendingRequests = new LinkedList<>();

    /**
     * Monitor for both service and pendingRequests.
     */
    private final Integer serviceLock = new Integer(0xE001);

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = IMainService.Stub.asInterface(iBinder);

            // Runs one queued action per pass and releases the lock between passes, so
            // onServiceDisconnected can clear service and end the loop through the null check. For
            // example, with three queued actions it runs them in order and unbinds after the
            // third.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        synchronized (serviceLock) {
                            if (service != null) {
                                if (pendingRequests.size() > 0) {
                                    Runnable runnable = pendingRequests.poll();
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }

                                // The connection is kept only while work waits. Clearing service
                                // afterwards makes the next runWhenBound bind again.
                                if (pendingRequests.size() == 0) {
                                    context.unbindService(serviceConnection);
                                    service = null;
                                    return;
                                }
                            } else {
                                // Disconnected during the drain: the remaining actions stay queued
                                // for the rebind that onServiceDisconnected submits.
                                break;
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            synchronized (serviceLock) {
                service = null;
            }

            // The rebind is deferred to the executor, so it happens after any running drain task
            // and only if work is still queued.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (serviceLock) {
                        if (pendingRequests.size() > 0) {
                            bindMainService(context);
                        }
                    }
                }
            });
        }
    };
    
    
    /**
     * BIND_AUTO_CREATE creates the service if needed, and the one serviceConnection instance
     * receives every connect and disconnect callback.
     */
    private void bindMainService(Context context) {
    	Intent si = MainService.buildServiceIntent(context);
        context.bindService(si, serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
