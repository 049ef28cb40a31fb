/*
 * The example host: plays the host app's part (its api key in the manifest meta-data) and the
 * part of Android that Robolectric leaves out (creating and binding MainService, handing it the
 * started-service intents, delivering the broadcasts that carry data, firing due alarms, running
 * the main looper in real time) and
 * prints what a phone user would see: each notification posted and each screen started.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ralnevan.android.sdk.MainReceiver;
import com.ralnevan.android.sdk.MainService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class DeviceHost {

    /** The host app's own api key, as its manifest meta-data gives it. */
    public static final String API_KEY = "6f1c2a4e-8b7d-4c6e-9a1f-2b3c4d5e6f70";

    public final Application app;
    public final ServiceController<MainService> service;
    public final List<Notification> notifications = new ArrayList<Notification>();
    public final List<Intent> startedActivities = new ArrayList<Intent>();
    private long lastPump = System.nanoTime();

    /**
     * Hands the broadcasts to the SDK's receiver, with a ContextWrapper as Android gives receivers;
     * a class of its own, so explicit broadcasts reach that receiver once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new MainReceiver().onReceive(app, intent);
        }
    };

    public DeviceHost(String apiKey) {
        app = RuntimeEnvironment.getApplication();
        setApiKey(app, apiKey);
        // Robolectric registers the manifest's receivers without their data filters: these are they
        IntentFilter notif = new IntentFilter();
        notif.addAction("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
        notif.addAction("com.ralnevan.android.sdk.NOTIFICATION_CLICKED");
        notif.addAction("com.ralnevan.android.sdk.NOTIFICATION_CLEARED");
        notif.addDataScheme("notif");
        app.registerReceiver(receiver, notif);
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addDataScheme("package");
        app.registerReceiver(receiver, packages);
        service = Robolectric.buildService(MainService.class, new Intent(app, MainService.class)).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                service.get().onBind(null));
    }

    /** Puts the api key in the host app's manifest meta-data; null leaves it out. */
    public static void setApiKey(Application app, String apiKey) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        if (apiKey != null) {
            info.applicationInfo.metaData.putString("RALNEVAN_SDK_API_KEY", apiKey);
        }
    }

    /**
     * One turn of the device: the service gets its started intents, the main looper runs up to
     * now, and what the user sees is printed.
     */
    public void pump() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.get().onStartCommand(intent, 0, 0);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastPump));
        lastPump = now;

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification notification : posted) {
            if (!notifications.contains(notification)) {
                notifications.add(notification);
                System.out.println("[phone] notification " + notifications.size() + ": " + notification.tickerText + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            startedActivities.add(intent);
            System.out.println("[phone] screen: " + intent);
        }
    }

    /** Runs the device until the condition holds; false when it still does not after the time given. */
    public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
