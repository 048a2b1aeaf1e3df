package flipboard.toolbox.usage

import flipboard.service.FlipboardUsageManager

/** A usage event: what the user did, where, with the values that describe it. */
class UsageEvent private constructor(val eventAction: EventAction, val eventCategory: EventCategory) {
    val properties = LinkedHashMap<String, Any?>()

    fun set(key: CommonEventData, value: Any?): UsageEvent {
        properties[key.name] = value
        return this
    }

    /** Sends the event; it goes out at once, whether or not now asks for that. */
    @JvmOverloads
    fun submit(now: Boolean = false) = getUsageManager().submit(this)

    enum class EventAction { enter, show_find_friends, connect_find_friends, subscribe, tap_action, tap_view_on_web, tap_show_less, reload,
        exit }

    enum class EventCategory { search, toc, social, general, item, section }

    enum class CommonEventData { nav_from, type, target_id, success, num_items, method, section_id, item_id, service,
        time_spent }

    enum class EventDataType { reader_mode, flipboard_tv_pitch }

    enum class TargetId { pull_down }

    /** How the user came to what the event tells of. */
    enum class MethodEventData { tv_pitch, subscription_roadblock }

    companion object {
        lateinit var getUsageManager: () -> FlipboardUsageManager

        @JvmStatic
        fun create(action: EventAction, category: EventCategory) = UsageEvent(action, category)
    }
}
