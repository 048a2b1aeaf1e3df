package flipboard.model

/** What a section's feed tells of the section: its ad hints and whether it takes show-less requests. */
class SectionMeta {
    var adHints: List<AdHint>? = null
    var showLessSupported = false
    /** The service that the section's items come from. */
    var service: String? = null

    /** An ad unit that the section's ads come from. */
    class AdHint {
        var unit_id: String? = null
    }
}
