/*
 * Per-account client for the server connection: getInstance lazily creates one manager per account
 * number, and each manager runs requests, connection changes and incoming updates as tasks on one
 * static network queue shared by all accounts. sendRequest hands back a token at once and performs
 * the call later on that queue; the token stays in requestGuids until the call finishes or is
 * cancelled, and only a token still present when the response arrives gets its callback.
 * Connection state and the clock offset are volatile for readers on other threads, while userId,
 * appPaused and pushConnectionEnabled are only touched inside queued tasks.
 */
package org.telegram.tgnet;

import android.os.Build;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DispatchQueue;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.server.ServerConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionsManager implements ServerConnection.Delegate {
    /**
     * Bit flags for sendRequest, tested with &, so they can be or-ed together.
     */
    public static final int RequestFlagFailOnServerErrors = 2;
    public static final int RequestFlagWithoutLogin = 8;

    public static final int ConnectionStateConnecting = 1;
    public static final int ConnectionStateConnected = 3;

    public static final int FileTypePhoto = 0x01000000;
    public static final int FileTypeFile = 0x03000000;

    private static final DispatchQueue networkQueue = new DispatchQueue("networkQueue");
    /**
     * Guarded by synchronizing on the map itself in getInstance.
     */
    private static final HashMap<Integer, ConnectionsManager> instances = new HashMap<>();
    /**
     * Static, so tokens are unique across all accounts, not just within one manager.
     */
    private static final AtomicInteger lastRequestToken = new AtomicInteger();
    private static volatile int shieldPort;

    private final int currentAccount;
    private final ServerConnection connection;
    /**
     * Maps each pending token to the guid it is bound to, 0 when unbound; the presence of a key is
     * what marks a request as still wanted.
     */
    private final ConcurrentHashMap<Integer, Integer> requestGuids = new ConcurrentHashMap<>();
    private long userId;
    private volatile long timeDifference;
    private volatile int connectionState = ConnectionStateConnecting;
    private boolean appPaused;
    private boolean pushConnectionEnabled = true;

    public static ConnectionsManager getInstance(int num) {
        synchronized (instances) {
            ConnectionsManager instance = instances.get(num);
            if (instance == null) {
                instance = new ConnectionsManager(num);
                instances.put(num, instance);
            }
            return instance;
        }
    }

    /**
     * Connecting is posted to the network queue, so the constructor does not call connect on the
     * caller's thread.
     */
    private ConnectionsManager(int account) {
        currentAccount = account;
        connection = new ServerConnection(Build.MODEL, "Android", Build.VERSION.RELEASE, this);
        networkQueue.postRunnable(this::connect);
    }

    public static void native_setShieldPort(int port) {
        shieldPort = port;
    }

    public int sendRequest(TLObject object, RequestDelegate onComplete) {
        return sendRequest(object, onComplete, 0);
    }

    /**
     * The token is registered before the task is posted, so a cancelRequest made right after this
     * returns already finds it and the queued invoke skips the call.
     */
    public int sendRequest(TLObject object, RequestDelegate onComplete, int flags) {
        int token = lastRequestToken.incrementAndGet();
        requestGuids.put(token, 0);
        networkQueue.postRunnable(() -> invoke(token, object, onComplete, flags));
        return token;
    }

    private void invoke(int token, TLObject object, RequestDelegate onComplete, int flags) {
        if (!requestGuids.containsKey(token)) {
            return;
        }
        TLObject response;
        // Without a signed-in user, a request lacking RequestFlagWithoutLogin never reaches the
        // server; it gets a local 401 AUTH_KEY_UNREGISTERED error through the same callback path,
        // and being in this branch it does not trigger the logout check below.
        if (userId == 0 && (flags & RequestFlagWithoutLogin) == 0) {
            TLRPC.TL_error error = new TLRPC.TL_error();
            error.code = 401;
            error.text = "AUTH_KEY_UNREGISTERED";
            response = error;
        } else {
            // Reconnects on demand when the state is still connecting, which is the initial value
            // and what a pause with push disabled sets.
            if (connectionState != ConnectionStateConnected) {
                connect();
            }
            // The response is the return value of this call, so the callback below runs on this
            // same queue task after it.
            response = connection.invoke(object);
            // The session was ended elsewhere: unless it has signed in again since, the account is logged out once, as by a logout.
            if ((flags & RequestFlagWithoutLogin) == 0 && response instanceof TLRPC.TL_error && "AUTH_KEY_UNREGISTERED".equals(((TLRPC.TL_error) response).text)) {
                // userId is cleared right here on the queue so later requests take the local 401
                // path, while the UI-thread check compares against the id captured in ended.
                long ended = userId;
                userId = 0;
                AndroidUtilities.runOnUIThread(() -> {
                    if (UserConfig.getInstance(currentAccount).getClientUserId() == ended) {
                        MessagesController.getInstance(currentAccount).performLogout(0);
                    }
                });
            }
        }
        // A null from remove means the request was cancelled while the call was in flight, so no
        // callback fires; removing here also turns a later cancel of this token into a no-op.
        if (requestGuids.remove(token) == null || onComplete == null) {
            return;
        }
        // The callback runs inside the network queue task; an exception it throws is logged
        // instead of propagating out of that task.
        try {
            // A TL_error, from the server or the local 401, is passed as the error with a null
            // response; anything else, including null, is passed as the response with a null
            // error.
            if (response instanceof TLRPC.TL_error) {
                onComplete.run(null, (TLRPC.TL_error) response);
            } else {
                onComplete.run(response, null);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Only drops the token, so a call already in progress still completes but its callback is
     * suppressed.
     */
    public void cancelRequest(int token, boolean notifyServer) {
        requestGuids.remove(token);
    }

    public void bindRequestToGuid(int requestToken, int guid) {
        // replace only changes an existing entry, so binding a token that already completed or was
        // cancelled does nothing.
        requestGuids.replace(requestToken, guid);
    }

    /**
     * A ConcurrentHashMap allows removal while iterating. Passing 0 also cancels every request
     * that was never bound, since unbound tokens hold 0.
     */
    public void cancelRequestsForGuid(int guid) {
        for (Map.Entry<Integer, Integer> entry : requestGuids.entrySet()) {
            if (entry.getValue() == guid) {
                requestGuids.remove(entry.getKey());
            }
        }
    }

    @Override
    public void onUpdates(TLRPC.Updates updates) {
        networkQueue.postRunnable(() -> MessagesController.getInstance(currentAccount).processUpdates(updates, false));
    }

    private void connect() {
        // The value from connect is treated as the server clock in milliseconds: if it returns
        // 1_000_005_000 while the local clock reads 1_000_000_000, timeDifference is 5000 and
        // getCurrentTimeMillis runs 5 seconds ahead of the device.
        timeDifference = connection.connect(!appPaused) - System.currentTimeMillis();
        setConnectionState(ConnectionStateConnected);
    }

    /**
     * Posts a notification only on an actual change; the new value is readable through
     * getConnectionState before the UI-thread notification runs.
     */
    private void setConnectionState(int state) {
        if (connectionState == state) {
            return;
        }
        connectionState = state;
        AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateConnectionState));
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getCurrentTime() {
        return (int) (getCurrentTimeMillis() / 1000);
    }

    public long getCurrentTimeMillis() {
        return System.currentTimeMillis() + timeDifference;
    }

    /**
     * Applied inside a queued task, so requests posted before this call still see the old id.
     */
    public void setUserId(long id) {
        networkQueue.postRunnable(() -> {
            userId = id;
            connection.setUserId(id);
        });
    }

    /**
     * Pausing disconnects only when push is disabled, dropping the state to connecting; resuming,
     * or pausing with push enabled, calls connect, which passes !appPaused to the connection.
     */
    public void setAppPaused(boolean value, boolean byScreenState) {
        networkQueue.postRunnable(() -> {
            appPaused = value;
            if (value && !pushConnectionEnabled) {
                connection.disconnect();
                setConnectionState(ConnectionStateConnecting);
            } else {
                connect();
            }
        });
    }

    /**
     * Takes effect only while paused: disabling push then disconnects and enabling it reconnects;
     * in the foreground only the flag changes, and the next setAppPaused applies it.
     */
    public void setPushConnectionEnabled(boolean value) {
        networkQueue.postRunnable(() -> {
            pushConnectionEnabled = value;
            if (appPaused && !value) {
                connection.disconnect();
                setConnectionState(ConnectionStateConnecting);
            } else if (appPaused) {
                connect();
            }
        });
    }

    /**
     * Refreshes the clock offset from getServerTime without reconnecting or changing the
     * connection state.
     */
    public void updateDcSettings() {
        networkQueue.postRunnable(() -> timeDifference = connection.getServerTime() - System.currentTimeMillis());
    }
}
