package flipboard.service

/** The config values for thanks and TV, such as its URLs, from config.json. */
object ThanksUrlProvider {
    val instance: Config
        get() = Config.instance

    @JvmStatic
    fun config(): Config = Config.instance
}
