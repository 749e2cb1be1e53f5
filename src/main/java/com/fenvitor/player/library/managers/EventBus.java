/* A bus that hands each posted item to its current observers. */
package com.fenvitor.player.library.managers;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class EventBus<T> {

    private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

    public void post(T item) {
        subject.onNext(item);
    }

    public Observable<T> observe() {
        return subject;
    }
}
