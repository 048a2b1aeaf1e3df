package common.util

import java.io.File
import java.net.URLConnection

object FileUtil {
    /** The file's MIME type as its name tells it, or null. */
    fun getMimeType(file: File): String? = URLConnection.guessContentTypeFromName(file.name)
}
