package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import okhttp3.OkHttpClient

/** The device's network state, from Android's ConnectivityManager, and the app's HTTP client. */
class NetworkManager(context: Context, private val client: OkHttpClient) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun client(): OkHttpClient = client

    fun isConnected(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** True when the user has turned on Android's Data Saver for a metered network. */
    fun shouldReduceDataUse(): Boolean =
            connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    /** The user's choice of mobile data use: "enabled", "wifi" (only on Wi-Fi) or "disabled". */
    fun getDataUseSetting(): String? = PreferencesHolder.settingsPreferences.getString("pref_key_mobile_data", "enabled")
}
