package flipboard.gui.section

/** The events of the section pages and the items read from them: the one SectionEventBus. */
object SectionEvents {
    @JvmField
    val bus = SectionEventBus
}

/** The time, in milliseconds, that the user spent with an item of the section. */
class TimeSpentEvent(val sectionId: String, val durationMillis: Long)

/** The time, in milliseconds, that the user spent with a video item of the section. */
class ItemTimeSpentEvent(val sectionId: String, val durationMillis: Long)
