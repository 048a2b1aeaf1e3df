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

    /** An item was opened from the page that navFrom names. */
    @JvmStatic
    fun logItemOpened(item: FeedItem, section: Section?, navFrom: String, targetId: String?, screenOrientation: Int?) =
            itemEvent(UsageEvent.EventAction.enter, item, section, navFrom).set(UsageEvent.CommonEventData.target_id, targetId).submit()

    /** The user left an item, after the time spent on it. */
    @JvmStatic
    fun logItemViewed(item: FeedItem, section: Section?, reachedLastPage: Boolean, pagesFlipped: Int, numPages: Int, timeSpent: Long, navFrom: String, targetId: String?) =
            itemEvent(UsageEvent.EventAction.exit, item, section, navFrom).set(UsageEvent.CommonEventData.time_spent, timeSpent)
                    .set(UsageEvent.CommonEventData.num_items, numPages).set(UsageEvent.CommonEventData.target_id, targetId).submit()

    /**
     * The milestones that a video's progress (in percent) has reached, each once: 0, 25, 50, 75 and
     * 100 percent for five flags, which mark those logged.
     */
    @JvmStatic
    fun logVideoProgress(item: FeedItem, section: Section?, progress: Int, milestones: BooleanArray, navFrom: String) {
        for (i in milestones.indices) {
            val milestone = i * 100 / (milestones.size - 1)
            if (progress >= milestone && !milestones[i]) {
                milestones[i] = true
                itemEvent(UsageEvent.EventAction.progress, item, section, navFrom).set(UsageEvent.CommonEventData.progress, milestone).submit()
            }
        }
    }

    /**
     * How long a video played, in how many runs; whether a milestone was logged, how it started,
     * whether the user went on to another video from it, and what played.
     */
    @JvmStatic
    fun logVideoPlayTime(item: FeedItem, section: Section?, playTimeMs: Long, viewed: Boolean, count: Int, startMethod: String?,
                         playbackStarted: Boolean, playbackInfo: String?, navFrom: String) =
            itemEvent(UsageEvent.EventAction.play, item, section, navFrom).set(UsageEvent.CommonEventData.time_spent, playTimeMs)
                    .set(UsageEvent.CommonEventData.count, count).set(UsageEvent.CommonEventData.viewed, viewed)
                    .set(UsageEvent.CommonEventData.method, startMethod).set(UsageEvent.CommonEventData.playback_started, playbackStarted)
                    .set(UsageEvent.CommonEventData.playback_info, playbackInfo).submit()

    private fun itemEvent(action: UsageEvent.EventAction, item: FeedItem, section: Section?, navFrom: String?) =
            UsageEvent.create(action, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.item_id, item.id)
                    .set(UsageEvent.CommonEventData.section_id, section?.remoteId).set(UsageEvent.CommonEventData.nav_from, navFrom)

    /** The user opened the item: from where, and its place in a round-up carousel (-1 outside one). */
    @JvmStatic
    fun logItemEnter(item: FeedItem, section: Section?, navFrom: String?, extras: Any?, orientation: Int?, positionInRoundUp: Int) =
            itemEvent(UsageEvent.EventAction.enter, item, section, navFrom).submit()

    /** The user left the item, after the time given in milliseconds. */
    @JvmStatic
    fun logItemExit(item: FeedItem, section: Section?, reachedLastPage: Boolean, pagesFlipped: Int, pageCount: Int, timeSpent: Long, navFrom: String?,
                    extras: Any?, videoViewed: Boolean, positionInRoundUp: Int) =
            itemEvent(UsageEvent.EventAction.exit, item, section, navFrom).set(UsageEvent.CommonEventData.time_spent, timeSpent).submit()

    /** The item was opened from outside the app, such as from a widget. */
    @JvmStatic
    fun trackExternalOpen(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) =
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.item).set(UsageEvent.CommonEventData.section_id, sectionId)
                    .set(UsageEvent.CommonEventData.item_id, itemId).set(UsageEvent.CommonEventData.type, "widget").submit()
}
