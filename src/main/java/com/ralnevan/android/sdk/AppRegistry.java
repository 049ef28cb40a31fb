package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of apps using the SDK on this device.<br>
 */
class AppRegistry {

    /**
     * Static, so the flag is shared by every instance in the process. The constructor reads the
     * stored value and falls back to the current static value when none is stored.
     */
    private static boolean hasAppsSettings = false;
    
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * An app's position in this list is the key it is saved under, and the list size is stored as
     * SDK_APPS_COUNT. loadApps reads keys 0 to count-1 back.
     */
    private List<RegisteredApp> apps = new ArrayList<RegisteredApp>(); // Arraylist for persistence with SDK_APPS_COUNT
    private MainService.TaskExecutor runner;
    
    /**
     * Loads the registered apps from the shared preferences of the given context
     * @param ctx current context
     * @param runner executor used to save apps in the background
     */
    public AppRegistry(Context ctx, MainService.TaskExecutor runner) {
        // This preferences file and its editor hold the app count, each app's entries and the
        // HAS_APPS_SETTINGS flag.
        prefs = ctx.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        apps = loadApps(prefs);
        hasAppsSettings = prefs.getBoolean("HAS_APPS_SETTINGS", hasAppsSettings);

        this.runner = runner;
    }

    /**
     * Refresh status of SDK<br>
     * Aggregates the settings of all installed SDK apps for location updates, frequencies and notifications.
     * <pre>
     * Operation is run synchronously in calling thread
     * </pre>
     * @param syncAppsRunnable run once when no app settings are known yet
     * @return aggregated settings
     */
    public SdkSettings refreshStatus(Runnable syncAppsRunnable) {

        SdkSettings mainSettings = new SdkSettings(); // aggregated settings object

        // we need to aggregate all settings from all possible applications

        boolean allowNotifications = false;
        boolean doLocationUpdate = false;
        boolean doStatUpdate = false;
        // Both frequencies start at MAX_VALUE so Math.min keeps the smallest requested value. A
        // value still at MAX_VALUE means no app asked for it, and it is replaced by 5 below.
        int locationUpdatesFrequency = Integer.MAX_VALUE;
        boolean useGpsProvider = false;
        int gpsProviderFrequency = Integer.MAX_VALUE;

        
        // The default of 5 is applied only when at least one app is registered. With no settings
        // yet or an empty list, every flag is false and both frequencies come back as
        // Integer.MAX_VALUE.
        if (hasAppsSettings) {
            if (apps != null && apps.size() > 0) {
                for (RegisteredApp app : apps) {
                    SdkSettings appSettings = app.getSettings();
                    
                    // Apps that are not installed contribute nothing. If any one installed app
                    // enables a feature, it is enabled in the result.
                    allowNotifications |= app.isInstalled() && appSettings.isDeliverNotifications();
                    doLocationUpdate |= app.isInstalled() && appSettings.isDoLocationUpdates();
                    
                    // Frequencies come only from installed apps that do location updates. The GPS
                    // frequency also requires the GPS provider. Example: such apps asking for 10
                    // and 3 give 3.
                    if (app.isInstalled() && app.getSettings().isDoLocationUpdates()) {
                        locationUpdatesFrequency = Math.min(locationUpdatesFrequency, app.getSettings().getLocationUpdatesFrequency());
                        useGpsProvider |= app.getSettings().isUseGpsProvider();

                        if (app.getSettings().isUseGpsProvider()) {
                            gpsProviderFrequency = Math.min(gpsProviderFrequency, app.getSettings().getGpsProviderFrequency());
                        }
                    }
                    
                    doStatUpdate |= app.isInstalled() && appSettings.isSendAppStatistics();
                }
                
                // set default settings
                if (locationUpdatesFrequency == Integer.MAX_VALUE) {
                    locationUpdatesFrequency = 5;
                }
                if (gpsProviderFrequency == Integer.MAX_VALUE) {
                    gpsProviderFrequency = 5;
                }
            }
        } else {
            // no app settings yet: run the sync task once and remember it
            if (syncAppsRunnable != null) {
                // The sync runs synchronously on this thread. The flag is set and committed only
                // after run returns, so an exception leaves the flag unset and the sync runs again
                // on the next call.
                syncAppsRunnable.run();
                hasAppsSettings = true;
                editor.putBoolean("HAS_APPS_SETTINGS", true);
                editor.commit();
            }
        }


        mainSettings.setDeliverNotifications(allowNotifications);
        mainSettings.setDoLocationUpdates(doLocationUpdate);
        mainSettings.setLocationUpdatesFrequency(locationUpdatesFrequency);
        mainSettings.setUseGpsProvider(useGpsProvider);
        mainSettings.setGpsProviderFrequency(gpsProviderFrequency);
        mainSettings.setSendAppStatistics(doStatUpdate);
        
        return mainSettings;
    }
    
    /**
     * @return apps All apps with SDK
     */
    public List<RegisteredApp> getApps() {
        // Returns the field itself, so changes made through it affect aggregation and the indexes
        // saveApp writes.
        return apps;
    }

    /**
     * Load list of apps with sdk stored in the preferences
     * @param prefs
     * @return
     */
    private List<RegisteredApp> loadApps(SharedPreferences prefs) {
        // A missing count reads as 0 and gives an empty list. Entries that fail to load are
        // skipped, so later apps end up at lower positions than the keys they were stored under.
        int appCount = prefs.getInt("SDK_APPS_COUNT", 0);
        List<RegisteredApp> apps = new ArrayList<RegisteredApp>();

        for (int i = 0; i < appCount; i++) {
            RegisteredApp app = RegisteredApp.loadFromPreferences(prefs, Integer.toString(i));
            if (app != null) {
                apps.add(app);
            }
        }

        return apps;
    }

    /**
     * Find app by it package name
     * @param packageName
     * @return
     */
    RegisteredApp findApp(String packageName) {
        return findAppBy(packageName, 0);
    }

    /**
     * Find app by package name (mode 0) or version (mode 1)
     * @param token
     * @param mode
     * @return
     */
    RegisteredApp findAppBy(String token, int mode) {
        // A null or empty token returns null without scanning. Any other mode compares against the
        // empty string, so it never matches.
        if (token != null && token.length() > 0) {
            for (RegisteredApp app : apps) {
                String value = "";
                switch (mode) {
                case 0:
                    value = app.getPackageName();
                    break;
                case 1:
                    value = app.getVersion();
                    break;
                default:
                    break;
                }
                if (value.equals(token)) {
                    return app;
                }
            }
        }

        return null;
    }

    /**
     * @return package names of apps that have location updates enabled
     */
    public List<String> getSdkAppNames() {
        List<String> result = new ArrayList<String>();

        for (RegisteredApp app : apps) {
            // Apps are included whether or not they are installed.
            if (app.getSettings().isDoLocationUpdates()) {
                result.add(app.getPackageName());
            }
        }

        return result;
    }

    /**
     * Add current registered app in list of apps
     * with sdk found in device
     * @param appsInfo
     * @return
     */
    public boolean addApp(RegisteredApp appsInfo) {

        boolean isAdded = false;

        // contains uses RegisteredApp.equals. A duplicate is neither added nor saved, and false is
        // returned.
        if (!apps.contains(appsInfo)) {
            isAdded = apps.add(appsInfo);
            saveApp(appsInfo);
        }

        return isAdded;
    }

    /**
     * write the app and the app count to the preferences in the background
     * @param app
     */
    public void saveApp(final RegisteredApp app) {
        // The write runs later on the runner. The index and the count are read when the task runs,
        // not when it is submitted.
        runner.submitTask(new Runnable() {
            @Override
            public void run() {
                app.saveToPreferences(editor, Integer.toString(apps.indexOf(app)));
                editor.putInt("SDK_APPS_COUNT", apps.size());
                editor.commit();
            }
        });

    }

}
