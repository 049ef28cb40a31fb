/*
 * Manages one XMPP connection to the push server and runs all network work one task at a time
 * through a queue on MainService.TaskExecutor. Every public operation first queues the connect,
 * credential registration and login tasks, then its own task. Each task must end by calling
 * runNextTask, and tasks that await a server reply do so only from their packet listener, so the
 * queue stays held until the reply arrives or the 6000 ms timeout cancels the task. When the
 * connection is lost, a ReconnectThread keeps queuing logins with reconnectCallback, which
 * interrupts the thread once a login succeeds. Credentials are random UUIDs registered in-band and
 * kept in the "SdkPreferences" shared preferences, and incoming notification IQs become an ordered
 * broadcast plus a result IQ.
 */
package com.ralnevan.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.provider.ProviderManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

class XmppManager {

    /**
     * Receives the outcome of registerUserKey. registered is false with code 4504 when the device
     * is offline; otherwise the values come from the server's RegistrationResult.
     */
    public interface SdkAppRegistrationCompletedListener {
        void onRegistrationCompleted(String orgProvId, String appProvId, String deviceId, 
                boolean registered, int responseCode, String responseMessage);
    }
    
    /**
     * Called only after the server answers with a DeviceStatisticsPacket that carries the
     * request's packet ID.
     */
    public interface SendDeviceStatisticsListener {
    	void onSuccess();
    }
    
	private Context context;
	/**
	 * Replaced by ConnectTask with a new XMPPConnection whenever it is not connected. Tasks,
	 * packet listeners, the handler and shutdown all read it from different threads.
	 */
	private XMPPConnection connection;
	/**
	 * Loaded from preferences in the constructor and overwritten when credential registration
	 * succeeds. It stays null while no credentials are stored.
	 */
	private String username;
	private String password;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * True between start() and stop(). It decides whether the notification listener is registered
	 * after login, and whether disconnectIfStopped and connectionClosed act.
	 */
	private boolean shouldConnect = false;
	private ConnectionCallback connectionCallback;
	private MainService.TaskExecutor taskExecutor;
	private String appVersion;

	private String userAgent;
	
	/**
	 * Guarded by the taskQueue monitor. taskBusy is true while a submitted task has not yet called
	 * runNextTask, and currentTask is that task's Future so the timeout can cancel it.
	 */
	private List<Runnable> taskQueue = new ArrayList<Runnable>();
	private boolean taskBusy = false;
	private Future<?> currentTask;
	
	/**
	 * Created on the constructing thread, so timeouts and listener callbacks are posted to that
	 * thread's Looper.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Fires 6000 ms after a task is submitted if the task has not called runNextTask by then. It
	 * cancels the task with interruption and starts the next one, so a lost server reply cannot
	 * hold the queue forever.
	 */
	private Runnable timeoutRunnable = new Runnable() {
        
        @Override
        public void run() {
            synchronized (taskQueue) {
                if (currentTask != null) {
                    currentTask.cancel(true);
                }
                
                runNextTask();
            }
        }
    };
	
	/**
	 * Starts out unstarted. ensureConnectionThread replaces it with a fresh instance because a
	 * finished Thread cannot be restarted. While it is alive and not interrupted, the manager
	 * treats the device as offline.
	 */
	private Thread connectionThread = new ReconnectThread();
	
	/**
	 * Guards reads and replacement of connectionThread, which happen on caller, listener and
	 * handler threads.
	 */
	private Object threadLock = new Object();
	
    /**
     * Until interrupted, sleeps for the backoff delay and then queues a full login with
     * reconnectCallback and connectionListener. A successful login calls reconnectCallback, which
     * interrupts this thread and so ends the loop.
     */
    private class ReconnectThread extends Thread {
        
        private ConnectionListener listener = connectionListener;
        
        /**
         * Counts queued login attempts for this thread only; a thread started later by
         * ensureConnectionThread begins again at zero.
         */
        private int attempts = 0;
        
        /**
         * Returns the delay in seconds until the next reconnect should be
         * attempted.
         */
        private int backoffSeconds() {
            // Schedule: attempts 0 to 7 wait 10 s, 8 to 13 wait 60 s, 14 to 20 wait 300 s, and 21
            // onward wait 600 s. For example, the ninth attempt (attempts = 8) sleeps 60000 ms.
            if (attempts > 20) {
                return 600;
            } else if (attempts > 13) {
                return 300;
            } else if (attempts > 7) {
                return 60;
            } else {
                return 10;
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (threadLock) {
                        // Catches an interrupt that arrived while the thread was not sleeping; an
                        // interrupt during sleep throws InterruptedException instead.
                        if (isInterrupted()) {
                            break;
                        }
                    }

                    // The thread also sleeps before its first attempt, so the first reconnect
                    // login is queued 10 seconds after it starts.
                    sleep(1000 * backoffSeconds());
                    // Only queues the work and does not wait for it, so attempts counts queued
                    // logins, not completed ones.
                    enqueueLogin(reconnectCallback, connectionListener);

                    attempts++;
                }
            } catch (final InterruptedException e) {
                // Interruption is the normal way this loop ends, including after a successful
                // login. The listener call is posted to the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.reconnectionFailed(e);
                    }
                });
            }
        }
    }

	/**
	 * Reads the stored credentials and resolves the client version used in the user agent of
	 * location updates.
	 */
	public XmppManager(Context context, ConnectionCallback connectionCallback, MainService.TaskExecutor taskExecutor) {
		this.context = context;
		this.connectionCallback = connectionCallback;
		this.taskExecutor = taskExecutor;
		prefs = context.getSharedPreferences("SdkPreferences", Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
		this.username = prefs.getString("XMPP_USERNAME", this.username);
		this.password = prefs.getString("XMPP_PASSWORD", this.password);
		// Used when the package named below is not installed, so the user agent becomes "Push
		// Android Client 2.0.0".
		this.appVersion = "2.0.0";
		try {
            this.appVersion = context.getPackageManager().getPackageInfo("com.ralnevan.android.client", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default version
        }
		this.userAgent = "Push Android Client " + this.appVersion;

	}
	
	/**
	 * Marks the current task finished, clears its timeout, and submits the oldest queued task with
	 * a fresh 6000 ms timeout. Every task path, including failures and replies handled in packet
	 * listeners, must end here, or the queue stays busy until the timeout fires.
	 */
	private void runNextTask() {
	    synchronized(taskQueue) {
	        taskBusy = false;
	        handler.removeCallbacks(timeoutRunnable);
	        currentTask = null;
	        
	        if (!taskQueue.isEmpty()) {
	            // First in, first out, so a send task queued after enqueueLogin runs after
	            // connect, registration and login.
	            Runnable task = taskQueue.get(0);
                taskQueue.remove(0);
                taskBusy = true;
                currentTask = taskExecutor.submitTask(task);
                handler.postDelayed(timeoutRunnable, 6000);
	        }
	    }
	}
	
	/**
	 * Runs a task on the task executor, unless the executor is busy with
	 * another task, in which case the task is queued to run at the next
	 * convenience.
	 */
	private void enqueueTask(Runnable task) {
	    synchronized(taskQueue) {
	        // A task is submitted at once only when nothing is queued and nothing is running;
	        // otherwise it waits its turn, so tasks start one after another.
	        if (taskQueue.isEmpty() && !taskBusy) {
	            taskBusy = true;
	            currentTask = taskExecutor.submitTask(task);
	            handler.postDelayed(timeoutRunnable, 6000);
	        } else {
	            taskQueue.add(task);
	        }
	    }
	}
	
	private boolean isConnected() {
	    return (connection != null && connection.isConnected());
	}
	
	private void enqueueConnect() {
	    enqueueTask(new ConnectTask());
	}
	
	/**
	 * Queues ConnectTask and then CredentialRegistrationTask, without a login; LoginTask uses this
	 * alone after credentials are rejected.
	 */
	private void enqueueReconnect() {
	    enqueueConnect();
	    enqueueTask(new CredentialRegistrationTask());
	}
	
	/**
	 * Both keys must be present. A partial pair counts as no credentials and triggers a fresh
	 * registration.
	 */
	private boolean hasCredentials() {
	    return (prefs.contains("XMPP_USERNAME") 
	            && prefs.contains("XMPP_PASSWORD"));
	}
	
	/**
	 * commit writes synchronously, so the next CredentialRegistrationTask sees no credentials. The
	 * in-memory username and password are left as they were until a new registration succeeds.
	 */
	private void clearCredentials() {
	    prefsEditor.remove("XMPP_USERNAME");
        prefsEditor.remove("XMPP_PASSWORD");
        prefsEditor.commit();
	}
	
	private boolean isAuthenticated() {
	    // Authenticated here implies connected. Every send task checks this before using the
	    // connection and otherwise just advances the queue.
	    return (connection != null && connection.isConnected() && connection.isAuthenticated());
	}
	
    /**
     * Queues the connect, credential registration and login tasks on the
     * task executor.
     */
	private void enqueueLogin(ConnectionCallback callback, ConnectionListener connectionListener) {
	    // Order matters: ConnectTask creates the connection, CredentialRegistrationTask needs it
	    // to register, and LoginTask uses the registered credentials. Calling this often is cheap,
	    // because ConnectTask skips when connected, registration skips when credentials are
	    // stored, and LoginTask only reports onReconnected when already authenticated.
	    enqueueReconnect();
	    enqueueTask(new LoginTask(callback, connectionListener));
	}

	/**
	 * Sends a user key registration packet to the server. 
	 */
    public void registerUserKey(final String orgProvId, final String appProvId, final String deviceId, 
            final boolean forceRegistration, final SdkAppRegistrationCompletedListener listener, 
            final ConnectionCallback connectionCallback) {
        // While the reconnect thread runs, the device is reported as offline.
        boolean reconnecting;
        synchronized (threadLock) {
            reconnecting = (connectionThread.isAlive() && !connectionThread.isInterrupted());
        }
        // Reports failure at once without queuing anything, so no login is attempted while the
        // reconnect thread handles recovery.
        if (reconnecting) { 
            if (listener != null) {
                listener.onRegistrationCompleted(orgProvId, appProvId, deviceId, false, 4504,
                        "Could not register the user key because the device is offline");
            }
            
            return;
        }

	    // The caller's connectionCallback is handed to LoginTask, which notifies it in addition to
	    // the manager-wide callback.
	    enqueueLogin(connectionCallback, null);
        final RegistrationResult registration = new RegistrationResult(
                orgProvId, appProvId, deviceId, forceRegistration);
        
        // Accepts only a RegistrationResult carrying this request's packet ID, so replies to other
        // requests cannot complete this one.
        PacketFilter packetFilter = new AndFilter(new PacketIDFilter(registration.getPacketID()),
        new PacketTypeFilter(RegistrationResult.class));

        final PacketListener packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // Runs on the connection's packet-reading thread. It reports the server's verdict,
                // removes itself so it fires once, and only then releases the task queue.
                if (packet instanceof RegistrationResult) {

                    RegistrationResult registrationResult = (RegistrationResult) packet;
                    boolean registered = registrationResult.isSuccessful();
                    int responseCode = registrationResult.getErrorCode();
                    String responseMessage = registrationResult.getErrorMessage();

                    // callback to main service
                    if (listener != null) {
                        listener.onRegistrationCompleted(orgProvId, appProvId, deviceId, registered,
                                responseCode, responseMessage);
                    }

                    connection.removePacketListener(this);
                    // Queued, not run, so it executes after whatever already waits in the queue,
                    // and it closes the connection only when shouldConnect is false.
                    disconnectIfStopped();
                    
                    runNextTask();
                }
            }
        };
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
               if (isAuthenticated()) {
                   registration.setTo("registration.xmpp.push.example");
                   // The listener is added before sending so a fast reply cannot arrive
                   // unobserved.
                   connection.addPacketListener(packetListener, packetFilter);
                   connection.sendPacket(registration);
               } else {
                 // Reached when the queued login failed; the caller gets the same offline code and
                 // message as in the early return.
                 if (listener != null) {
                     listener.onRegistrationCompleted(orgProvId, appProvId, deviceId, false, 4504,
                             "Could not register the user key because the device is offline");
                 }
                 runNextTask();
               }
            }
        };
        
        enqueueTask(task);
    }
    
    /**
     * Sends a location update packet to the server.
     *
     * @param callback that is invoked when the server responds with the session id.
     */
	public void sendLocationUpdate(final String locationXml, final String ralnevanHashKey, final MainService.ResponseCallback callback) {
	    // Unlike registerUserKey, the offline case returns silently, and callback is never
	    // invoked.
	    synchronized (threadLock) {
            if (connectionThread.isAlive() && !connectionThread.isInterrupted()) {
                return;
            }
        }

        enqueueLogin(null, null);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    final LocationUpdatePacket locationUpdate =
                            new LocationUpdatePacket(locationXml, appVersion,
                                    userAgent, ralnevanHashKey);

                    // Matches only the LocationUpdatePacket reply that carries this request's
                    // packet ID.
                    PacketFilter packetFilter = new AndFilter(
                            new PacketIDFilter(locationUpdate.getPacketID()),
                            new PacketTypeFilter(
                                    LocationUpdatePacket.class));

                    final PacketListener packetListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet)
                                {
                            if (packet instanceof LocationUpdatePacket) {
                                LocationUpdatePacket lup = (LocationUpdatePacket) packet;
                                // The session id comes from the server's reply packet, not from
                                // the request; callback may be null.
                                String userSessionId = lup.getSessionId();
                                if (callback != null) callback.onResponse(userSessionId);
                                connection.removePacketListener(this);
                                disconnectIfStopped();

                                runNextTask();
                            }
                        }
                    };

                    locationUpdate.setTo("locationupdate.xmpp.push.example");
                    connection.addPacketListener(packetListener, packetFilter);
                    connection.sendPacket(locationUpdate);
                } else {
                    // Without authentication nothing is sent and callback is not called.
                    runNextTask();
                }
            }
        };
        enqueueTask(task);
	}
	
    public void sendDeviceStatistics(final StatisticsPayload sp, final SendDeviceStatisticsListener listener) {
        // Returns silently while reconnecting, so listener.onSuccess is never called in that case.
        synchronized (threadLock) {
            if (connectionThread.isAlive() && !connectionThread.isInterrupted()) {
                return;
            }
        }
        
        enqueueLogin(null, null);
        
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    final DeviceStatisticsPacket deviceStatistics =
                            new DeviceStatisticsPacket(sp);

                    PacketFilter packetFilter= new AndFilter(
                            new PacketIDFilter(deviceStatistics.getPacketID()),
                            new PacketTypeFilter(
                                    DeviceStatisticsPacket.class));
        
                    final PacketListener packetListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet)
                                {        
                            if (packet instanceof DeviceStatisticsPacket) {
                                connection.removePacketListener(this);
                                disconnectIfStopped();
                                
                                // The queue is advanced before onSuccess, so the next task may
                                // already be running when the listener is called on the
                                // packet-reading thread.
                                runNextTask();
                                
                                if (listener != null) {
                                	listener.onSuccess();
                                }
                            }
                        }
                    };
        
                    deviceStatistics.setTo("stats.xmpp.push.example");
                    connection.addPacketListener(packetListener, packetFilter);
                    connection.sendPacket(deviceStatistics);
                } else {
                    // listener is not called when the login did not succeed.
                    runNextTask();
                }
            }
        };
        enqueueTask(task);
    }

    /**
      * Notifies server that Client received notifications.
      */
    public void sendNotificationStatistics(final List<NotificationEntry> entries) {
        synchronized (threadLock) {
            if (connectionThread.isAlive() && !connectionThread.isInterrupted()) {
                return;
            }
        }
        // An empty list sends nothing and queues nothing; the offline check above runs first.
        if (entries.size() <= 0) return;
        enqueueLogin(null, null);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated()) {
                    final NotificationStatisticsPacket notificationStatisticsPacket =
                            new NotificationStatisticsPacket(entries);

                    PacketFilter packetFilter= new AndFilter(
                            new PacketIDFilter(notificationStatisticsPacket.getPacketID()),
                            new PacketTypeFilter(NotificationStatisticsPacket.class));

                    final PacketListener packetListener = new PacketListener() {
                        @Override
                        public void processPacket(Packet packet)
                                {
                            if (packet instanceof NotificationStatisticsPacket) {
                                connection.removePacketListener(this);
                                disconnectIfStopped();
                                // No callback here: the reply only frees the queue.
                                runNextTask();
                            }
                        }
                    };
                    notificationStatisticsPacket.setTo("stats.xmpp.push.example");
                    connection.addPacketListener(packetListener, packetFilter);
                    connection.sendPacket(notificationStatisticsPacket);
                } else {
                    runNextTask();
                }
            }
        };
        enqueueTask(task);
    }


    public void start() {
		// Set before the login is queued because reconnectCallback reads it after login to decide
		// whether to register the notification listener.
		shouldConnect = true;
		enqueueLogin(reconnectCallback, connectionListener);
	}

	public void disconnectIfStopped() {
	    // Queued behind pending tasks, so a stop() takes effect only after earlier work finishes.
	    // The flag is checked when the task runs, so a start() in between keeps the connection
	    // open.
	    enqueueTask(new Runnable() {
            @Override
            public void run() {
                if (connection != null && connection.isConnected()) {
                    if (!shouldConnect) {
                        connection.removePacketListener(notificationListener);
                        connection.disconnect();
                    }
                }
                
                runNextTask();
            }
        });	    
	}

	/**
	 * Leaves the reconnect thread running; shutdown() is what interrupts it.
	 */
	public void stop() {
		shouldConnect = false;
		disconnectIfStopped();
	}

	public void registerNotificationFilter() {
		PacketTypeFilter notificationPacketFilter =
		    new PacketTypeFilter(NotificationPacket.class);
		// Requires a non-null connection. reconnectCallback calls it after every login while
		// shouldConnect is true.
		connection.addPacketListener(notificationListener, notificationPacketFilter);		
	}

	/**
	 * Final step of enqueueLogin. It logs in unless already authenticated and reports the outcome
	 * to both the manager-wide connectionCallback and the per-call callback, either of which may
	 * be null.
	 */
	private class LoginTask implements Runnable {

        private ConnectionCallback callback;
        private ConnectionListener connectionListener;
        
        public LoginTask(ConnectionCallback callback, ConnectionListener connectionListener) {
            this.callback = callback;
            this.connectionListener = connectionListener;
        }
        
        @Override
        public void run() {
            if (!isAuthenticated()) {
                try {
                    // Log in to the server.
                    connection.login(username, password, "PushClient");
                    if (connectionListener != null) {
                        // Attached after each login because ConnectTask creates a new
                        // XMPPConnection whenever the old one is not connected.
                        connection.addConnectionListener(connectionListener);
                    }

                    if (XmppManager.this.connectionCallback != null) {
                        XmppManager.this.connectionCallback.onConnected();
                    }
                    if (callback != null) {
                        callback.onConnected();
                    }
                    
                    runNextTask();
                } catch (XMPPException xmppe) {
                    final String messageStr = xmppe.getMessage();
                    // Relies on the exception message containing "401". The reconnect queued below
                    // appends a connect and a fresh credential registration behind the already
                    // queued tasks, but no login, so the new account is first used by the next
                    // enqueueLogin.
                    if (messageStr != null && messageStr.contains("401")) {
                        // The stored credentials were rejected: register new ones.
                        clearCredentials();
                        enqueueReconnect();
                    }
                    if (XmppManager.this.connectionCallback != null) {
                        XmppManager.this.connectionCallback.onConnectionError(xmppe);
                    }
                    if (callback != null) {
                        callback.onConnectionError(xmppe);
                    }
                    runNextTask();
                } catch (Exception e) {
                    // Any other failure is reported the same way, without touching the stored
                    // credentials.
                    if (XmppManager.this.connectionCallback != null) {
                        XmppManager.this.connectionCallback.onConnectionError(e);
                    }
                    if (callback != null) {
                        callback.onConnectionError(e);
                    }
                    runNextTask();
                }
            } else {
                // Already authenticated: no login is sent, but the callbacks still get
                // onReconnected, which for reconnectCallback registers the notification listener
                // again and stops the reconnect thread.
                if (connectionListener != null) {
                    connection.addConnectionListener(connectionListener);
                }
                if (XmppManager.this.connectionCallback != null) {
                    XmppManager.this.connectionCallback.onReconnected();
                }
                if (callback != null) {
                    callback.onReconnected();
                }
                
                runNextTask();
            }
        }
	}
	
	/**
	 * Creates and connects a new XMPPConnection only when the current one is missing or
	 * disconnected, then registers the IQ providers for the custom namespaces.
	 */
	private class ConnectTask implements Runnable {
        
        @Override
        public void run() {
            if (!isConnected()) {
                final ConnectionConfiguration configuration = new ConnectionConfiguration(
                        "xmpp.push.example", 5222);

                // Smack's own reconnection is off, so recovery is left to ReconnectThread; SASL
                // authentication is off as well.
                configuration.setReconnectionAllowed(false);
                configuration.setSASLAuthenticationEnabled(false);

                connection = new XMPPConnection(configuration);
                
                try {
                    connection.connect();

                    // Providers are registered on the shared ProviderManager after every
                    // successful connect; each maps an element name and namespace to the parser
                    // used for incoming IQs of that kind.
                    ProviderManager pm = ProviderManager.getInstance();
                    
                    // Register the custom IQ providers.
                    pm.addIQProvider("registration",
                            "ralnevan:iq:registration", new RegistrationIQProvider());

                    pm.addIQProvider("locationupdate",
                            "ralnevan:iq:locationupdate", new LocationUpdateIQProvider());

                    pm.addIQProvider("notification",
                            "ralnevan:iq:notification", new NotificationIQProvider());

                    pm.addIQProvider("notificationstatistics",
                            "ralnevan:iq:notificationstatistics", new NotificationStatisticsIQProvider());

                    pm.addIQProvider("devicestatistics",
                            "ralnevan:iq:devicestatistics", new DeviceStatisticsIQProvider());
                } catch (XMPPException xmppe) {
                    // the following tasks find the connection unconnected
                }
                runNextTask();
            } else {
                runNextTask();
            }
        }
	    
	}
	
	/**
	 * Registers a new account in-band when no credentials are stored. Random UUID strings become
	 * the username and password, and they are saved only when the server answers with a result.
	 */
	private class CredentialRegistrationTask implements Runnable {
	    
	    @Override
	    public void run() {
	        if (!hasCredentials()) {
                final String username = UUID.randomUUID().toString();
                final String password = UUID.randomUUID().toString();
                
                final Registration reg = new Registration();
                // Accepts any IQ with this request's packet ID, so both error and result replies
                // end the task.
                PacketFilter packetFilter = new AndFilter(
                        new PacketIDFilter(reg.getPacketID()),
                        new PacketTypeFilter(IQ.class));

                final PacketListener packetListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                        if (packet instanceof IQ) {
                            IQ response = (IQ) packet;
                            // On an error reply nothing is stored, so hasCredentials stays false
                            // and the next enqueueLogin registers again with new UUIDs.
                            if (response.getType() == IQ.Type.ERROR) {
                                if (response.getError().toString().contains("409"))
                                {
                                    // conflict: nothing to do
                                }
                            } else if (response.getType() == IQ.Type.RESULT) {
                                // Preferences and fields are updated together, so the LoginTask
                                // queued next logs in with the new account.
                                prefsEditor.putString("XMPP_USERNAME", username);
                                prefsEditor.putString("XMPP_PASSWORD", password);
                                prefsEditor.commit();
                                
                                XmppManager.this.username = username;
                                XmppManager.this.password = password;
                            }
                            connection.removePacketListener(this);
                            
                            runNextTask();
                        }
                    }
                };

                // Listener first, then send, so the reply is not missed; the queue stays held
                // until the reply arrives or the 6000 ms timeout fires.
                connection.addPacketListener(packetListener, packetFilter);
                reg.setType(IQ.Type.SET);
                reg.setTo("xmpp.push.example");
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("username", username);
                attributes.put("password", password);
                reg.setAttributes(attributes);
                connection.sendPacket(reg);
	        } else {
	            runNextTask();
	        }
	    }
	}
	
	/**
	 * onConnected follows a fresh login, onReconnected a login request on a connection that was
	 * already authenticated, and onConnectionError any login failure.
	 */
	interface ConnectionCallback {
        void onConnected();
        void onReconnected();
        void onConnectionError(Exception e);
    }

    /**
     * Used by start() and ReconnectThread. A successful login registers the notification listener
     * while running and interrupts the reconnect thread; a failed one makes sure a reconnect
     * thread is running.
     */
    ConnectionCallback reconnectCallback = new ConnectionCallback() {
        @Override
        public void onConnected() {
            if (XmppManager.this.shouldConnect) {
                XmppManager.this.registerNotificationFilter();
            }
            
            synchronized (threadLock) {
                if (connectionThread.isAlive()) {
                    // The interrupt ends ReconnectThread at its next sleep or loop check.
                    connectionThread.interrupt();
                }
            }
        }
        
        @Override
        public void onReconnected() {
            if (XmppManager.this.shouldConnect) {
                XmppManager.this.registerNotificationFilter();
            }
            
            synchronized (threadLock) {
                if (connectionThread.isAlive()) {
                    connectionThread.interrupt();
                }
            }
        }
        
        @Override
        public void onConnectionError(Exception e) {
            ensureConnectionThread();
        }
    };
    
	/**
	 * Turns each notification IQ into an ordered broadcast limited to this app's package. It then
	 * queues a login and a task that acknowledges the IQ with a result packet.
	 */
	private PacketListener notificationListener = new PacketListener()
	{
	    @Override
	    public void processPacket(Packet packet) {
	        if (packet instanceof NotificationPacket) {
	            NotificationPacket notificationPacket = (NotificationPacket) packet;
	            // Only packets whose child XML carries the notification namespace are handled;
	            // others are ignored without a reply.
	            if (notificationPacket.getChildElementXML().contains("ralnevan:iq:notification")) {
	
	                String messageId = notificationPacket.getNotificationId();
	                String publisherId = notificationPacket.getCpId();
	                // Ticker text and title both come from the promotion subject, and the body
	                // becomes the details.
	                String tickerText = notificationPacket.getPromotionSubject();
	                String tickerTitle = notificationPacket.getPromotionSubject();
	                String tickerSummary = notificationPacket.getPromotionBody();
	                String url = notificationPacket.getUrl();
	                
	                Integer groupId = notificationPacket.getGroupId();
	                boolean showThumbnails = notificationPacket.getShowThumbs();

	                String actionComponent = notificationPacket.getComponent();
	                String actionLabel = notificationPacket.getLabel();
	                String actionName = notificationPacket.getAction();
	                String actionCategories = notificationPacket.getCategories();
	                String actionData = notificationPacket.getData();
	                Double locationLatitude = notificationPacket.getLocationLat();
	                Double locationLongitude = notificationPacket.getLocationLong();
	
	                Intent broadcastIntent = new Intent("com.ralnevan.android.sdk.SHOW_NOTIFICATION");
	                broadcastIntent.putExtra("NOTIFICATION_ID", messageId);
	                broadcastIntent.putExtra("NOTIFICATION_TITLE", tickerTitle);  
	                broadcastIntent.putExtra("NOTIFICATION_DETAILS", tickerSummary); 
	                broadcastIntent.putExtra("NOTIFICATION_TICKER", tickerText); 
	                broadcastIntent.putExtra("NOTIFICATION_CP_ID", publisherId); 
	                broadcastIntent.putExtra("NOTIFICATION_URL", url);
	                // Added only when present, so receivers see no group extra at all when the
	                // packet has none.
	                if (groupId != null) {
		                broadcastIntent.putExtra("NOTIFICATION_GROUP_ID", groupId);
	                }
	                broadcastIntent.putExtra("NOTIFICATION_SHOW_THUMBS", showThumbnails);
                    broadcastIntent.putExtra("NOTIFICATION_ACTION_COMPONENT", actionComponent);
                    broadcastIntent.putExtra("NOTIFICATION_ACTION_LABEL", actionLabel);
                    broadcastIntent.putExtra("NOTIFICATION_ACTION_NAME", actionName);
                    broadcastIntent.putExtra("NOTIFICATION_ACTION_CATEGORIES", actionCategories);
                    broadcastIntent.putExtra("NOTIFICATION_ACTION_DATA", actionData);
                    broadcastIntent.putExtra("NOTIFICATION_LOCATION_LATITUDE", locationLatitude);
                    broadcastIntent.putExtra("NOTIFICATION_LOCATION_LONGITUDE", locationLongitude);
                    
                    // Appending publisherId and the current time in milliseconds gives each
                    // broadcast its own data URI.
                    broadcastIntent.setData(Uri.parse("notif://notification.push.example/" + publisherId + "/"
                            + System.currentTimeMillis()));
                    broadcastIntent.setPackage(context.getPackageName());

	                // Sent with no receiver permission. Ordered delivery hands the intent to
	                // receivers one at a time in priority order.
	                context.sendOrderedBroadcast(broadcastIntent, null);	
	    			
	                // toNotificationIq throws IllegalArgumentException for result or error IQs,
	                // which ends this callback before the acknowledgement is queued.
	                final NotificationPacket result = toNotificationIq(notificationPacket);
                    result.setMessageId(messageId);
                    
                    // Make sure we are logged in before sending the result.
                    enqueueLogin(null, null);
        
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            if (isAuthenticated()) {
                                // The acknowledgement expects no reply, so the queue is released
                                // right after sending.
                                connection.sendPacket(result);
                                runNextTask();
                            } else {
                                runNextTask();
                            }
                        }
                    };

                    enqueueTask(task);
	             }
	        }
	    }
	};
	
	/**
	 * Attached after each login started by start() or ReconnectThread; close events start a
	 * reconnect thread through ensureConnectionThread.
	 */
	ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void connectionClosedOnError(Exception e) {
            // After a close on error, a reconnect thread is started even when shouldConnect is
            // false.
            if (connection != null && connection.isAuthenticated()) {
                connection.disconnect();
            }
            
            ensureConnectionThread();
        }

        @Override
        public void reconnectingIn(int arg0) {
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
        }

        @Override
        public void connectionClosed() {
            // Check whether the XMPP manager is supposed to be running.
            if (XmppManager.this.shouldConnect) {
                if (connection != null && connection.isAuthenticated()) {
                    connection.disconnect();
                }
                
                ensureConnectionThread();
            }
        }

        // Do nothing here.
        @Override
        public void reconnectionSuccessful() {
        }
    };

	/**
	 * Acts immediately rather than through the queue. It interrupts the reconnect thread and
	 * closes the connection, and leaves queued tasks and shouldConnect unchanged.
	 */
	public void shutdown() {
	    synchronized (threadLock) {
            if (connectionThread.isAlive()) {
                connectionThread.interrupt();
            }
        }
	    
	    if (connection != null && connection.isConnected()) {
            // Clean up Xmpp resources.
            connection.removePacketListener(notificationListener);
            connection.disconnect();
	    }
	}

	private void ensureConnectionThread() {
	    synchronized (threadLock) {
            // Starts a new ReconnectThread unless one is alive and not yet interrupted; a thread
            // that is interrupted but still running is replaced because it is already on its way
            // out.
            if (!connectionThread.isAlive() || connectionThread.isInterrupted()) {
                connectionThread = new ReconnectThread();
                connectionThread.start();
            }
        }
	}
	
    /**
     * Builds the result IQ that answers the given notification IQ.
     */
    private static NotificationPacket toNotificationIq(IQ iq) {
        // The result reuses the request's packet ID and swaps from and to, so the server can match
        // it to the notification it sent.
        if (iq.getType() == IQ.Type.GET
                || iq.getType() == IQ.Type.SET)
        {
            NotificationPacket result = new NotificationPacket();
            result.setType(IQ.Type.RESULT);
            result.setPacketID(iq.getPacketID());
            result.setFrom(iq.getTo());
            result.setTo(iq.getFrom());
            
            return result;
        } else {
            throw new IllegalArgumentException("IQ must be of type 'set' or 'get'. Original IQ: " + iq.toXML());
        }
    }
}
