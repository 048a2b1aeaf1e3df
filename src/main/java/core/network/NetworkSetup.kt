package core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import okhttp3.OkHttpClient

/** Drops the client's pooled connections when the device changes networks: they lead nowhere. */
class NetworkSetup(context: Context, client: OkHttpClient) {
    init {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity.registerNetworkCallback(NetworkRequest.Builder().build(), object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = client.connectionPool().evictAll()
        })
    }
}
