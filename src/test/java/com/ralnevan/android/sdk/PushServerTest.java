/*
 * Drives the push connection end to end against StubPushServer: account creation and reuse, user
 * key registration, delivery of pushed notifications, and reconnection. The host, server and
 * manager fields and sdkPreferences() come from ServerFixture. host.runUntil waits up to the given
 * milliseconds for a condition and returns whether it held, and every test asserts on that result.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import example.DeviceHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pushserver.StubPushServer;

/** The push jobs through XmppManager as MainService drives it, against the stand-in server. */
public class PushServerTest extends ServerFixture {

    @Test
    public void credentialsAreRegisteredOnceAndReused() throws Exception {
        // The stored XMPP credentials must match the account the server holds for that username.
        String user = sdkPreferences().getString("XMPP_USERNAME", null);
        assertEquals(server.accounts.get(user), sdkPreferences().getString("XMPP_PASSWORD", null));
        // The login address is the username at xmpp.push.example, followed by a resource after the
        // slash.
        assertTrue(server.loggedIn().get(0).startsWith(user + "@xmpp.push.example/"));
        assertEquals(DeviceHost.API_KEY, new PersistentLocationManager(host.app, false).getCpId());
        assertEquals(DeviceHost.API_KEY, sdkPreferences().getString("APP_CP_ID0", null));
        assertEquals(2, host.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getInt("SERVICE_VERSION", 0));

        // Destroying the service and building a new host acts as a restart. The second login
        // reuses the stored credentials, so the server still holds only one account.
        host.service.destroy();
        host = new DeviceHost(DeviceHost.API_KEY);
        assertTrue(host.runUntil(() -> server.logins.size() == 2, 20000));
        assertEquals(1, server.accounts.size());
        assertEquals(server.logins.get(0), server.logins.get(1));
    }

    /** Waits for setUserKey's answer: [registered, message]. */
    List<Object> setUserKey(String key) throws Exception {
        // Collects the listener's callbacks in the order userKey, isRegistered, message, and waits
        // until all three have arrived. The first is checked against the key and removed, leaving
        // [registered, message].
        final List<Object> answer = new ArrayList<Object>();
        manager.setUserKey(key, new PersistentLocationManager.SetUserKeyListener() {
            public void onUserKeySet(String userKey) {
                answer.add(userKey);
            }

            public void onUserKeyRegistered(String userKey, boolean isRegistered, String message) {
                answer.add(isRegistered);
                answer.add(message);
            }
        });
        assertTrue(host.runUntil(() -> answer.size() == 3, 30000));
        assertEquals(key, answer.remove(0));
        return answer;
    }

    @Test
    public void userKeyIsRegisteredOrRefusedWithTheServersCodeAndMessage() throws Exception {
        // On success the server's last record holds the cp id, the key and a non-empty device id.
        assertEquals(true, setUserKey("user-42").get(0));
        assertEquals("user-42", manager.getUserKey());
        StubPushServer.UserKeyRecord record = server.userKeys.get(server.userKeys.size() - 1);
        assertEquals(DeviceHost.API_KEY, record.cpId);
        assertEquals("user-42", record.userKey);
        assertFalse(record.deviceId.isEmpty());

        // An empty key is refused with the server's code and message joined as "4001: appProvId is
        // missing", and the key stored earlier is kept.
        List<Object> refused = setUserKey("");
        assertEquals(false, refused.get(0));
        assertEquals("4001: appProvId is missing", refused.get(1));
        assertEquals("user-42", new PersistentLocationManager(host.app, false).getUserKey());

        // With the server closed, registration still answers through the listener, with false and
        // a message beginning "4504: ".
        server.close();
        List<Object> offline = setUserKey("user-43");
        assertEquals(false, offline.get(0));
        assertTrue((String) offline.get(1), ((String) offline.get(1)).startsWith("4504: "));
    }

    @Test
    public void pushedNotificationIsBroadcastWithEveryFieldAndAcknowledged() throws Exception {
        // The push fields are kept in insertion order. The wait ends once the server records the
        // delivery of n-9.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String[] values = { "notificationId", "n-9", "cpId", "cp-9", "promotionSubject", "Sale", "promotionBody", "Half <i>off</i>",
            "groupId", "12", "showThumbs", "true", "locationLat", "51.5", "locationLong", "-0.12", "url", "http://shop.example/",
            "component", "details", "label", "Go", "action", "com.shop.VIEW", "categories", "a;b", "data", "item/1" };
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        server.push(fields);
        assertTrue(host.runUntil(() -> server.deliveredNotificationIds.contains("n-9"), 20000));

        Intent shown = null;
        // If several SHOW_NOTIFICATION broadcasts were sent, the last one is kept.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.ralnevan.android.sdk.SHOW_NOTIFICATION".equals(intent.getAction())) {
                shown = intent;
            }
        }
        // promotionSubject becomes both the title and the ticker, and promotionBody becomes the
        // details. The other string fields are passed through unchanged under NOTIFICATION_ extra
        // names.
        String[] extras = { "NOTIFICATION_ID", "n-9", "NOTIFICATION_CP_ID", "cp-9", "NOTIFICATION_TITLE", "Sale", "NOTIFICATION_TICKER", "Sale",
            "NOTIFICATION_DETAILS", "Half <i>off</i>", "NOTIFICATION_URL", "http://shop.example/", "NOTIFICATION_ACTION_COMPONENT", "details",
            "NOTIFICATION_ACTION_LABEL", "Go", "NOTIFICATION_ACTION_NAME", "com.shop.VIEW", "NOTIFICATION_ACTION_CATEGORIES", "a;b",
            "NOTIFICATION_ACTION_DATA", "item/1" };
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i], extras[i + 1], shown.getStringExtra(extras[i]));
        }
        assertEquals("for this app alone", host.app.getPackageName(), shown.getPackage());
        // groupId, showThumbs and the location fields arrive parsed as an int, a boolean and
        // doubles.
        assertEquals(12, shown.getIntExtra("NOTIFICATION_GROUP_ID", 0));
        assertTrue(shown.getBooleanExtra("NOTIFICATION_SHOW_THUMBS", false));
        assertEquals(51.5, shown.getDoubleExtra("NOTIFICATION_LOCATION_LATITUDE", 0), 0);
        assertEquals(-0.12, shown.getDoubleExtra("NOTIFICATION_LOCATION_LONGITUDE", 0), 0);
    }

    @Test
    public void droppedConnectionIsReopenedAndForgottenCredentialsRegisteredAnew() throws Exception {
        // After a drop, the client logs in again with the same credentials, leaving two logins and
        // one live session.
        server.dropConnections();
        assertTrue(host.runUntil(() -> server.logins.size() == 2 && server.loggedIn().size() == 1, 30000));
        assertEquals(server.logins.get(0), server.logins.get(1));

        String oldUser = sdkPreferences().getString("XMPP_USERNAME", null);
        // Once the server forgets its accounts, reconnecting ends with a new username stored, a
        // new account on the server and a third login under that name.
        server.forgetAccounts();
        server.dropConnections();
        assertTrue(host.runUntil(() -> server.logins.size() == 3 && server.loggedIn().size() == 1, 60000));
        String newUser = sdkPreferences().getString("XMPP_USERNAME", null);
        assertNotEquals(oldUser, newUser);
        assertTrue(server.accounts.containsKey(newUser));
        assertTrue(server.logins.get(2).startsWith(newUser + "@"));
    }
}
