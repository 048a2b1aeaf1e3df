package flipboard.service

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import flipboard.model.ConfigService
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.File

/**
 * The app-wide services: its context, network, API client and the API server's config files.
 */
class FlipboardManager(context: Context, handler: Handler, mainThread: Thread, networkInterceptor: Interceptor?) {
    val appContext: Context = context.applicationContext
    val cacheDir: File get() = appContext.cacheDir
    val assets: AssetManager get() = appContext.assets
    val networkManager: NetworkManager
    val flapClient: FlapClient
    private val configFiles = HashMap<String, ConfigFile>()

    init {
        instance = this
        val client = OkHttpClient.Builder().apply { networkInterceptor?.let { addNetworkInterceptor(it) } }.build()
        networkManager = NetworkManager(appContext, client)
        flapClient = FlapClient(client, appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "")
    }

    fun getConfigFile(filename: String): ConfigFile = synchronized(configFiles) {
        configFiles.getOrPut(filename) { ConfigFile(StaticFileInfo.forFilename(filename)) }
    }

    fun getConfigService(id: String): ConfigService? = ServiceRegistry.servicesById[id]

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set
    }
}
