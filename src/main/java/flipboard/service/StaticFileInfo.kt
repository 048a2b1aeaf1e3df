package flipboard.service

/**
 * The static files that the API server serves, each with the asset that the app ships as its
 * fallback copy and the query parameters that its download adds.
 */
enum class StaticFileInfo(val filename: String, val bundledAssetPath: String?, val extraParams: Map<String, String> = emptyMap()) {
    CONFIG("config.json", "config.json"),
    SERVICES("services.json", "services.json"),
    CONTENT_GUIDE("contentGuide.json", "contentGuide.json");

    companion object {
        fun forFilename(filename: String) = values().first { it.filename == filename }
    }
}
