package flipboard.service

object ThanksUrlProvider {
    @JvmStatic
    fun config(): Config = Config.instance
}
