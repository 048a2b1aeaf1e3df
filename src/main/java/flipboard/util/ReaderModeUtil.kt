package flipboard.util

import flipboard.service.Config

object ReaderModeUtil {
    /** Whether items may be read in reader mode, as config.json says. */
    fun isEnabled(): Boolean = Config.instance.readerModeEnabled
}
