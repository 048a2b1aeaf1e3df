package flipboard.service

import core.toolbox.rx.EventStream

/** What happens to the user. */
open class UserEvent

/** The user's state, such as the sections, was read anew from the API server. */
class UserStateChangedEvent : UserEvent()

/** The user followed or unfollowed the section. */
class SectionFollowEvent(val section: Section, val isFollowing: Boolean) : UserEvent()
/** An account was added to the user. */
class AccountAddedEvent(val account: Account) : UserEvent()

/** An account was removed from the user. */
class AccountRemovedEvent(val account: Account) : UserEvent()

/** The user signed in to a service. */
class AccountLoginEvent(val account: Account) : UserEvent()

object UserEventBus {
    @JvmField
    val instance = EventStream<UserEvent>()
}
