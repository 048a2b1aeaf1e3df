package core.util.rx

import core.toolbox.rx.ObserverAdapter

/** Another name of [ObserverAdapter], the observer that asks nothing of what it observes. */
open class SimpleObserver<T : Any> : ObserverAdapter<T>()
