/*
 * Tests drive the SDK with broadcasts and notification intents, wait for StubPushServer's recorded
 * lists to grow, then check the XML the device sent. sent pulls one notification's fields out of a
 * recorded statistics stanza. updateLocation triggers an update, checks its hash and waits for the
 * session id to be stored. location builds readings with a fixed longitude. Indexes into the
 * server lists count from zero in each test, because the fixture starts a new server per test.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import pushserver.StubPushServer;

/** Notification statistics, location updates and device statistics, from their starts to the server. */
public class StatisticsAndLocationTest extends ServerFixture {

    @Test
    public void aTapOrAClearSendsThatNotificationsActionsToTheServer() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last argument is the id each notification is posted under, because the tap and clear
        // below look them up by 21 and 22.
        host.app.sendBroadcast(NotificationsTest.notification("s1", "NOTIFICATION_GROUP_ID", 21));
        host.app.sendBroadcast(NotificationsTest.notification("s2", "NOTIFICATION_GROUP_ID", 22));
        // The wait lets both notifications be posted before their intents are fetched.
        settle();
        // Sending the content intent stands for a tap. The first statistics record then lists s1
        // with cpId "cp", viewed true, and the actions display and view.
        shadowOf(notifications).getNotification(21).contentIntent.send();
        assertTrue(host.runUntil(() -> server.notificationStatistics.size() == 1, 20000));
        assertEquals("cp true display view", sent(0, "s1"));

        // The delete intent stands for a clear. It makes a second record with viewed false and the
        // actions display and clear.
        shadowOf(notifications).getNotification(22).deleteIntent.send();
        assertTrue(host.runUntil(() -> server.notificationStatistics.size() == 2, 20000));
        assertEquals("cp false display clear", sent(1, "s2"));
    }

    /** The cpId, viewed flag and action names the server received for the notification. */
    String sent(int index, String id) {
        // Every child whose notificationId matches is appended, so no match gives "" and
        // duplicates run together. For example, cpId "cp", viewed "true" and actions display and
        // view give "cp true display view".
        StringBuilder sent = new StringBuilder();
        for (StubPushServer.Element notification : server.notificationStatistics.get(index).children) {
            if (id.equals(notification.childText("notificationId"))) {
                sent.append(notification.childText("cpId")).append(' ').append(notification.childText("viewed"));
                for (StubPushServer.Element action : notification.children) {
                    if (action.name.equals("action")) {
                        sent.append(' ').append(action.childText("name"));
                    }
                }
            }
        }
        return sent.toString();
    }

    String updateLocation(int count) throws Exception {
        // count is the total number of updates expected so far, starting at 1. The newest record
        // is at count - 1.
        host.app.sendBroadcast(new Intent("ACTION_SEND_LOCATION_UPDATE"));
        assertTrue(host.runUntil(() -> server.locationUpdates.size() == count, 20000));
        StubPushServer.Element update = server.locationUpdates.get(count - 1);
        String data = update.childText("locationData");
        // The ralnevanHash must be the SHA-1 hex of the exact locationData text that arrived.
        assertEquals(DigestUtil.sha1Hex(data), update.childText("ralnevanHash"));
        // The test waits until the session id the server answered for this update is stored as
        // LOCATION_SESSION_ID. The next update is expected to send it back as xKey.
        assertTrue(host.runUntil(() -> server.sessionIds.get(count - 1).equals(sdkPreferences().getString("LOCATION_SESSION_ID", null)), 5000));
        return data;
    }

    @Test
    public void locationUpdateCarriesTheDevicesReadingsAndKeepsTheSessionId() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation gsm = new GsmCellLocation();
        // LAC 7 and CID 42 should come back as LAC and CellId. The operator "310260" splits into
        // MCC 310 and MNC 260.
        gsm.setLacAndCid(7, 42);
        shadowOf(phone).setCellLocation(gsm);
        shadowOf(phone).setNetworkOperator("310260");
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        // The second SSID contains "]]>", the sequence that ends an XML CDATA section. A later
        // assert checks it arrives unchanged in the data text.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("home", "aa:aa", "", -40, 2412),
                ShadowScanResult.newInstance("cafe]]>bar", "bb:bb", "", -70, 2437)));
        WifiInfo connected = ShadowWifiInfo.newInstance();
        // Because the connection's BSSID is aa:aa, "home" must be reported Active true and the
        // other network Active false.
        shadowOf(connected).setBSSID("aa:aa");
        shadowOf(wifi).setConnectionInfo(connected);
        LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        // The network fix (51.5, accuracy 30, time 1000) becomes wifiLookup with Estimated true.
        // The GPS last-known fix must not appear while GPS usage is off, so the test asserts there
        // is no gps element.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(51.5, 30, 1000));
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(51.6, 5, 2000));

        String data = updateLocation(1);
        assertTrue(data, data.startsWith("<LD><version>3</version><DeviceId>" + server.userKeys.get(0).deviceId + "</DeviceId>"));
        assertTrue(data, data.contains("<ClientStatus>") && data.contains("<Provider>wifi</Provider>"));
        assertTrue(data, data.contains("<tower><Active>true</Active><CellId>42</CellId><LAC>7</LAC><MCC>310</MCC><MNC>260</MNC></tower>"));
        assertTrue(data, data.contains("<wifi><MAC>aa:aa</MAC><SSID>home</SSID><SS>-40</SS><Active>true</Active></wifi>"));
        assertTrue(data, data.contains("<MAC>bb:bb</MAC><SSID>cafe]]>bar</SSID><SS>-70</SS><Active>false</Active>"));
        assertTrue(data, data.contains("<wifiLookup><Lat>51.5</Lat><Long>0.1</Long><Acc>30.0</Acc><ts>1000</ts><Estimated>true</Estimated></wifiLookup>"));
        assertTrue(data, !data.contains("<gps>") && data.contains("<subscribedCpIds><cpId>" + host.app.getPackageName() + "</cpId>"));

        manager.setGpsUsage(true);
        manager.setGpsUsageFrequency(15);
        settle();
        // A frequency of 15 gives an interval of 15 * 60 * 1000 = 900000 ms, so the setting is in
        // minutes.
        assertEquals(15 * 60 * 1000L, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // This fix (51.7, accuracy 4, time 3000) must be sent as gps with Estimated false.
        shadowOf(locations).simulateLocation(LocationManager.GPS_PROVIDER, location(51.7, 4, 3000));
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base station 9, latitude 0, longitude 0, system 11 and network 13. The
        // asserts expect CellId 9, LAC 13 and MNC 11, with MCC 310 still taken from the operator.
        cdma.setCellLocationData(9, 0, 0, 11, 13);
        shadowOf(phone).setCellLocation(cdma);
        data = updateLocation(2);
        // xKey must carry the first update's session id, the one updateLocation waited to see
        // stored.
        assertTrue(data, data.contains("<xKey>" + server.sessionIds.get(0) + "</xKey>"));
        assertTrue(data, data.contains("<CellId>9</CellId><LAC>13</LAC><MCC>310</MCC><MNC>11</MNC>"));
        assertTrue(data, data.contains("<gps><Lat>51.7</Lat><Long>0.1</Long><Acc>4.0</Acc><ts>3000</ts><Estimated>false</Estimated></gps>"));

        manager.setGpsUsage(false);
        settle();
        // Turning GPS usage off must remove the GPS location request.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        manager.setLocationTracking(false);
        settle();
        // With tracking off, the broadcast must not produce a third update. The settle waits make
        // that absence observable.
        host.app.sendBroadcast(new Intent("ACTION_SEND_LOCATION_UPDATE"));
        settle();
        assertEquals(2, server.locationUpdates.size());
    }

    static Location location(double latitude, float accuracy, long time) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        // Longitude is always 0.1, which is why every expected element contains <Long>0.1</Long>.
        // A float accuracy such as 30 prints as 30.0.
        location.setLongitude(0.1);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void deviceStatisticsAreSentGuaranteedOrWithinTheRateLimit() throws Exception {
        host.app.sendBroadcast(new Intent("ACTION_SEND_DEVICE_STATISTICS"));
        // The test waits on the stored send time rather than on the server list, then reads record
        // 0 from the server.
        assertTrue(host.runUntil(() -> sdkPreferences().getLong("DEVICE_STATISTICS_SENT", 0) > 0, 20000));
        String sent = server.deviceStatistics.get(0).text;
        assertTrue(sent, sent.contains("<packageName>" + host.app.getPackageName() + "</packageName>")
                && sent.contains("<title>Push SDK</title>") && sent.contains("<isUsingRalnevanSDK>true</isUsingRalnevanSDK>")
                && sent.contains("<sdkVersion>" + MainService.SDK_VERSION + "</sdkVersion>") && sent.contains("<installed>"));

        // A power-disconnect right after a send must not send again because of the rate limit. The
        // explicit broadcast that follows must still send.
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        settle();
        assertEquals("rate limited", 1, server.deviceStatistics.size());
        host.app.sendBroadcast(new Intent("ACTION_SEND_DEVICE_STATISTICS"));
        assertTrue(host.runUntil(() -> server.deviceStatistics.size() == 2, 20000));

        // Once app statistics sending is off, even the explicit broadcast must send nothing, so
        // the count stays at 2.
        manager.setAppStatisticsSending(false);
        settle();
        host.app.sendBroadcast(new Intent("ACTION_SEND_DEVICE_STATISTICS"));
        settle();
        assertEquals(2, server.deviceStatistics.size());
    }
}
