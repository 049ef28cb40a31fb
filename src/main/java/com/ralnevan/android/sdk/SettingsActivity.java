/*
 * Extends the base preference screen with two categories, location updates and GPS. Their controls
 * start from the manager's current values and write changes back through the manager. Checkbox
 * changes are passed on directly and always accepted. The two minute fields appear only when the
 * SHOW_FREQUENCY_SETTINGS extra is true or absent. Their text is parsed, raised to the minimum
 * when too low, and forwarded.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public final class SettingsActivity extends LocationPreferenceActivity {	
	@Override
	@SuppressWarnings("deprecation")
	protected PreferenceScreen buildPreferenceScreen(Context context) {
		// Defaults to true, so the frequency fields show unless a caller such as
		// showSettingsActivity passes false.
		final boolean showFrequencySettings = getIntent().getBooleanExtra("SHOW_FREQUENCY_SETTINGS", true);
		
		// The categories are appended after whatever the base screen already holds.
		final PreferenceScreen preferenceScreen = super.buildPreferenceScreen(context);
		
		
        // Each label is looked up in ResourceStrings by name, with the given English text as
        // fallback.
        final String locationTrackingCategoryTitle = ResourceStrings.getStringResource(context,
        		"locationTrackingCategoryTitle", "Location Updates");

        final PreferenceCategory locationTrackingCategory = new PreferenceCategory(context);
        locationTrackingCategory.setTitle(locationTrackingCategoryTitle);
        preferenceScreen.addPreference(locationTrackingCategory);
        
        
        // IS TRACKING ENABLED CHECK BOX
        final String locationTrackingTitle = ResourceStrings.getStringResource(context,
        		"locationTrackingTitle", "Enable location updates");
        final String locationTrackingSummary = ResourceStrings.getStringResource(context,
        		"locationTrackingSummary", "Sends location updates to the server for more relevant notifications");
        
        final CheckBoxPreference trackLocationCheckBoxPreference = new CheckBoxPreference(context);
        trackLocationCheckBoxPreference.setKey("DO_LOCATION_UPDATES");
        trackLocationCheckBoxPreference.setTitle(locationTrackingTitle);
        trackLocationCheckBoxPreference.setSummary(locationTrackingSummary);
        // The checked state is seeded from the manager's current setting.
        trackLocationCheckBoxPreference.setChecked(locationManager.isTrackingLocation());
        locationTrackingCategory.addPreference(trackLocationCheckBoxPreference);
       
        // Returning true lets the checkbox keep its new state after the manager has saved the
        // value and queued it for the service.
        trackLocationCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		Boolean value = (Boolean)newValue;
        		locationManager.setLocationTracking(value.booleanValue());
        		return true;
        	}
        });
        
        // FREQUENCY SETTINGS
        if (showFrequencySettings) {
        	final String locationTrackingFrequencyTitle = ResourceStrings.getStringResource(context,
                	"locationTrackingFrequencyTitle", "Updates frequency");
        	final String locationTrackingFrequencySummary = ResourceStrings.getStringResource(context,
                	"locationTrackingFrequencySummary", "Specify the number of minutes.");
        	
        	final EditTextPreference locationTrackingFrequencyPreferences = new EditTextPreference(context);
        	locationTrackingFrequencyPreferences.setDialogTitle(locationTrackingFrequencyTitle);
        	locationTrackingFrequencyPreferences.setDialogMessage(locationTrackingFrequencySummary);
        	locationTrackingFrequencyPreferences.setKey("LOCATION_UPDATES_FREQUENCY_PREFS");
        	locationTrackingFrequencyPreferences.setTitle(locationTrackingFrequencyTitle);
        	locationTrackingFrequencyPreferences.setSummary(locationTrackingFrequencySummary);
        	locationTrackingCategory.addPreference(locationTrackingFrequencyPreferences);
        	// Shows the manager's current minutes as the starting text.
        	locationTrackingFrequencyPreferences.setText(Integer.toString(locationManager.getLocationTrackingFrequency()));
        	
        	locationTrackingFrequencyPreferences.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			// Non-numeric text leaves number null, which rejects the change and sends
        			// nothing to the manager.
        			String text = (String)newValue;
        			Integer number = null;
        			try {
        				number = Integer.valueOf(text);
        			}
        			catch (NumberFormatException nfe) { }
        			
        			boolean accepted = false;
        			if (number != null) {
        				accepted = true;
        				// A value below the minimum is replaced by the minimum and still
        				// forwarded. Returning false discards the typed text, so entering 2 stores
        				// 5 and the field shows 5.
        				if (number.intValue() < PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
        					accepted = false;
        					number = PersistentLocationManager.MIN_UPDATES_FREQUENCY;
        					locationTrackingFrequencyPreferences.setText(Integer.toString(number.intValue()));
        				}
        				
        				locationManager.setLocationTrackingFrequency(number.intValue());
        				
        			}
        			
        			return accepted;
        		}
        	});
        }
        
        
        // GPS USAGE
        final String gpsUsageCategoryTitle = ResourceStrings.getStringResource(context,
        		"gpsUsageCategoryTitle", "GPS");

        final PreferenceCategory gpsUsageCategory = new PreferenceCategory(context);
        gpsUsageCategory.setTitle(gpsUsageCategoryTitle);
        preferenceScreen.addPreference(gpsUsageCategory);
        
        // GPS USAGE CHECK BOX
        final String gpsUsageTitle = ResourceStrings.getStringResource(context,
        		"gpsUsageTitle", "Use GPS when available");
        final String gpsUsageSummary = ResourceStrings.getStringResource(context,
        		"gpsUsageSummary", "Uses GPS  when more accurate location updates are necessary");
        
        final CheckBoxPreference useGpsCheckBoxPreference = new CheckBoxPreference(context);
        useGpsCheckBoxPreference.setKey("USE_GPS_PROVIDER");
        useGpsCheckBoxPreference.setTitle(gpsUsageTitle);
        useGpsCheckBoxPreference.setSummary(gpsUsageSummary);
        useGpsCheckBoxPreference.setChecked(locationManager.isUsingGps());
        gpsUsageCategory.addPreference(useGpsCheckBoxPreference);
       
        // Same pattern as the location checkbox: the manager saves and forwards the value, and the
        // change is then accepted.
        useGpsCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		Boolean value = (Boolean)newValue;
        		locationManager.setGpsUsage(value.booleanValue());
        		return true;
        	}
        });
        
        
        // GPS FREQUENCY SETTINGS
        if (showFrequencySettings) {
        	final String gpsUsageFrequencyTitle = ResourceStrings.getStringResource(context,
                	"gpsUsageFrequencyTitle", "Usage frequency");
        	final String gpsUsageFrequencySummary = ResourceStrings.getStringResource(context,
                	"gpsUsageFrequencySummary", "Specify the number of minutes.");
        	
        	final EditTextPreference gpsUsageFrequencyPreference = new EditTextPreference(context);
        	gpsUsageFrequencyPreference.setDialogTitle(gpsUsageFrequencyTitle);
        	gpsUsageFrequencyPreference.setDialogMessage(gpsUsageFrequencySummary);
        	gpsUsageFrequencyPreference.setKey("GPS_PROVIDER_FREQUENCY_PREFS");
        	gpsUsageFrequencyPreference.setTitle(gpsUsageFrequencyTitle);
        	gpsUsageFrequencyPreference.setSummary(gpsUsageFrequencySummary);
        	gpsUsageCategory.addPreference(gpsUsageFrequencyPreference);
        	gpsUsageFrequencyPreference.setText(Integer.toString(locationManager.getGpsUsageFrequency()));
        	
        	gpsUsageFrequencyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        		public boolean onPreferenceChange(Preference preference, Object newValue) {
        			String text = (String)newValue;
        			Integer number = null;
        			try {
        				number = Integer.valueOf(text);
        			}
        			catch (NumberFormatException nfe) { }
        			
        			boolean accepted = false;
        			if (number != null) {
        				accepted = true;
        				// The floor here is MIN_UPDATES_FREQUENCY, which equals MIN_GPS_FREQUENCY
        				// at 5, so a raised value always passes setGpsUsageFrequency's check. For
        				// example, 3 becomes 5.
        				if (number.intValue() < PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
        					accepted = false;
        					number = PersistentLocationManager.MIN_UPDATES_FREQUENCY;
        					gpsUsageFrequencyPreference.setText(Integer.toString(number.intValue()));
        				}
        				
        				locationManager.setGpsUsageFrequency(number.intValue());
        				
        			}
        			
        			return accepted;
        		}
        	});
        }

        return preferenceScreen;
	}
}
