package flipboard.service

import core.json.JsonSerializer

/**
 * The values that the API server's config.json sets, with plain defaults for the ones it leaves
 * out. Read again whenever a new config.json is fetched.
 */
class Config {
    var refetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    var showThanks = false
    var showThanksForNonSamsungDevices = false
    var flipboardTvWatchViewSubscriptionCtaDisplayPacing = 0
    var flipboardTvInFeedSubscriptionCtaDisplayPacingMillis = 0L
    var prerollVideoMinAppVersion: String? = null
    var prerollVideoAdPacingMinSecondsBetweenAds = 0L
    var prerollVideoAdPacingPercentToCallAd = 0
    var disableConsentCCPA = false
    var disableMoPubMediation = false
    var subsectionTabsEnabled = true
    var flipOSectionListEnabled = false
    var readerModeEnabled = true
    var showLessEnabled = true
    var disableSignOut = false
    var manageThanksResubscriptionUrl: String? = null
    var manageThanksSubscriptionsUrl: String? = null
    var manageThanksResubscriptionDevUrl: String? = null
    var manageThanksSubscriptionsDevUrl: String? = null
    /** How many of the contacts' e-mail addresses one lookup of people asks about. */
    var maxNumberEmailsPerLookupRequest = 50
    /** Items open with their extended content, such as related items. */
    var extendedContentEnabled = false

    companion object {
        @Volatile
        private var current: Config? = null

        @JvmStatic
        val instance: Config
            get() = current ?: load()

        @Synchronized
        private fun load(): Config {
            current?.let { return it }
            // The defaults serve while config.json itself loads: its cache asks for them.
            current = Config()
            val file = FlipboardManager.instance.getConfigFile("config.json")
            file.updates().subscribe { current = parse(it) }
            return parse(file).also { current = it }
        }

        private fun parse(file: ConfigFile) = file.readBytes()?.let { JsonSerializer.fromJson(it, Config::class.java) } ?: Config()
    }
}
