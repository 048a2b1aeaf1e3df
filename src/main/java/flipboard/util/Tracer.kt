package flipboard.util

/** Marks points that the app passes, in the log of a debuggable build. */
object Tracer {
    private val log = Log2.create("trace")

    @JvmStatic
    fun mark(name: String) = log.debug { name }
}
