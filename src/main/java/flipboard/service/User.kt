package flipboard.service

import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.model.ValidSectionLink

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
    private var accounts: Map<String, Account> = emptyMap()

    fun hasUid(): Boolean = uid != null

    fun isAnonymous(): Boolean = anonymous

    val isLoggedIn: Boolean
        get() = !anonymous

    fun getMagazine(remoteId: String?): Magazine? = magazines.find { it.remoteid == remoteId }

    fun getAccount(service: String): Account? = accounts[service]

    /** The section that a link opens: one of the user's, else the one kept for the link. */
    fun getSectionByLink(link: ValidSectionLink): Section = sections.find { it.remoteId == link.remoteId }
            ?: linkedSections.getOrPut(link.remoteId) { Section(link.remoteId, link.title) }

    /** Whether a flip-layout section opens on a cover page before its items. */
    fun isFirstFlipPageEnabled(): Boolean = PreferencesHolder.userPreferences.getBoolean("first_flip_page_enabled", true)

    /** Takes the state that the API server answered, keeping the sections that are loaded already. */
    internal fun setState(state: UserState.Data) {
        sections = state.tocSections.map { toc -> sections.find { it.remoteId == toc.remoteid } ?: Section(toc.remoteid, toc.title) }
        accounts = state.accounts.associateBy { it.service }
        magazines = state.magazines
        isLikingPrivate = state.privateLikes
    }
}

/** An account of the user's on a service. */
class Account {
    var service: String = ""
    var profileImageUrl: String? = null
}
