/*
 * The example: a phone whose host app starts the SDK, beside the stand-in push server with its
 * console. Run by example/run; type "push TITLE | BODY" on the console to see it posted.
 */
package example;

import com.ralnevan.android.sdk.PersistentLocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.StubPushServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleDevice {

    @Test
    public void run() throws Exception {
        final StubPushServer server = new StubPushServer(5222);
        DeviceHost host = new DeviceHost(DeviceHost.API_KEY);

        // the host app's part
        PersistentLocationManager manager = new PersistentLocationManager(host.app);
        manager.setUserKey("demo-user", new PersistentLocationManager.SetUserKeyListener() {
            @Override
            public void onUserKeySet(String userKey) {
                System.out.println("[app] user key set: " + userKey);
            }

            @Override
            public void onUserKeyRegistered(String userKey, boolean isRegistered, String message) {
                System.out.println("[app] user key " + userKey + (isRegistered ? " registered" : " refused: " + message));
            }
        });

        Thread console = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.console(new BufferedReader(new InputStreamReader(System.in)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        console.start();
        while (console.isAlive()) {
            host.pump();
            Thread.sleep(50);
        }
        host.service.destroy();
        server.close();
    }
}
