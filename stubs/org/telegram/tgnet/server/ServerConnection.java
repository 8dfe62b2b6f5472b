/*
 * Stands in for the native network library and its connection to the messenger's server, which aren't part of
 * this project: one client session that hands request objects to the in-process Server (no wire format) and
 * receives the updates that the server pushes.
 */
package org.telegram.tgnet.server;

import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class ServerConnection {
    public interface Delegate {
        void onUpdates(TLRPC.Updates updates);
    }

    final Delegate delegate;
    final String deviceModel;
    final String platform;
    final String systemVersion;
    final long hash = Server.random.nextLong();
    final ArrayList<TLRPC.Updates> pendingUpdates = new ArrayList<>();
    final HashMap<Long, TreeMap<Integer, byte[]>> uploads = new HashMap<>();
    long userId;
    int dateActive;
    boolean connected;
    boolean online;

    public ServerConnection(String deviceModel, String platform, String systemVersion, Delegate delegate) {
        this.deviceModel = deviceModel;
        this.platform = platform;
        this.systemVersion = systemVersion;
        this.delegate = delegate;
    }

    public long connect(boolean online) {
        return Server.get().connect(this, online);
    }

    public void disconnect() {
        Server.get().disconnect(this);
    }

    public void setUserId(long id) {
        Server.get().setUserId(this, id);
    }

    public long getServerTime() {
        return Server.get().currentTimeMillis();
    }

    public TLObject invoke(TLObject request) {
        return Server.get().invoke(this, request);
    }
}
