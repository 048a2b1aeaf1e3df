package app.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property that takes the initializer's value when it is read before being set. */
class LazyVar<T : Any>(private val initializer: () -> T) : ReadWriteProperty<Any?, T> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer().also { value = it }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
