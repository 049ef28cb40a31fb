package com.ralnevan.android.sdk;

import android.content.SharedPreferences;

/**
 * Plain object used to store SDK settings.
 *
 */
class SdkSettings {

  /**
   * whether to deliver notifications
   */
  private boolean deliverNotifications = true;

  /**
   * whether to periodically update the user's location with the servers
   */
  private boolean doLocationUpdates = true;

  /**
   * the frequency to update location
   */
  private int locationUpdatesFrequency = 5;

  /**
   * whether or not to use the GPS provider when triggering updates
   */
  private boolean useGpsProvider = false;

  /**
   * frequency to use the GPS provider to update the user's location
   */
  private int gpsProviderFrequency = 20;

  /**
   * whether or not to send application statistics
   */
  private boolean sendAppStatistics = true;

  /**
   * the small icon to use in the notification
   */
  private int notificationIcon = android.R.drawable.ic_menu_myplaces;

  /**
   * the additional details icon to use in the notification
   */
  private int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

  public SdkSettings() {
  }

  public boolean isDeliverNotifications() {
    return deliverNotifications;
  }

  public void setDeliverNotifications(boolean deliverNotifications) {
    this.deliverNotifications = deliverNotifications;
  }

  boolean isDoLocationUpdates() {
    return doLocationUpdates;
  }

  void setDoLocationUpdates(boolean doLocationUpdates) {
    this.doLocationUpdates = doLocationUpdates;
  }

  public int getLocationUpdatesFrequency() {
    return locationUpdatesFrequency;
  }

  public void setLocationUpdatesFrequency(int locationUpdatesFrequency) {
    this.locationUpdatesFrequency = locationUpdatesFrequency;
  }

  boolean isUseGpsProvider() {
    return useGpsProvider;
  }

  void setUseGpsProvider(boolean useGpsProvider) {
    this.useGpsProvider = useGpsProvider;
  }

  public int getGpsProviderFrequency() {
    return gpsProviderFrequency;
  }

  public void setGpsProviderFrequency(int gpsProviderFrequency) {
    this.gpsProviderFrequency = gpsProviderFrequency;
  }

  public boolean isSendAppStatistics() {
    return sendAppStatistics;
  }

  public void setSendAppStatistics(boolean sendAppStatistics) {
    this.sendAppStatistics = sendAppStatistics;
  }

  public int getNotificationIcon() {
    return notificationIcon;
  }

  public void setNotificationIcon(int notificationIcon) {
    this.notificationIcon = notificationIcon;
  }

  public int getNotificationDetailsIcon() {
    return notificationDetailsIcon;
  }

  public void setNotificationDetailsIcon(int notificationDetailsIcon) {
    this.notificationDetailsIcon = notificationDetailsIcon;
  }

  /**
   * Loads an instance from persisted preferences. If a value is not persisted, it is ignored
   * (leaving at default value).
   * @param sharedPreferences the preferences to load the values from
   * @param suffix the suffix appended to the per-application keys
   * @return a valid SdkSettings instance with the persisted values
   */
  public static SdkSettings loadFromPreferences(SharedPreferences sharedPreferences, String suffix) {
    // These defaults must match the field initializers above; any key missing from the preferences
    // keeps the value set here.
    boolean deliverNotifications = true;
    boolean doLocationUpdates = true;
    int locationUpdatesFrequency = 5;
    boolean useGpsProvider = false;
    int gpsProviderFrequency = 20;
    boolean sendAppStatistics = true;
    int notificationIcon = android.R.drawable.ic_menu_myplaces;
    int notificationDetailsIcon = android.R.drawable.sym_def_app_icon;

    // load values from persisted preferences
    deliverNotifications = sharedPreferences.getBoolean("DELIVER_NOTIFICATIONS" + suffix, deliverNotifications);
    doLocationUpdates = sharedPreferences.getBoolean("DO_LOCATION_UPDATES" + suffix, doLocationUpdates);
    locationUpdatesFrequency = sharedPreferences.getInt("LOCATION_UPDATES_FREQUENCY" + suffix, locationUpdatesFrequency);
    useGpsProvider = sharedPreferences.getBoolean("USE_GPS_PROVIDER" + suffix, useGpsProvider);
    gpsProviderFrequency = sharedPreferences.getInt("GPS_PROVIDER_FREQUENCY" + suffix, gpsProviderFrequency);
    sendAppStatistics = sharedPreferences.getBoolean("SEND_APP_STATISTICS" + suffix, sendAppStatistics);
    // The two icon keys take no suffix, so every suffix shares one pair of icons. With suffix "_a"
    // this reads "DELIVER_NOTIFICATIONS_a" but plain "NOTIFICATION_ICON".
    notificationIcon = sharedPreferences.getInt("NOTIFICATION_ICON", notificationIcon);
    notificationDetailsIcon = sharedPreferences.getInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);
    SdkSettings target = new SdkSettings();
    target.setDeliverNotifications(deliverNotifications);
    target.setDoLocationUpdates(doLocationUpdates);
    target.setLocationUpdatesFrequency(locationUpdatesFrequency);
    target.setUseGpsProvider(useGpsProvider);
    target.setGpsProviderFrequency(gpsProviderFrequency);
    target.setSendAppStatistics(sendAppStatistics);
    target.setNotificationIcon(notificationIcon);
    target.setNotificationDetailsIcon(notificationDetailsIcon);
    return target;
  }

  /**
   * Saves the instance to persisted preferences.
   * @param editor the editor
   * @param suffix the suffix appended to the per-application keys
   */
  public void saveToPreferences(SharedPreferences.Editor editor, String suffix) {
    // Key names and suffix use must match loadFromPreferences exactly, or saved values will not be
    // found on the next load.
    editor.putBoolean("DELIVER_NOTIFICATIONS" + suffix, deliverNotifications);
    editor.putBoolean("DO_LOCATION_UPDATES" + suffix, doLocationUpdates);
    editor.putInt("LOCATION_UPDATES_FREQUENCY" + suffix, locationUpdatesFrequency);
    editor.putBoolean("USE_GPS_PROVIDER" + suffix, useGpsProvider);
    editor.putInt("GPS_PROVIDER_FREQUENCY" + suffix, gpsProviderFrequency);
    editor.putBoolean("SEND_APP_STATISTICS" + suffix, sendAppStatistics);
    editor.putInt("NOTIFICATION_ICON", notificationIcon);
    editor.putInt("NOTIFICATION_DETAILS_ICON", notificationDetailsIcon);
    // commit() writes synchronously before returning, so a load right after this call sees the new
    // values.
    editor.commit();
  }

  /**
   * Same as isDeliverNotifications(); whether notifications are delivered depends on that flag
   * alone.
   */
  public boolean shouldDeliverNotifications() {
    return isDeliverNotifications();
  }

  /**
   * Location is needed while either notifications or periodic updates are on. This is false only
   * when both are off.
   */
  public boolean shouldUseLocation() {
    return isDeliverNotifications() || isDoLocationUpdates();
  }

}
