package flipboard.model

/**
 * A service of services.json: a source of content that a user may connect to.
 */
class ConfigService {
    var id: String = ""
    var name: String? = null
    @JvmField
    var showSignIn: Boolean = false
    @JvmField
    var subscribeWebLink: String? = null
    var contentDomainURLs: List<String>? = null
    var whitelistedDeviceNames: List<String>? = null

    /** Set on the services that came from the server's services.json. */
    var fromServer: Boolean = false

    /** The title of sharing an item to the service. */
    fun singularShareItemString(): String = "share on ${name ?: id}"
}

/** The contents of services.json. */
class ConfigServices {
    var services: List<ConfigService> = emptyList()
}
