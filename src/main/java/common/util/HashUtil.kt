package common.util

import java.security.MessageDigest

object HashUtil {

    /** The SHA-1 digest of the string's UTF-8 bytes, in lower-case hex. */
    fun sha1(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun isEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
