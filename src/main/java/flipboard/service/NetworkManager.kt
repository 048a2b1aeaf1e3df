package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import core.toolbox.rx.EventStream
import flipboard.io.NetworkConnectedEvent
import flipboard.io.NetworkDisconnectedEvent
import flipboard.io.NetworkEvent
import io.reactivex.rxjava3.core.Observable
import okhttp3.OkHttpClient

/** The device's network state, from Android's ConnectivityManager, and the app's HTTP client. */
class NetworkManager(context: Context, private val client: OkHttpClient) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun client(): OkHttpClient = client

    fun isConnected(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** True when the user has turned on Android's Data Saver for a metered network. */
    fun shouldReduceDataUse(): Boolean =
            connectivity.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

    private val events = EventStream<NetworkEvent>()

    init {
        connectivity.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = events.emit(NetworkConnectedEvent())

            override fun onLost(network: Network) = events.emit(NetworkDisconnectedEvent())
        })
    }

    /** The device's network connection as it comes and goes, on the thread that tells of it. */
    fun networkEvents(): Observable<NetworkEvent> = events.events()
    /** The user's choice of mobile data use: "enabled", "wifi" (only on Wi-Fi) or "disabled". */
    fun getDataUseSetting(): String? = PreferencesHolder.settingsPreferences.getString("pref_key_mobile_data", "enabled")
}
