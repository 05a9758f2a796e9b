/*
 * Process-wide cache of remote credentials keyed by remote id, reached through a lazily created
 * singleton; a put replaces any earlier entry for the same id, a get of an unknown id returns
 * null, and the concurrent map rejects null ids or values with a NullPointerException.
 */
package com.zenmedex.wfexecutor.remote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteCredentialsStore {

    /**
     * Local cache of remote credentials by remote id
     */
    private final Map<String, RemoteCredentials> localMap = new ConcurrentHashMap<>();

    private static RemoteCredentialsStore remoteCredentialsStore;

    public static RemoteCredentialsStore getInstance() {
        // The lock is taken only while no instance exists, and the second check inside it stops
        // two racing callers from each creating one.
        if (remoteCredentialsStore == null) {
            synchronized (RemoteCredentialsStore.class) {
                if (remoteCredentialsStore == null) {
                    remoteCredentialsStore = new RemoteCredentialsStore();
                }
            }
        }
        return remoteCredentialsStore;
    }

    private RemoteCredentialsStore() {

    }

    public void put(String remoteId, RemoteCredentials remoteCredentials) {
        localMap.put(remoteId, remoteCredentials);
    }

    public RemoteCredentials get(String remoteId) {
        return localMap.get(remoteId);
    }

}
