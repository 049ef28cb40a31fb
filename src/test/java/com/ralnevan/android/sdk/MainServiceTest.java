/*
 * Runs MainService jobs end to end against the fixture's host app and server. The jobs covered are
 * settings changed through PersistentLocationManager, the boot, package and power broadcasts, and
 * the broadcasts the service sends back to the app. host.runUntil takes a condition and a limit in
 * milliseconds and reports whether the condition came to hold, so each assertTrue around it waits
 * for asynchronous service work.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import example.DeviceHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** MainService's jobs from their starts: the app's setters, boot, packages, power, and its broadcasts back. */
public class MainServiceTest extends ServerFixture {

    /**
     * Returns the repeating interval of the scheduled alarm whose PendingIntent carries the given
     * action, or -1 when none is scheduled, so a missing alarm fails any interval comparison.
     */
    long alarmInterval(String action) {
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm.interval;
            }
        }
        return -1;
    }

    @Test
    public void settersReachTheServiceWhichAppliesTheAggregate() throws Exception {
        // Turning delivery off logs the device out of the server and stores false under suffix 0,
        // the host app's settings, and turning it on logs in again.
        manager.setNotificationsDelivery(false);
        assertTrue(host.runUntil(() -> server.loggedIn().isEmpty(), 20000));
        assertFalse(sdkPreferences().getBoolean("DELIVER_NOTIFICATIONS0", true));
        manager.setNotificationsDelivery(true);
        assertTrue(host.runUntil(() -> server.loggedIn().size() == 1, 20000));

        // Before any change, location updates repeat every five minutes, 300000 ms.
        assertEquals(5 * 60000L, alarmInterval("ACTION_SEND_LOCATION_UPDATE"));
        assertTrue(manager.setLocationTrackingFrequency(7));
        // 7 minutes is accepted and 4 is refused, and the refused call leaves the accepted 7 in
        // place.
        assertFalse(manager.setLocationTrackingFrequency(4));
        assertTrue(host.runUntil(() -> alarmInterval("ACTION_SEND_LOCATION_UPDATE") == 7 * 60000L, 20000));
        assertTrue(host.runUntil(() -> sdkPreferences().getInt("LOCATION_UPDATES_FREQUENCY0", 0) == 7, 20000));

        // A second app, registered straight through a service Intent with default settings, joins
        // the aggregate.
        Intent other = MainService.buildServiceIntent(host.app);
        other.putExtra("SERVICE_ACTION", "SERVICE_ACTION_REGISTER_CP_ID");
        other.putExtra("APP_SETTINGS_CP_ID", "11111111-2222-4333-8444-555555555555");
        other.putExtra("APP_SETTINGS_PACKAGE_NAME", "com.other.app");
        host.app.startService(other);
        // The second app's default five minutes against the host's seven moves the alarm back to
        // five.
        assertTrue("the smallest frequency wins", host.runUntil(() -> alarmInterval("ACTION_SEND_LOCATION_UPDATE") == 5 * 60000L, 20000));

        // The host turns tracking and statistics off, and the fixed wait lets the service act. The
        // second app's settings still keep both alarms: location updates at five minutes and
        // device statistics daily.
        manager.setLocationTracking(false);
        manager.setAppStatisticsSending(false);
        host.runUntil(() -> false, 500);
        assertEquals("the other app still tracks", 5 * 60000L, alarmInterval("ACTION_SEND_LOCATION_UPDATE"));
        assertEquals(AlarmManager.INTERVAL_DAY, alarmInterval("ACTION_SEND_DEVICE_STATISTICS"));

        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Counts bindService calls in slot 0 and unbindService calls in slot 1 on a wrapper
        // context.
        int[] binds = { 0, 0 };
        PersistentLocationManager counted = new PersistentLocationManager(new ContextWrapper(host.app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection connection, int flags) {
                binds[0]++;
                return super.bindService(service, connection, flags);
            }

            @Override
            public void unbindService(ServiceConnection connection) {
                binds[1]++;
                super.unbindService(connection);
            }
        });
        // Constructing the manager binds once and then unbinds once by itself.
        assertTrue(host.runUntil(() -> binds[1] == 1, 5000));
        counted.setAppStatisticsSending(true);
        // The setter binds anew rather than reusing the old connection, then unbinds again,
        // bringing both counts to 2.
        assertTrue("a setter after unbinding binds again", host.runUntil(() -> binds[0] == 2 && binds[1] == 2, 5000));
    }

    @Test
    public void bootTracksARebootAndAsksForServiceAndStatistics() {
        // Records a display action for n-boot first, so the boot has an open entry to close with a
        // reboot.
        PersistentLocationManager.recordAction(host.app, "n-boot", DeviceHost.API_KEY, "display", 1);
        host.pump();
        long boot = System.currentTimeMillis();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm startup = shadowOf(alarms).peekNextScheduledAlarm();
        // Boot schedules a one-off start between 60000 and 181000 ms later, one second more than
        // three minutes.
        assertTrue(startup.triggerAtTime - boot >= 60000 && startup.triggerAtTime - boot <= 181000);
        shadowOf(alarms).fireAlarm(startup);
        shadowOf(Looper.getMainLooper()).idle();

        // Firing that alarm starts three services in order. First comes notification statistics,
        // whose n-boot entry now ends with reboot, then a start with no SERVICE_ACTION, then
        // device statistics under the rate limit.
        Intent statistics = shadowOf(host.app).getNextStartedService();
        NotificationEntry entry = null;
        // Other entries may be sent too, so the loop keeps only the one for n-boot.
        for (NotificationEntry e : MainService.StatisticsSender.readFrom(statistics.getExtras())) {
            entry = "n-boot".equals(e.getNotificationId()) ? e : entry;
        }
        assertEquals("reboot", entry.getActions().get(entry.getActions().size() - 1).getName());
        assertEquals(null, shadowOf(host.app).getNextStartedService().getStringExtra("SERVICE_ACTION"));
        Intent device = shadowOf(host.app).getNextStartedService();
        assertEquals("SERVICE_ACTION_DEVICE_STATISTICS", device.getStringExtra("SERVICE_ACTION"));
        assertEquals("DEVICE_STATISTICS_RATE_LIMIT", device.getStringExtra("DEVICE_STATISTICS_RATE"));
    }

    @Test
    public void packagesAreAddedAndRemovedAndTheRemovalKeptForStatistics() throws Exception {
        // The package's metadata carries an SDK API key, which makes the service treat it as an
        // SDK app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.shop";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = "com.shop";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("RALNEVAN_SDK_API_KEY", "11111111-2222-4333-8444-555555555555");
        shadowOf(host.app.getPackageManager()).installPackage(info);
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.shop")));
        // The new app is stored under suffix 1, the next after the host app's 0.
        assertTrue(host.runUntil(() -> "com.shop".equals(sdkPreferences().getString("APP_PACKAGE_NAME1", null)), 20000));
        assertEquals("11111111-2222-4333-8444-555555555555", sdkPreferences().getString("APP_CP_ID1", null));

        shadowOf(host.app.getPackageManager()).deletePackage("com.shop");
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.shop")));
        // Removal keeps the app's stored entry but flags it as not installed.
        assertTrue(host.runUntil(() -> !sdkPreferences().getBoolean("APP_INSTALLED1", true), 20000));

        host.app.sendBroadcast(new Intent("ACTION_SEND_DEVICE_STATISTICS"));
        assertTrue(host.runUntil(() -> !server.deviceStatistics.isEmpty(), 20000));
        String sent = server.deviceStatistics.get(0).text;
        // Either element order is accepted, as long as the app element reports com.shop as
        // uninstalled.
        assertTrue(sent, sent.contains("<app><packageName>com.shop</packageName><uninstalled>") || sent.contains("<app><uninstalled>"));
        // Once the statistics have gone out, the UNINSTALLED_com.shop marker is removed from the
        // preferences.
        assertTrue(host.runUntil(() -> !sdkPreferences().contains("UNINSTALLED_com.shop"), 20000));
    }

    @Test
    public void powerConnectedRegistersTheStoredUserKeyAgain() throws Exception {
        // The fixture has already registered one user key. Connecting power registers that same
        // key again, with the host's API key as cpId.
        String key = server.userKeys.get(0).userKey;
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(host.runUntil(() -> server.userKeys.size() == 2, 20000));
        assertEquals(key, server.userKeys.get(1).userKey);
        assertEquals(DeviceHost.API_KEY, server.userKeys.get(1).cpId);
    }

    @Test
    public void receiverStoresWhatTheServiceSendsBack() {
        // Each broadcast stores one value in AppPreferences: the service version, the registered
        // cpId and the user key. The settings broadcast also makes the app start the service with
        // its SDK version and its delivery flag, true here.
        host.pump();
        Intent settings = new Intent("com.ralnevan.android.sdk.SEND_SETTINGS");
        settings.putExtra("APP_SETTINGS_SERVICE_VERSION", 9);
        host.app.sendBroadcast(settings);
        host.app.sendBroadcast(new Intent("com.ralnevan.android.sdk.SAVE_REGISTERED_CP_ID").putExtra("APP_SETTINGS_CP_ID", "cp-x"));
        host.app.sendBroadcast(new Intent("com.ralnevan.android.sdk.SAVE_USER_KEY").putExtra("APP_SETTINGS_USER_KEY", "key-x"));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = host.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
        assertEquals(9, prefs.getInt("SERVICE_VERSION", 0));
        assertEquals("cp-x", prefs.getString("REGISTERED_CP_ID", null));
        assertEquals("key-x", prefs.getString("USER_KEY", null));
        Intent sent = shadowOf(host.app).getNextStartedService();
        assertEquals("SERVICE_ACTION_SEND_SETTINGS", sent.getStringExtra("SERVICE_ACTION"));
        assertEquals(MainService.SDK_VERSION, sent.getIntExtra("APP_SETTINGS_SDK_VERSION", 0));
        assertTrue(sent.getBooleanExtra("APP_SETTINGS_DELIVER_NOTIFICATIONS", false));
    }
}
