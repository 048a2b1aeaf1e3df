package shared.usage

import android.content.Intent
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

    /** The user opened the item: from where, and its place in a round-up carousel (-1 outside one). */
    @JvmStatic
    fun logItemEnter(item: FeedItem, section: Section?, navFrom: String?, extras: Any?, orientation: Int?, positionInRoundUp: Int) =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                    .set(UsageEvent.CommonEventData.item_id, item.id).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()

    /** The user left the item, after the time given in milliseconds. */
    @JvmStatic
    fun logItemExit(item: FeedItem, section: Section?, reachedLastPage: Boolean, pagesFlipped: Int, pageCount: Int, timeSpent: Long, navFrom: String?,
                    extras: Any?, videoViewed: Boolean, positionInRoundUp: Int) =
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.section_id, section?.remoteId)
                    .set(UsageEvent.CommonEventData.item_id, item.id).set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.time_spent, timeSpent).submit()

    /** The item was opened from outside the app, such as from a widget. */
    @JvmStatic
    fun trackExternalOpen(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.item_id, itemId).set(UsageEvent.CommonEventData.type, "widget").submit()
}
