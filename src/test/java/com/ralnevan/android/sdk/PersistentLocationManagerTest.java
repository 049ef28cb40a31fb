/*
 * Checks what constructing PersistentLocationManager sends to the service, read in order from the
 * shadow's queue of started services. The values stored in the "AppPreferences" preferences decide
 * whether it sends a register request or a change request, and whether the user key is a newly
 * generated one or a pending one resent. An invalid API key is refused before anything is started.
 */
package com.ralnevan.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import example.DeviceHost;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentLocationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startupRegistersTheKeyAndAGeneratedUserKey() {
        // On a first run, with no registered cp id stored, a register request is sent first and
        // then a newly generated user key.
        DeviceHost.setApiKey(app, DeviceHost.API_KEY);
        new PersistentLocationManager(app);

        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_ACTION_REGISTER_CP_ID", register.getStringExtra("SERVICE_ACTION"));
        assertEquals(DeviceHost.API_KEY, register.getStringExtra("APP_SETTINGS_CP_ID"));
        assertEquals(app.getPackageName(), register.getStringExtra("APP_SETTINGS_PACKAGE_NAME"));
        Intent userKey = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_ACTION_SET_USER_KEY", userKey.getStringExtra("SERVICE_ACTION"));
        assertEquals(DeviceHost.API_KEY, userKey.getStringExtra("APP_SETTINGS_CP_ID"));
        // The generated user key must parse as a version 4 UUID.
        assertEquals(4, UUID.fromString(userKey.getStringExtra("APP_SETTINGS_USER_KEY")).version());
    }

    @Test
    public void aChangedKeyAsksForAChangeAndAPendingUserKeyIsResent() {
        DeviceHost.setApiKey(app, DeviceHost.API_KEY);
        // The stored registered id differs from the current key, so a change request carries both
        // the old and the new id, and the stored pending user key is resent instead of a new one
        // being generated.
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit()
                .putString("REGISTERED_CP_ID", "0a1b2c3d-0000-4000-8000-000000000000")
                .putString("PENDING_USER_KEY", "pending").commit();
        new PersistentLocationManager(app);

        Intent change = shadowOf(app).getNextStartedService();
        assertEquals("SERVICE_ACTION_CHANGE_CP_ID", change.getStringExtra("SERVICE_ACTION"));
        assertEquals("0a1b2c3d-0000-4000-8000-000000000000", change.getStringExtra("APP_SETTINGS_OLD_CP_ID"));
        assertEquals(DeviceHost.API_KEY, change.getStringExtra("APP_SETTINGS_NEW_CP_ID"));
        assertEquals("pending", shadowOf(app).getNextStartedService().getStringExtra("APP_SETTINGS_USER_KEY"));
    }

    @Test
    public void aMissingOrNonV4KeyIsRefused() {
        // Refused keys: null, a string that is not a UUID, and a well-formed UUID whose version
        // digit is 1.
        for (String key : new String[] { null, "not-a-uuid", "6f1c2a4e-8b7d-1c6e-9a1f-2b3c4d5e6f70" }) {
            DeviceHost.setApiKey(app, key);
            try {
                new PersistentLocationManager(app);
                fail("accepted " + key);
            } catch (InvalidFormatException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        // Refusal happens before any service is started, so the queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
