package org.torvevan.eBSR.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Carries the network states: 1 no network, 2 network without internet, 3 network on, 5 server
 * reached. Subscribers get only the states set after they subscribed.
 */
public class NetworkConnectivityObserver {
    private final PublishSubject<Integer> state = PublishSubject.create();

    public Observable<Integer> getState() {
        return state;
    }

    public void setState(int newState) {
        state.onNext(newState);
    }
}
