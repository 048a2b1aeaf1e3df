package core.json

/** Model types that the app reads and writes as JSON, readied at start so that first use is quick. */
object JsonTypes {
    fun register(vararg types: Class<*>) {
        types.forEach { JsonSerializer.gson.getAdapter(it) }
    }
}
