/*
 * Holds one SDK-using app's package name, version, cpId, user key, installed flag and SdkSettings.
 * It stores or restores them in SharedPreferences under key names ending in a caller-chosen
 * suffix, so several apps share one preferences file. loadFromPreferences and saveToPreferences
 * use the same key names, and equality goes by package name only.
 */
package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * An app on this device that uses the SDK, with its cpId, user key and settings, stored in
 * preferences under a key suffix.
 */
class RegisteredApp {

    private String packageName;
    private String version;
    private String cpId;
    private String userKey;
    /**
     * A newly built app counts as installed until setInstalled(false) is called.
     */
    private boolean installed = true;
    private SdkSettings settings = new SdkSettings();

    public RegisteredApp(String packageName, String version, String cpId) {
        this.packageName = packageName;
        this.version = version;
        this.cpId = cpId;
    }

    /**
     * @return the app stored under the key, or null when none is
     */
    public static RegisteredApp loadFromPreferences(SharedPreferences prefs, String key) {
        // The package name key marks a stored app; without it, every other key under this suffix
        // is ignored and null comes back.
        if (!prefs.contains("APP_PACKAGE_NAME" + key)) {
            return null;
        }
        RegisteredApp app = new RegisteredApp(prefs.getString("APP_PACKAGE_NAME" + key, null),
                prefs.getString("APP_VERSION" + key, null), prefs.getString("APP_CP_ID" + key, null));
        app.userKey = prefs.getString("APP_USER_KEY" + key, null);
        // A missing installed key reads as installed.
        app.installed = prefs.getBoolean("APP_INSTALLED" + key, true);
        app.settings = SdkSettings.loadFromPreferences(prefs, key);
        return app;
    }

    public void saveToPreferences(SharedPreferences.Editor editor, String key) {
        editor.putString("APP_PACKAGE_NAME" + key, packageName);
        editor.putString("APP_VERSION" + key, version);
        editor.putString("APP_CP_ID" + key, cpId);
        // Passing a null value to putString removes that key, so an app without a user key loads
        // back with null.
        editor.putString("APP_USER_KEY" + key, userKey);
        editor.putBoolean("APP_INSTALLED" + key, installed);
        // The settings share the suffix, so suffix 1 gives keys such as APP_PACKAGE_NAME1 next to
        // the settings' own keys.
        settings.saveToPreferences(editor, key);
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersion() {
        return version;
    }

    public String getCpId() {
        return cpId;
    }

    public void setCpId(String cpId) {
        this.cpId = cpId;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public SdkSettings getSettings() {
        return settings;
    }

    /**
     * One entry a package.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RegisteredApp && Comparer.equalsNullSafe(packageName, ((RegisteredApp) obj).packageName);
    }

    @Override
    public int hashCode() {
        // Hashes only the package name, matching equals, so a set or map holds one entry per
        // package.
        return packageName == null ? 0 : packageName.hashCode();
    }
}
