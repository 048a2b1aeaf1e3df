package flipboard.model

import core.json.JsonSerializer

/**
 * A service of services.json: a source of content that a user may connect to.
 */
class ConfigService : ContentDrawerListItemBase() {
    @JvmField
    var id: String = ""
    var name: String? = null
    @JvmField
    var showSignIn: Boolean = false
    @JvmField
    var subscribeWebLink: String? = null
    var contentDomainURLs: List<String>? = null
    var whitelistedDeviceNames: List<String>? = null
    /** A metered service's items are free up to meteringLimit views, then only for its subscribers. */
    var meteringEnabled: Boolean = false
    var meteringLimit: Int = 0

    /** Set on the services that came from the server's services.json. */
    var fromServer: Boolean = false

    /** The title of sharing an item to the service. */
    fun singularShareItemString(): String = "share on ${name ?: id}"
    /** A copy to show in a list with an account's avatar and name. */
    fun copy(): ConfigService = JsonSerializer.gson.fromJson(JsonSerializer.toJson(this), ConfigService::class.java)

    fun displayName(): String = name ?: id
}

/** The contents of services.json. */
class ConfigServices {
    @JvmField
    var services: List<ConfigService> = emptyList()
}
