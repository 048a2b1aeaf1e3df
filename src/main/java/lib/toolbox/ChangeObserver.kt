package lib.toolbox

/** Hears of the changes of a thing: the thing, what changed, and a value that tells more. */
interface ChangeObserver<T, M, O> {
    fun onChange(changed: T, message: M, value: O)
}
