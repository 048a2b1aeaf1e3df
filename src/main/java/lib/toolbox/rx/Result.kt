package lib.toolbox.rx

/** The outcome of a piece of work: its value, or null where it failed. */
class Result<T>(private val value: T?) {
    fun getValue(): T? = value
}
