package core.toolbox.rx

import io.reactivex.rxjava3.core.MaybeObserver
import io.reactivex.rxjava3.observers.DisposableObserver

/** An observer that asks nothing of what it observes: the work is done in the chain before it. */
open class ObserverAdapter<T : Any> : DisposableObserver<T>(), MaybeObserver<T> {
    override fun onNext(t: T) {}

    override fun onSuccess(t: T) {}

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
