package com.ralnevan.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's service: keeps the apps that use the SDK (AppRegistry), drives the push connection
 * (XmppManager), and sends location updates and statistics. The apps reach it through intents
 * carrying a SERVICE_ACTION extra and through the IMainService binder.
 */
public class MainService extends Service {

    /** The version of this SDK, sent with the app's settings. */
    static final int SDK_VERSION = 2;

    /** The version of this service, announced to the apps with SEND_SETTINGS. */
    static final int SERVICE_VERSION = 2;

    /** Rate-limited device statistics are sent at most once in this time. */
    static final long DEVICE_STATISTICS_LIMIT_MILLIS = 60 * 60 * 1000L;

    private static final String API_KEY_META_DATA = "RALNEVAN_SDK_API_KEY";

    interface TaskExecutor {
        Future<?> submitTask(Runnable task);
    }

    interface ResponseCallback {
        void onResponse(String response);
    }

    /**
     * Hands finished notification entries to the service, which sends them as statistics.
     */
    static class StatisticsSender {

        private Context context;

        StatisticsSender(Context context) {
            this.context = context;
        }

        void sendStatistics(List<NotificationEntry> entries) {
            Bundle bundle = new Bundle();
            bundle.putInt("ENTRY_COUNT", entries.size());
            for (int i = 0; i < entries.size(); i++) {
                NotificationEntry entry = entries.get(i);
                bundle.putString("NOTIFICATION_ID" + i, entry.getNotificationId());
                bundle.putString("NOTIFICATION_CP_ID" + i, entry.getCpId());
                bundle.putBoolean("NOTIFICATION_VIEWED" + i, entry.isViewed());
                bundle.putInt("ACTION_COUNT" + i, entry.getActions().size());
                for (int j = 0; j < entry.getActions().size(); j++) {
                    entry.getActions().get(j).writeTo(bundle, i + "_" + j);
                }
            }

            Intent si = buildServiceIntent(context);
            si.putExtra("SERVICE_ACTION", "SERVICE_ACTION_NOTIFICATION_STATISTICS");
            si.putExtras(bundle);
            context.startService(si);
        }

        static List<NotificationEntry> readFrom(Bundle bundle) {
            List<NotificationEntry> entries = new ArrayList<NotificationEntry>();
            for (int i = 0; i < bundle.getInt("ENTRY_COUNT"); i++) {
                NotificationEntry entry = new NotificationEntry(bundle.getString("NOTIFICATION_ID" + i),
                        bundle.getString("NOTIFICATION_CP_ID" + i));
                if (bundle.getBoolean("NOTIFICATION_VIEWED" + i)) {
                    entry.markViewed();
                }
                for (int j = 0; j < bundle.getInt("ACTION_COUNT" + i); j++) {
                    entry.addAction(new ActionRecord().readFrom(bundle, i + "_" + j));
                }
                entries.add(entry);
            }
            return entries;
        }
    }

    static Intent buildServiceIntent(Context context) {
        return new Intent(context, MainService.class);
    }

    /**
     * A service intent that also tells the service which SDK version the sending app has.
     */
    static Intent buildVersionedIntent(Context context, int flags) {
        Intent intent = buildServiceIntent(context);
        intent.putExtra("APP_SETTINGS_SDK_VERSION", SDK_VERSION);
        intent.addFlags(flags);
        return intent;
    }

    private ExecutorService executor;
    private TaskExecutor taskExecutor = new TaskExecutor() {
        @Override
        public Future<?> submitTask(Runnable task) {
            return executor.submit(task);
        }
    };

    private SharedPreferences prefs;
    private AppRegistry appRegistry;
    private XmppManager xmppManager;
    private SdkSettings status = new SdkSettings();
    private boolean pushStarted = false;
    private Location gpsFix;

    /** Keeps the newest GPS fix, which the next location update sends. */
    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            gpsFix = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Run once, when no app settings are known yet: every installed app that carries an api key
     * is registered and asked for its settings.
     */
    private Runnable syncAppsRunnable = new Runnable() {
        @Override
        public void run() {
            for (ApplicationInfo info : getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
                if (info.metaData != null && info.metaData.getString(API_KEY_META_DATA) != null) {
                    registerApp(info.metaData.getString(API_KEY_META_DATA), info.packageName);
                    sendToApp(info.packageName, "com.ralnevan.android.sdk.SEND_SETTINGS", "APP_SETTINGS_SERVICE_VERSION", SERVICE_VERSION);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        prefs = getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
        appRegistry = new AppRegistry(this, taskExecutor);
        xmppManager = new XmppManager(this, null, taskExecutor);
        refreshStatus();
    }

    @Override
    public void onDestroy() {
        xmppManager.shutdown();
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        return START_STICKY;
    }

    private void handleIntent(Intent intent) {
        String action = intent.getStringExtra("SERVICE_ACTION");
        if ("SERVICE_ACTION_REGISTER_CP_ID".equals(action)) {
            registerCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"), intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
        } else if ("SERVICE_ACTION_CHANGE_CP_ID".equals(action)) {
            registerCpId(intent.getStringExtra("APP_SETTINGS_NEW_CP_ID"), intent.getStringExtra("APP_SETTINGS_NEW_PACKAGE_NAME"));
        } else if ("SERVICE_ACTION_SET_USER_KEY".equals(action)) {
            setUserKey(intent.getStringExtra("APP_SETTINGS_CP_ID"), intent.getStringExtra("APP_SETTINGS_USER_KEY"), false, null);
        } else if ("SERVICE_ACTION_REGISTER_USER_KEY_REDUNDANTLY".equals(action)) {
            RegisteredApp app = findAppByCpId(intent.getStringExtra("APP_SETTINGS_CP_ID"));
            if (app != null && app.getUserKey() != null) {
                setUserKey(app.getCpId(), app.getUserKey(), true, null);
            }
        } else if ("SERVICE_ACTION_SEND_SETTINGS".equals(action)) {
            saveSettings(intent);
        } else if ("SERVICE_ACTION_PACKAGE".equals(action)) {
            packageChanged(intent.getStringExtra("PACKAGE_ACTION"), intent.getStringExtra("PACKAGE_NAME"),
                    intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
        } else if ("SERVICE_ACTION_DEVICE_STATISTICS".equals(action)) {
            sendDeviceStatistics("DEVICE_STATISTICS_GUARANTEED".equals(intent.getStringExtra("DEVICE_STATISTICS_RATE")));
        } else if ("SERVICE_ACTION_LOCATION_UPDATE".equals(action)) {
            sendLocationUpdate();
        } else if ("SERVICE_ACTION_NOTIFICATION_STATISTICS".equals(action)) {
            xmppManager.sendNotificationStatistics(StatisticsSender.readFrom(intent.getExtras()));
        } else {
            refreshStatus();
        }
    }

    /**
     * Applies the aggregate of every app's settings: the push connection runs while some app
     * delivers notifications, the alarms follow location updates and app statistics, and GPS fixes
     * are asked for at the GPS frequency while location tracking uses GPS.
     */
    private synchronized void refreshStatus() {
        status = appRegistry.refreshStatus(syncAppsRunnable);
        if (status.isDeliverNotifications() && !pushStarted) {
            xmppManager.start();
        } else if (!status.isDeliverNotifications() && pushStarted) {
            xmppManager.stop();
        }
        pushStarted = status.isDeliverNotifications();

        setAlarm("ACTION_SEND_LOCATION_UPDATE", status.isDoLocationUpdates(), status.getLocationUpdatesFrequency() * 60 * 1000L);
        setAlarm("ACTION_SEND_DEVICE_STATISTICS", status.isSendAppStatistics(), AlarmManager.INTERVAL_DAY);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (status.isDoLocationUpdates() && status.isUseGpsProvider()) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, status.getGpsProviderFrequency() * 60 * 1000L, 0, gpsListener, Looper.getMainLooper());
        } else {
            lm.removeUpdates(gpsListener);
        }
    }

    private void setAlarm(String action, boolean enabled, long intervalMillis) {
        Intent intent = new Intent(this, MainReceiver.class);
        intent.setAction(action);
        PendingIntent operation = PendingIntent.getBroadcast(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (enabled) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, intervalMillis, operation);
        } else {
            alarmManager.cancel(operation);
        }
    }

    private void sendToApp(String packageName, String action, String extra, Object value) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        sendBroadcast(intent);
    }

    private RegisteredApp findAppByCpId(String cpId) {
        for (RegisteredApp app : appRegistry.getApps()) {
            if (app.getCpId() != null && app.getCpId().equals(cpId)) {
                return app;
            }
        }
        return null;
    }

    private RegisteredApp registerApp(String cpId, String packageName) {
        RegisteredApp app = appRegistry.findApp(packageName);
        if (app == null) {
            String version = null;
            try {
                version = getPackageManager().getPackageInfo(packageName, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // the version stays unknown
            }
            app = new RegisteredApp(packageName, version, cpId);
            appRegistry.addApp(app);
        } else {
            app.setCpId(cpId);
            app.setInstalled(true);
            appRegistry.saveApp(app);
        }
        return app;
    }

    private void registerCpId(String cpId, String packageName) {
        registerApp(cpId, packageName);
        sendToApp(packageName, "com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID", "APP_SETTINGS_CP_ID", cpId);
        sendToApp(packageName, "com.ralnevan.android.sdk.SEND_SETTINGS", "APP_SETTINGS_SERVICE_VERSION", SERVICE_VERSION);
        refreshStatus();
    }

    private void saveSettings(Intent intent) {
        RegisteredApp app = registerApp(intent.getStringExtra("APP_SETTINGS_CP_ID"), intent.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
        SdkSettings settings = app.getSettings();
        settings.setDeliverNotifications(intent.getBooleanExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", settings.isDeliverNotifications()));
        settings.setDoLocationUpdates(intent.getBooleanExtra("APP_SETTINGS_TRACK_LOCATION", settings.isDoLocationUpdates()));
        settings.setLocationUpdatesFrequency(intent.getIntExtra("APP_SETTINGS_LOCATION_TRACKING_FREQUENCY", settings.getLocationUpdatesFrequency()));
        settings.setUseGpsProvider(intent.getBooleanExtra("APP_SETTINGS_USE_GPS", settings.isUseGpsProvider()));
        settings.setGpsProviderFrequency(intent.getIntExtra("APP_SETTINGS_GPS_USAGE_FREQUENCY", settings.getGpsProviderFrequency()));
        settings.setSendAppStatistics(intent.getBooleanExtra("APP_SETTINGS_SEND_APP_STATISTICS", settings.isSendAppStatistics()));
        if (intent.getStringExtra("APP_SETTINGS_USER_KEY") != null) {
            app.setUserKey(intent.getStringExtra("APP_SETTINGS_USER_KEY"));
        }
        prefs.edit().putInt("APP_SDK_VERSION_" + app.getPackageName(), intent.getIntExtra("APP_SETTINGS_SDK_VERSION", 0)).commit();
        appRegistry.saveApp(app);
        refreshStatus();
    }

    /**
     * Registers the user key with the push server for the app with this cpId. A registered key is
     * kept for the app and sent back to it with SAVE_USER_KEY.
     */
    private void setUserKey(final String cpId, final String userKey, boolean force, final ISetUserKeyListener listener) {
        try {
            if (listener != null) {
                listener.onUserKeySet(userKey);
            }
        } catch (RemoteException ignored) {
        }

        xmppManager.registerUserKey(cpId, userKey, getPushDeviceId(), force, new XmppManager.SdkAppRegistrationCompletedListener() {
            @Override
            public void onRegistrationCompleted(String orgProvId, String appProvId, String deviceId,
                    boolean registered, int responseCode, String responseMessage) {
                RegisteredApp app = findAppByCpId(orgProvId);
                if (registered && app != null) {
                    app.setUserKey(appProvId);
                    appRegistry.saveApp(app);
                    sendToApp(app.getPackageName(), "com.ralnevan.android.sdk.SAVE_USER_KEY", "APP_SETTINGS_USER_KEY", appProvId);
                }
                try {
                    if (listener != null) {
                        listener.onUserKeyRegistered(appProvId, registered, registered ? responseMessage : responseCode + ": " + responseMessage);
                    }
                } catch (RemoteException ignored) {
                }
            }
        }, null);
    }

    private void packageChanged(String action, String packageName, boolean replacing) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.getString(API_KEY_META_DATA) != null) {
                    registerApp(info.metaData.getString(API_KEY_META_DATA), packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // gone again already
            }
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
            RegisteredApp app = appRegistry.findApp(packageName);
            if (app != null) {
                app.setInstalled(false);
                appRegistry.saveApp(app);
            }
            prefs.edit().putLong("UNINSTALLED_" + packageName, System.currentTimeMillis()).commit();
        }
        refreshStatus();
    }

    private void sendDeviceStatistics(boolean guaranteed) {
        final long now = System.currentTimeMillis();
        if (!status.isSendAppStatistics()
                || (!guaranteed && now - prefs.getLong("DEVICE_STATISTICS_SENT", 0) < DEVICE_STATISTICS_LIMIT_MILLIS)) {
            return;
        }

        PackageManager pm = getPackageManager();
        StatisticsPayload payload = new StatisticsPayload();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_META_DATA)) {
            AppInfo app = new AppInfo();
            app.setTitle(info.applicationInfo.loadLabel(pm).toString());
            app.setPackageName(info.packageName);
            app.setVersion(info.versionName);
            app.setInstalled(info.firstInstallTime);
            Bundle metaData = info.applicationInfo.metaData;
            app.setUsingRalnevanSdk(metaData != null && metaData.getString(API_KEY_META_DATA) != null);
            if (prefs.contains("APP_SDK_VERSION_" + info.packageName)) {
                app.setSdkVersion(prefs.getInt("APP_SDK_VERSION_" + info.packageName, 0));
            }
            payload.addApp(app);
        }
        final List<String> uninstalled = new ArrayList<String>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("UNINSTALLED_")) {
                AppInfo app = new AppInfo();
                app.setPackageName(key.substring("UNINSTALLED_".length()));
                app.setUninstalled(prefs.getLong(key, 0));
                payload.addApp(app);
                uninstalled.add(key);
            }
        }

        xmppManager.sendDeviceStatistics(payload, new XmppManager.SendDeviceStatisticsListener() {
            @Override
            public void onSuccess() {
                SharedPreferences.Editor editor = prefs.edit().putLong("DEVICE_STATISTICS_SENT", now);
                for (String key : uninstalled) {
                    editor.remove(key);
                }
                editor.commit();
            }
        });
    }

    private void sendLocationUpdate() {
        if (!status.isDoLocationUpdates()) {
            return;
        }
        LocationPayload payload = buildLocationPayload();
        String xml = payload.toXml();
        try {
            xmppManager.sendLocationUpdate(xml, DigestUtil.sha1Hex(xml), new ResponseCallback() {
                @Override
                public void onResponse(String sessionId) {
                    prefs.edit().putString("LOCATION_SESSION_ID", sessionId).commit();
                }
            });
        } catch (Exception e) {
            // SHA-1 is always there
        }
    }

    private LocationPayload buildLocationPayload() {
        LocationPayload payload = new LocationPayload();
        payload.setDeviceId(getPushDeviceId());
        payload.setXKey(prefs.getString("LOCATION_SESSION_ID", ""));
        payload.setClientTimestamp(System.currentTimeMillis());
        payload.setSubscribedCpIds(appRegistry.getSdkAppNames());

        ConnectionState connection = new ConnectionState();
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connection.setConnected(activeNetwork != null && activeNetwork.isConnected());
        payload.setClientStatus(connection.toXml());

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cell = tm.getCellLocation();
        String operator = tm.getNetworkOperator();
        CellTower tower = new CellTower();
        if (operator != null && operator.length() > 3) {
            tower.setMobileCountryCode(Integer.valueOf(operator.substring(0, 3)));
            tower.setMobileNetworkCode(Integer.valueOf(operator.substring(3)));
        }
        if (cell instanceof GsmCellLocation) {
            tower.setCellId(((GsmCellLocation) cell).getCid());
            tower.setLocAreaCode(((GsmCellLocation) cell).getLac());
        } else if (cell != null && CellLocationUtils.isSdkVersionSupported()) {
            tower.setCellId(CellLocationUtils.getCdmaBaseStationId(cell));
            tower.setLocAreaCode(CellLocationUtils.getCdmaNetworkId(cell));
            tower.setMobileNetworkCode(CellLocationUtils.getCdmaSystemId(cell));
        }
        if (cell != null) {
            tower.setActive(true);
            payload.getCellTowers().add(tower);
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connected = wifi.getConnectionInfo();
        boolean wifiActive = false;
        for (ScanResult result : wifi.getScanResults()) {
            boolean active = connected != null && result.BSSID != null && result.BSSID.equals(connected.getBSSID());
            wifiActive |= active;
            payload.getWifiAccessPoints().add(new WifiAccessPointInfo(result.BSSID, result.SSID, result.level, active));
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (network != null) {
            LocationFix fix = new LocationFix(network.getLatitude(), network.getLongitude(), network.getAccuracy(), network.getTime(), true);
            if (wifiActive) {
                payload.setWifiLookup(fix);
            } else {
                payload.setTowerLookup(fix);
            }
        }
        Location gps = status.isUseGpsProvider() ? (gpsFix != null ? gpsFix : lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)) : null;
        if (gps != null) {
            payload.setGpsLookup(new LocationFix(gps.getLatitude(), gps.getLongitude(), gps.getAccuracy(), gps.getTime(), false));
        }
        payload.setProvider(payload.getBestProvider());
        return payload;
    }

    private String getPushDeviceId() {
        if (!prefs.contains("DEVICE_ID")) {
            prefs.edit().putString("DEVICE_ID", UUID.randomUUID().toString()).commit();
        }
        return prefs.getString("DEVICE_ID", null);
    }

    private final IMainService.Stub binder = new IMainService.Stub() {
        @Override
        public void setUserKey(String cpId, String userKey, ISetUserKeyListener listener) {
            MainService.this.setUserKey(cpId, userKey, false, listener);
        }

        @Override
        public void setNotificationsDelivery(String cpId, boolean active) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setDeliverNotifications(active);
                settingsChanged(cpId);
            }
        }

        @Override
        public void setLocationTracking(String cpId, boolean enabled, int unused) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setDoLocationUpdates(enabled);
                settingsChanged(cpId);
            }
        }

        @Override
        public void setLocationTrackingFrequency(String cpId, int frequency) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setLocationUpdatesFrequency(frequency);
                settingsChanged(cpId);
            }
        }

        @Override
        public void setGpsUsage(String cpId, boolean enabled) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setUseGpsProvider(enabled);
                settingsChanged(cpId);
            }
        }

        @Override
        public void setGpsUsageFrequency(String cpId, int frequency) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setGpsProviderFrequency(frequency);
                settingsChanged(cpId);
            }
        }

        @Override
        public void setAppStatisticsSending(String cpId, boolean send) {
            SdkSettings settings = settingsOf(cpId);
            if (settings != null) {
                settings.setSendAppStatistics(send);
                settingsChanged(cpId);
            }
        }

        @Override
        public void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener) throws RemoteException {
            MainService.this.registerCpId(cpId, packageName);
            listener.onCpIdRegistered(cpId);
        }

        @Override
        public void changeCpId(String oldCpId, String newCpId, String newPackageName, IRegisterCpIdListener listener) throws RemoteException {
            MainService.this.registerCpId(newCpId, newPackageName);
            listener.onCpIdRegistered(newCpId);
        }

        private SdkSettings settingsOf(String cpId) {
            RegisteredApp app = findAppByCpId(cpId);
            return app == null ? null : app.getSettings();
        }

        private void settingsChanged(String cpId) {
            appRegistry.saveApp(findAppByCpId(cpId));
            refreshStatus();
        }
    };
}
