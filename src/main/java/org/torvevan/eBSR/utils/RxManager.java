/*
 * Keeps one lazily created shared instance. The first getInstance call also creates a connectivity
 * observer and a request observer and stores them in static fields. The getters return those same
 * objects, so every caller works with the same pair.
 */
package org.torvevan.eBSR.utils;

public class RxManager {
    private static RxManager instance;
    private static NetworkConnectivityObserver networkConnectivityObserver;
    private static NetworkRequestObserver networkRequestObserver;

    public static RxManager getInstance() {
        if (instance == null) {
            instance = new RxManager();

            networkConnectivityObserver = new NetworkConnectivityObserver();
            networkRequestObserver = new NetworkRequestObserver();
        }
        return instance;
    }

    public NetworkConnectivityObserver getRxNetworkConnectivityUpdate() {
        return networkConnectivityObserver;
    }

    public NetworkRequestObserver getNetworkRequestObserver() {
        return networkRequestObserver;
    }
}
