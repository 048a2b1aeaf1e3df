package flipboard.model

/** What a section's feed tells of the section: its ad hints and whether it takes show-less requests. */
class SectionMeta {
    var adHints: List<AdHint>? = null
    var showLessSupported = false

    /** An ad unit that the section's ads come from. */
    class AdHint {
        var unit_id: String? = null
    }
}
