package flipboard.service

import flipboard.app.LocaleHelper
import java.util.Locale

/** The language and locale in which the content guide is asked for. */
object ContentGuideLocale {
    fun language(): String = Locale.getDefault().language

    fun locale(): String = LocaleHelper.getLocaleTag()
}
