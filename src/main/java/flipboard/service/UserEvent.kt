package flipboard.service

import core.toolbox.rx.EventStream

/** What happens to the user. */
open class UserEvent

/** The user's state, such as the sections, was read anew from the API server. */
class UserStateChangedEvent : UserEvent()

/** The user followed or unfollowed the section. */
class SectionFollowEvent(val section: Section, val isFollowing: Boolean) : UserEvent()

object UserEventBus {
    @JvmField
    val instance = EventStream<UserEvent>()
}
