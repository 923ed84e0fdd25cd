package org.torvevan.eBSR.utils;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Carries the result of the sync requests, true on success. Subscribers get only the results set
 * after they subscribed.
 */
public class NetworkRequestObserver {
    private final PublishSubject<Boolean> success = PublishSubject.create();

    public Observable<Boolean> isSuccess() {
        return success;
    }

    public void setState(boolean newState) {
        success.onNext(newState);
    }
}
