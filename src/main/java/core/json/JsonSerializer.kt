package core.json

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The app's JSON reading and writing, on Gson.
 */
object JsonSerializer {
    val gson = Gson()

    /** The bytes as a T, or null when they are not JSON of that shape. */
    fun <T> fromJson(bytes: ByteArray, type: Class<T>): T? = try {
        gson.fromJson(String(bytes), type)
    } catch (e: JsonParseException) {
        null
    }

    fun toJson(value: Any?): String = gson.toJson(value)
}
