package shared.usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the app's usage events. */
object UsageLogger {
    /** An event in a section. */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
            UsageEvent.create(action, category).set(UsageEvent.CommonEventData.section_id, section.remoteId)

    /** An event about an item of a section, from the service that the item came from. */
    @JvmStatic
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section, item: FeedItem, service: String?): UsageEvent =
            create(category, action, section).set(UsageEvent.CommonEventData.item_id, item.id).set(UsageEvent.CommonEventData.service, service)

    /** The share sheet was opened. */
    @JvmStatic
    fun createShareEvent(sectionId: String?, navFrom: String): UsageEvent =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.nav_from, navFrom)
}
