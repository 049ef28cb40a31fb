/*
 * Checks that ActionTracker sends a notification's actions as statistics only when the entry is
 * finished, and that LocationPayload picks the best of its fixes. Sent entries are read back from
 * the Intent that StatisticsSender starts the service with, through Robolectric's record of
 * started services.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts the service through the Robolectric application, so every send shows up as a
     * started-service Intent.
     */
    private final MainService.StatisticsSender sender = new MainService.StatisticsSender(app);

    private static ActionRecord action(String name, long time) {
        ActionRecord record = new ActionRecord();
        record.setName(name);
        record.setTimestamp(time);
        return record;
    }

    @Test
    public void aDismissSendsItsEntryAndARebootEveryEntryOfTheApp() {
        ActionTracker tracker = new ActionTracker();
        tracker.recordAction("cp", "n1", action("display", 1), sender);
        tracker.recordAction("cp", "n2", action("display", 2), sender);
        tracker.recordAction("cp", "n1", action("thumb up", 3), sender);
        // Display and thumb up only record, so no service has been started yet.
        assertNull("other actions only record", shadowOf(app).getNextStartedService());

        // A view finishes n1: it goes out alone, flagged viewed, with all three actions, the last
        // at timestamp 4.
        tracker.recordAction("cp", "n1", action("view", 4), sender);
        List<NotificationEntry> entries = sent();
        assertEquals(1, entries.size());
        assertEquals("n1", entries.get(0).getNotificationId());
        assertTrue(entries.get(0).isViewed());
        assertEquals("display,thumb up,view", names(entries.get(0)));
        assertEquals(4, entries.get(0).getActions().get(2).getTimestamp());

        // A reboot dispatched for cp sends every remaining entry of that cpId, here n2, with the
        // reboot appended after its display and no viewed flag.
        tracker.dispatch("cp", action("reboot", 5), sender);
        entries = sent();
        assertEquals(1, entries.size());
        assertFalse(entries.get(0).isViewed());
        assertEquals("display,reboot", names(entries.get(0)));

        // Both entries were removed once sent, so a second reboot has nothing to send.
        tracker.dispatch("cp", action("reboot", 6), sender);
        assertNull("sent entries are gone", shadowOf(app).getNextStartedService());
    }

    private List<NotificationEntry> sent() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_ACTION_NOTIFICATION_STATISTICS", sent.getStringExtra("SERVICE_ACTION"));
        // Decodes the entries from the Intent's extras with StatisticsSender.readFrom.
        return MainService.StatisticsSender.readFrom(sent.getExtras());
    }

    private static String names(NotificationEntry entry) {
        StringBuilder names = new StringBuilder();
        for (ActionRecord record : entry.getActions()) {
            names.append(names.length() > 0 ? "," : "").append(record.getName());
        }
        return names.toString();
    }

    @Test
    public void bestProviderWeighsExactAgainstEstimatedFixes() {
        LocationPayload payload = new LocationPayload();
        // Tower and wifi fixes get true in the last argument and gps gets false, marking the
        // estimated and exact fixes that the assertion messages speak of.
        payload.setTowerLookup(new LocationFix(1, 1, 500, 0, true));
        payload.setGpsLookup(new LocationFix(2, 2, 5, 100000, false));
        assertEquals("an exact fix less than five minutes newer loses", "cell", payload.getBestProvider());

        // The gps times 100000 and 400000 sit either side of 300000, five minutes in milliseconds,
        // so only the later exact fix beats the cell one.
        payload.setGpsLookup(new LocationFix(2, 2, 5, 400000, false));
        assertEquals("gps", payload.getBestProvider());

        payload.setGpsLookup(null);
        // With gps removed, the cell fix at 500 and the wifi fix at 50 are both estimated and the
        // smaller figure wins; getActiveLocation returns that winning fix.
        payload.setWifiLookup(new LocationFix(3, 3, 50, 100000, true));
        assertEquals("of two estimated fixes the more accurate wins", "wifi", payload.getBestProvider());
        assertEquals(payload.getWifiLookup(), payload.getActiveLocation());
    }
}
