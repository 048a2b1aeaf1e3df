package shared.usage

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the app's usage events. */
object UsageLogger {
    /** An event in a section. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
            UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section.remoteId)
}
