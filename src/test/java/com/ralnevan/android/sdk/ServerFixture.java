/*
 * Each test gets a fresh StubPushServer on local port 5222, a DeviceHost built with
 * DeviceHost.API_KEY, and a PersistentLocationManager over the host's app. start blocks until
 * exactly one client is logged in and "AppPreferences" holds USER_KEY, and fails the test after 20
 * seconds. Subclasses read the server's recorded lists and call settle to let time pass.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import example.DeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.StubPushServer;

/** A device with the SDK started by its host app, logged in to the stand-in server, its user key registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerFixture {

    StubPushServer server;
    DeviceHost host;
    PersistentLocationManager manager;

    @Before
    public void start() throws Exception {
        server = new StubPushServer(5222);
        host = new DeviceHost(DeviceHost.API_KEY);
        manager = new PersistentLocationManager(host.app);
        // Both conditions must hold together: a login alone does not mean the registration answer
        // has been stored on the device yet.
        assertTrue(host.runUntil(() -> server.loggedIn().size() == 1
                && host.app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).contains("USER_KEY"), 20000));
    }

    /**
     * The server goes first: Smack 3.2.1's packet writer can miss the wake-up that ends its stream,
     * and a disconnect then waits until the server closes the connection.
     */
    @After
    public void stop() throws Exception {
        server.close();
        host.service.destroy();
    }

    /** Runs the device for a second, for what must not happen. */
    void settle() throws Exception {
        // The condition is never true, so this always runs the full second and ignores the false
        // result.
        host.runUntil(() -> false, 1000);
    }

    /**
     * The tests read DEVICE_STATISTICS_SENT and LOCATION_SESSION_ID from this file.
     */
    SharedPreferences sdkPreferences() {
        return host.app.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
    }
}
