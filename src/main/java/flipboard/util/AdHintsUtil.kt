package flipboard.util

import flipboard.model.SectionMeta

object AdHintsUtil {
    /** The first ad hint that names an ad unit. */
    fun findAdUnit(adHints: List<SectionMeta.AdHint>): SectionMeta.AdHint? = adHints.firstOrNull { !it.unit_id.isNullOrEmpty() }
}
