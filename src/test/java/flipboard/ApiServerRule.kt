package flipboard

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import apiserver.ApiServer
import contacts.ContactsProvider
import flipboard.activities.LaunchActivity
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the API server stand-in on a copy of stubs/data and points the app's "server_baseurl"
 * setting at it. The app, booted through its manifest, lives as long as its process, a test JVM,
 * so each test starts with its settings cleared, its cache empty and the device online.
 */
class ApiServerRule : ExternalResource() {
    lateinit var data: File
    lateinit var server: ApiServer
    /** The device's contacts, the stand-in provider that holds them. */
    lateinit var contacts: ContactsProvider

    val app: Context get() = FlipboardManager.instance.appContext

    /** The device's connectivity, as a test switches it. */
    val network get() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    override fun before() {
        FlipboardManager.instance.cacheDir.listFiles()!!.forEach { it.deleteRecursively() }
        online(true)
        network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        data = Files.createTempDirectory("api-data").toFile()
        File("stubs/data").copyRecursively(data)
        server = ApiServer(data)
        PreferencesHolder.settingsPreferences.edit().clear().putString("server_baseurl", server.baseUrl()).commit()
        contacts = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    }

    override fun after() {
        server.stop()
        data.deleteRecursively()
    }

    /** Switches the device's Wi-Fi connection on or off. */
    fun online(connected: Boolean) = network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))

    /** Taps the positive button of the dialog fragment that the tag names, once it shows. */
    fun confirm(activity: FragmentActivity, tag: String) {
        await { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById<View>(android.R.id.button1).performClick()
    }

    /** Puts a static file on the server. */
    fun serve(path: String, text: String) = File(data, "static/$path").apply { parentFile!!.mkdirs() }.writeText(text)

    /** Runs the app's main thread until the condition holds, for up to five seconds. */
    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs the app's main thread for a moment, for work that shows nothing when it is done. */
    fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /** Opens the launch screen and the home that it starts, once the user's sections are in. */
    fun launchHome(): HomeCarouselActivity {
        await { FlipboardManager.instance.user.sections.isNotEmpty() }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, shadowOf(launch).nextStartedActivity).setup().get()
        await { FlipboardManager.instance.user.sections[0].items.isNotEmpty() }
        return home
    }

    /** The activity's views, all of them, of the type. */
    inline fun <reified T : View> views(activity: Activity): List<T> = all(activity.window.decorView).filterIsInstance<T>()

    fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** Ages every cached file by the given time. */
    fun ageCache(millis: Long) = FlipboardManager.instance.cacheDir.listFiles()!!.forEach {
        it.setLastModified(System.currentTimeMillis() - millis)
    }

    /** Like await, with the main thread's clock going on as time passes, as a player needs; for up to ten seconds. */
    fun awaitPlaying(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
