package core.json

import com.google.gson.Gson
import com.google.gson.JsonParseException

/**
 * The app's JSON reading and writing, on Gson.
 */
object JsonSerializer {
    val gson = Gson()

    /** The bytes as a T, or null when they are not JSON of that shape. */
    @JvmStatic
    fun <T> fromJson(bytes: ByteArray, type: Class<T>): T? = fromJson(String(bytes), type)

    @JvmStatic
    fun <T> fromJson(json: String?, type: Class<T>): T? = try {
        gson.fromJson(json, type)
    } catch (e: JsonParseException) {
        null
    }

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)
}
