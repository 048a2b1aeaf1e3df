package core.app.feature.flags

import flipboard.service.Config

/** Features that config.json turns on or off. */
object Experiments {
    /** Whether a section's subsections show as tabs over its list. */
    fun tabsEnabled(): Boolean = Config.instance.subsectionTabsEnabled
}
