package core.toolbox.rx

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** A stream of events that any thread may emit and any number of subscribers follow. */
class EventStream<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun emit(event: T) = subject.onNext(event)

    fun events(): Observable<T> = subject
}
