package flipboard.service

import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.model.ValidSectionLink
import flipboard.model.WebLink

/** The user of the app: an account on the API server, anonymous until a login. */
class User(@JvmField var uid: String? = null, private var anonymous: Boolean = true) {
    /** The sections of the user's table of contents, as the API server keeps them. */
    var sections: List<Section> = emptyList()
        private set
    /** The magazines that the user flips links into. */
    var magazines: List<Magazine> = emptyList()
        private set
    var isLikingPrivate = false
        private set
    /** The sections opened from links, kept so that a link opens the same section again. */
    private val linkedSections = HashMap<String, Section>()
    private val accounts = HashMap<String, Account>()
    /** Whether the user may be shown the TV pitch, as the API server keeps it. */
    var isTvPitchEnabled = false
        private set

    /** Signed in to a flipboard account. */
    val isLoggedIn: Boolean
        get() = !anonymous

    fun hasUid(): Boolean = uid != null

    fun isAnonymous(): Boolean = anonymous

    fun getMagazine(remoteId: String?): Magazine? = magazines.find { it.remoteid == remoteId }

    fun getAccount(service: String): Account? = accounts[service]

    /** The service's pages on the web for the user's account there. */
    fun getWebLinks(service: String): List<WebLink> = getAccount(service)?.webLinks ?: emptyList()

    /** Adds the account that a sign-in to its service gave, telling of it on the user event bus. */
    fun addAccount(account: Account) {
        accounts[account.service] = account
        UserEventBus.instance.emit(AccountAddedEvent(account))
    }

    fun removeAccount(service: String) {
        accounts.remove(service)?.let { UserEventBus.instance.emit(AccountRemovedEvent(it)) }
    }

    /** The section that a link opens: one of the user's, else the one kept for the link. */
    fun getSectionByLink(link: ValidSectionLink): Section = sections.find { it.remoteId == link.remoteId }
            ?: linkedSections.getOrPut(link.remoteId) { Section(link.remoteId, link.title) }

    /** Keeps a section that the user opened from outside, so that its link opens it again. */
    fun addSection(section: Section) {
        linkedSections[section.remoteId] = section
    }

    /** Whether a flip-layout section opens on a cover page before its items. */
    fun isFirstFlipPageEnabled(): Boolean = PreferencesHolder.userPreferences.getBoolean("first_flip_page_enabled", true)

    /** Takes the state that the API server answered, keeping the sections that are loaded already. */
    internal fun setState(state: UserState.Data) {
        sections = state.tocSections.map { toc -> sections.find { it.remoteId == toc.remoteid } ?: Section(toc.remoteid, toc.title) }
        magazines = state.magazines
        isLikingPrivate = state.privateLikes
        accounts.clear()
        state.accounts.associateByTo(accounts) { it.service }
        isTvPitchEnabled = state.tvPitchEnabled
    }

    /** The section that a person's link, or an author's, opens. */
    fun getSectionFromLink(link: FeedSectionLink): Section = getSectionByLink(ValidSectionLink(link.remoteid ?: "", link.title))

    /** Signed in to the service. */
    fun isLoggedIn(service: String?): Boolean = service != null && getAccount(service) != null
    /** The section with the id: one of the user's, else the one kept for it. */
    fun getSectionById(remoteId: String): Section = getSectionByLink(ValidSectionLink(remoteId, null))
}

/** An account of the user's on a service. */
class Account {
    var service: String = ""
    var profileImageUrl: String? = null
    var displayName: String? = null
    var avatarUrl: String? = null
    /** A thanks account's subscription: "none", "all" or another status. */
    var subscriptionStatus: String? = null
    var webLinks: List<WebLink> = emptyList()
}
