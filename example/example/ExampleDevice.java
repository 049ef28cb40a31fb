/*
 * The example: a phone whose host app starts the SDK, beside the stand-in push server with its
 * console. Run by example/run; type "push TITLE | BODY" on the console to see it posted, then
 * "tap N" or "clear N" to tap or clear the phone's notification N.
 */
package example;

import android.app.Notification;

import com.ralnevan.android.sdk.PersistentLocationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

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

        // the terminal: "tap N" and "clear N" go to the phone, every other line to the server's console
        final Queue<String> phone = new ConcurrentLinkedQueue<String>();
        final PipedWriter toServer = new PipedWriter();
        final BufferedReader serverIn = new BufferedReader(new PipedReader(toServer));
        Thread terminal = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().matches("(tap|clear) \\d+")) {
                            phone.add(line.trim());
                        } else {
                            toServer.write(line + "\n");
                            toServer.flush();
                        }
                    }
                    toServer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        terminal.setDaemon(true);
        terminal.start();
        Thread console = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    server.console(serverIn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        console.start();
        System.out.println("phone commands: tap N, clear N");
        while (console.isAlive()) {
            for (String command = phone.poll(); command != null; command = phone.poll()) {
                String[] parts = command.split(" ");
                int index = Integer.parseInt(parts[1]) - 1;
                if (index < 0 || index >= host.notifications.size()) {
                    System.out.println("[phone] no notification " + parts[1]);
                    continue;
                }
                Notification notification = host.notifications.get(index);
                (parts[0].equals("tap") ? notification.contentIntent : notification.deleteIntent).send();
            }
            host.pump();
            Thread.sleep(50);
        }
        host.service.destroy();
        server.close();
    }
}
