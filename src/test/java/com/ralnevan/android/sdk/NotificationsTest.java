/*
 * Robolectric tests that drive the SDK's notification receivers with broadcasts and check the
 * results: what the shadow NotificationManager holds, which PendingIntents the posted notification
 * carries, which activity or toast a tap produces, and which statistics reach the service. A new
 * DeviceHost is built before every test. The helpers chain together: notification builds a
 * SHOW_NOTIFICATION intent, show broadcasts it and reads the notification back by id, tap fires
 * the notification's content intent, and tracked reads the statistics the service was sent. A
 * notification must be posted before its intents can be sent. tracked consumes the shadow's queue
 * of started services, so each call moves past the services it reads.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import example.DeviceHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Posting, tapping and clearing notifications: SHOW_NOTIFICATION, NOTIFICATION_CLICKED, NOTIFICATION_CLEARED. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    DeviceHost host;
    Application app;

    @Before
    public void start() {
        // Built before each test, so every test works with a fresh host; app is just the host's
        // Application.
        host = new DeviceHost(DeviceHost.API_KEY);
        app = host.app;
    }

    /**
     * Builds SHOW_NOTIFICATION with a fixed cp id and HTML-marked ticker, title and details, then
     * adds extras given as name/value pairs. An odd-length extras array throws at extras[i + 1],
     * and a value that is neither Integer nor String throws ClassCastException.
     */
    static Intent notification(String id, Object... extras) {
        Intent intent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION", Uri.parse("notif://notification.push.example/cp/1"));
        intent.putExtra("NOTIFICATION_ID", id);
        intent.putExtra("NOTIFICATION_CP_ID", "cp");
        intent.putExtra("NOTIFICATION_TICKER", "<b>Sale</b>");
        intent.putExtra("NOTIFICATION_TITLE", "<i>Sale</i> today");
        intent.putExtra("NOTIFICATION_DETAILS", "Half <u>off</u>");
        for (int i = 0; i < extras.length; i += 2) {
            // Integer values go in as int extras, so ("NOTIFICATION_GROUP_ID", 12) is stored as
            // the int 12, the id the tests then look the notification up under.
            if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return intent;
    }

    /** Broadcasts SHOW_NOTIFICATION and gives what was posted under the id. */
    Notification show(Intent intent, int id) {
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so the looper has to be idled first;
        // otherwise the receiver has not run yet and getNotification returns null. It also returns
        // null when nothing was posted under the id, which the p3 check relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    String tracked(String id) {
        return tracked(app, id);
    }

    /** The actions tracked on the notification, as its dismiss action sent them. */
    static String tracked(Application app, String id) {
        // Discards started services until it finds the statistics one. If none was started,
        // getNextStartedService returns null and the loop fails with a NullPointerException.
        String names = "";
        Intent sent = shadowOf(app).getNextStartedService();
        while (!"SERVICE_ACTION_NOTIFICATION_STATISTICS".equals(sent.getStringExtra("SERVICE_ACTION"))) {
            sent = shadowOf(app).getNextStartedService();
        }
        List<NotificationEntry> entries = MainService.StatisticsSender.readFrom(sent.getExtras());
        for (NotificationEntry entry : entries) {
            // Only entries whose id matches contribute action names; other entries give an empty
            // sublist. With a display action and then a clear action, the result is "display
            // clear".
            for (ActionRecord record : id.equals(entry.getNotificationId()) ? entry.getActions() : entry.getActions().subList(0, 0)) {
                names += record.getName() + " ";
            }
        }
        return names.trim();
    }

    @Test
    public void postedWithoutHtmlAndWithItsIntentsAndIdAndTracked() throws Exception {
        // The group id 12 is also the id the posted notification is found under.
        Notification posted = show(notification("p1", "NOTIFICATION_GROUP_ID", 12, "NOTIFICATION_URL", "http://shop.example/"), 12);
        // The ticker, title and text have their HTML removed, while the click intent keeps the raw
        // details (see the check on "Half <u>off</u>").
        assertEquals("Sale", posted.tickerText.toString());
        assertEquals("Sale today", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half off", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Until setNotificationIcon is called, the small icon is the application's icon.
        assertEquals(app.getApplicationInfo().icon, posted.icon);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent click = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals("com.ralnevan.android.sdk.NOTIFICATION_CLICKED", click.getAction());
        assertEquals("Half <u>off</u>", click.getStringExtra("NOTIFICATION_DETAILS"));
        assertEquals("http://shop.example/", click.getStringExtra("NOTIFICATION_URL"));
        assertEquals("for this app alone", app.getPackageName(), click.getPackage());
        Intent clear = shadowOf(posted.deleteIntent).getSavedIntent();
        assertEquals("com.ralnevan.android.sdk.NOTIFICATION_CLEARED", clear.getAction());
        assertEquals("p1", clear.getStringExtra("NOTIFICATION_ID"));

        // Sending the delete intent delivers NOTIFICATION_CLEARED. After idling, the statistics
        // show the display followed by the clear.
        posted.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("display clear", tracked("p1"));

        // The icon set here applies to the next notification posted, p2.
        new PersistentLocationManager(app, false).setNotificationIcon(android.R.drawable.star_on);
        assertEquals(android.R.drawable.star_on, show(notification("p2", "NOTIFICATION_GROUP_ID", 13), 13).icon);

        // Repeats until both showNotification calls run within one millisecond. This checks that
        // the second notification's delete intent still carries q2 and not q1's extras. The last
        // argument is the id that 16 and 17 are looked up by.
        long millis;
        do {
            millis = System.currentTimeMillis();
            new Notifier(app).showNotification("q1", "t", "d", 1, "t", null, "cp", false, null, null, null, null, null, 0.0, 0.0, 16);
            new Notifier(app).showNotification("q2", "t", "d", 1, "t", null, "cp", false, null, null, null, null, null, 0.0, 0.0, 17);
        } while (System.currentTimeMillis() != millis);
        Notification second = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17);
        assertEquals("posted in the same millisecond", "q2", shadowOf(second.deleteIntent).getSavedIntent().getStringExtra("NOTIFICATION_ID"));

        // With delivery turned off, the broadcast posts nothing, so show returns null.
        new PersistentLocationManager(app, false).setNotificationsDelivery(false);
        assertNull(show(notification("p3", "NOTIFICATION_GROUP_ID", 14), 14));
    }

    @Test
    public void appearanceAndGroupingApplyToTheNextNotification() {
        // Each appearance setting is stored for the app and read when the next notification is
        // posted.
        Notifier.setVibrationPattern(app, new long[] { 0, 100, 200 });
        Notifier.setSound(app, Uri.parse("content://sounds/ding"));
        Notifier.setLedColor(app, 0xff00ff00);
        Notifier.setLedPattern(app, 300, 700);
        Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_ALL);
        assertEquals(Notifier.GroupingMode.GROUP_ALL, Notifier.getGroupingMode(app));
        // Under GROUP_ALL the notification is looked up under id -2, even though no group id is
        // given.
        Notification posted = show(notification("a1"), -2);
        assertArrayEquals(new long[] { 0, 100, 200 }, posted.vibrate);
        assertEquals(Uri.parse("content://sounds/ding"), posted.sound);
        assertEquals(0xff00ff00, posted.ledARGB);
        // setLedPattern(app, 300, 700) gives ledOnMS 700 and ledOffMS 300, so the first argument
        // is the off time and the second the on time.
        assertEquals(700, posted.ledOnMS);
        assertEquals(300, posted.ledOffMS);
        // Vibration, sound and lights are all set explicitly, so no default flags remain.
        assertEquals(0, posted.defaults);

        // Once every custom value is removed, the next notification falls back to all three
        // defaults.
        Notifier.removeVibrationPattern(app);
        Notifier.removeSound(app);
        Notifier.removeLedColor(app);
        Notifier.removeLedPattern(app);
        Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_BY_INTENT);
        // Under GROUP_BY_INTENT the id is the hashCode of "notificationfalsenullnull": the
        // component extra followed by false and two nulls. Notifications that produce the same
        // string share one slot.
        Notification grouped = show(notification("a2", "NOTIFICATION_ACTION_COMPONENT", "notification"),
                ("notification" + false + null + null + "").hashCode());
        assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, grouped.defaults);

        Notifier.setLedColor(app, 0xffff0000);
        Notification colourOnly = show(notification("a3", "NOTIFICATION_GROUP_ID", 31), 31);
        // A colour set without a pattern still lights: ledOnMS is positive and FLAG_SHOW_LIGHTS is
        // set.
        assertTrue("a colour without a pattern lights", colourOnly.ledOnMS > 0 && (colourOnly.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
    }

    /** Taps the notification posted for the intent and gives the screen started. */
    Intent tap(Intent intent) throws Exception {
        // Looks the notification up under -2, so the caller must set GROUP_ALL first. Returns null
        // when the tap starts no activity.
        show(intent, -2).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheActionTheUrlOrTheDetailsScreenAndTracksAView() throws Exception {
        // GROUP_ALL is needed for tap's lookup under -2.
        Notifier.setGroupingMode(app, Notifier.GroupingMode.GROUP_ALL);
        ComponentName offers = new ComponentName(app, "com.ralnevan.android.sdk.OffersActivity");
        // Registers an in-app activity whose filter takes OPEN_OFFER on the notif scheme, so a
        // local action resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(offers);
        IntentFilter filter = new IntentFilter("com.ralnevan.android.sdk.OPEN_OFFER");
        filter.addDataScheme("notif");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(offers, filter);

        Intent local = tap(notification("n1", "NOTIFICATION_ACTION_COMPONENT", "notification",
                "NOTIFICATION_ACTION_NAME", "com.ralnevan.android.sdk.OPEN_OFFER", "NOTIFICATION_ACTION_DATA", "offer/7"));
        assertEquals(offers, local.getComponent());
        // The action data is encoded as a single path segment on the notification URI's scheme and
        // host, replacing the cp/1 path: "offer/7" becomes "offer%2F7".
        assertEquals("notif://notification.push.example/offer%2F7", local.getDataString());
        assertEquals("display view", tracked("n1"));

        Intent other = tap(notification("n2", "NOTIFICATION_ACTION_COMPONENT", "notification",
                "NOTIFICATION_ACTION_NAME", "com.maps.SHOW", "NOTIFICATION_ACTION_CATEGORIES", "a;;b", "NOTIFICATION_ACTION_DATA", "geo:1,2"));
        assertEquals("com.maps.SHOW", other.getAction());
        assertTrue(other.hasCategory("a") && other.hasCategory("b"));
        assertEquals("geo:1,2", other.getDataString());

        // With no action name, the URL is opened with ACTION_VIEW.
        Intent browser = tap(notification("n3", "NOTIFICATION_ACTION_COMPONENT", "notification", "NOTIFICATION_URL", "http://shop.example/"));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/", browser.getDataString());
        // A whitespace-only action name is treated as no action, so the tap falls back to the URL.
        Intent blank = tap(notification("n6", "NOTIFICATION_ACTION_COMPONENT", "notification", "NOTIFICATION_ACTION_NAME", "   ",
                "NOTIFICATION_URL", "http://blank.example/"));
        assertEquals("a blank action name is no action", "http://blank.example/", blank.getDataString());

        // The "details" component opens NotificationDetailsActivity with the raw details, the
        // label and the id.
        Intent details = tap(notification("n4", "NOTIFICATION_ACTION_COMPONENT", "details", "NOTIFICATION_ACTION_LABEL", "Buy"));
        assertEquals(NotificationDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Half <u>off</u>", details.getStringExtra("NOTIFICATION_DETAILS"));
        assertEquals("Buy", details.getStringExtra("NOTIFICATION_ACTION_LABEL"));
        assertEquals("n4", details.getStringExtra("NOTIFICATION_ID"));

        // checkActivities(true) makes Robolectric throw for intents no activity can handle. The
        // code under test then shows a toast instead of starting anything.
        shadowOf(app).checkActivities(true);
        assertNull(tap(notification("n5", "NOTIFICATION_ACTION_COMPONENT", "notification", "NOTIFICATION_ACTION_NAME", "com.none.NOTHING")));
        assertEquals("No app found to handle this request", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A click that carries neither a URL nor an action name shows the same toast.
        app.sendBroadcast(new Intent("com.ralnevan.android.sdk.NOTIFICATION_CLICKED", Uri.parse("notif://notification.push.example/cp/2"))
                .putExtra("NOTIFICATION_ID", "n7").putExtra("NOTIFICATION_ACTION_COMPONENT", "notification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no url to open", "No app found to handle this request", ShadowToast.getTextOfLatestToast());
    }
}
