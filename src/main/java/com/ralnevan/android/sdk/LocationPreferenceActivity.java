/*
 * Shows a preference screen with one checkbox that turns notification delivery on or off. onCreate
 * creates the PersistentLocationManager before building the screen, because the checkbox takes its
 * starting state from that manager. A listener passes each checkbox change back to the same
 * manager.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * This class is a custom <code>PreferenceActivity</code> that displays service preferences that control the behaviour of the
 * SDK/service.
 * 
 * 
 */
class LocationPreferenceActivity extends PreferenceActivity {

  /**
   * The service object.
   */
  protected PersistentLocationManager locationManager;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    // Must come before buildPreferenceScreen, which dereferences locationManager both here and
    // inside the change listener.
    locationManager = new PersistentLocationManager(LocationPreferenceActivity.this);

    setPreferenceScreen(buildPreferenceScreen(LocationPreferenceActivity.this));
  }

  /**
   * Builds the dynamic preferences menu.
   */
  protected PreferenceScreen buildPreferenceScreen(Context context) {
    PreferenceManager manager = getPreferenceManager();
    manager.setSharedPreferencesName("AppPreferences");
    PreferenceScreen root = manager.createPreferenceScreen(context);

    // Finds the string resource by name through reflection, using the English default when the app
    // defines none.
    String enableNotificationsTitle = ResourceStrings.getStringResource(context, "enableNotificationsTitle",
        "Enable notifications");
    String enableNotificationsSummary = ResourceStrings.getStringResource(context, "enableNotificationsSummary",
        "Enables or disables notifications");

    // root element: enable/disable notifications checkbox
    final CheckBoxPreference enabledPreference = new CheckBoxPreference(context);
    enabledPreference.setKey("DELIVER_NOTIFICATIONS");
    enabledPreference.setTitle(enableNotificationsTitle);
    enabledPreference.setSummary(enableNotificationsSummary);
    enabledPreference.setChecked(locationManager.isDeliveringNotifications());
    root.addPreference(enabledPreference);

    enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A CheckBoxPreference delivers its new state as a Boolean.
        Boolean enabled = (Boolean) newValue;
        locationManager.setNotificationsDelivery(enabled);
        // Returning true lets the checkbox accept and show the new state.
        return true;
      }
    });

    return root;
  }

}
