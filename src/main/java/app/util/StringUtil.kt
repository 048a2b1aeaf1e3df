package app.util

object StringUtil {
    /** A menu or button title: the text with its first letter in upper case. */
    fun formatTitle(text: String): CharSequence = text.replaceFirstChar { it.uppercaseChar() }
}
