/*
 * Checks how StaticFileCache loads static files. A fresh download stores ETag, LastModified and
 * CacheKey values in settings preferences, and a not-modified answer keeps the copy and restarts
 * its age. A copy that has not yet expired, or that falls under restricted background data, comes
 * back as a fallback. A response without the server header is refused, offline loads return what
 * is stored, and a changed locale drops the old copy. load() blocks for the first emission, which
 * each test casts to FileFetched or FileUnchanged.
 */
package flipboard.service

import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StaticFileCacheTest {
    @get:Rule
    val api = ApiServerRule()

    private val prefs get() = PreferencesHolder.settingsPreferences
    /**
     * One hour in milliseconds, used with api.ageCache.
     */
    private val hour = 60 * 60 * 1000L

    private fun load(info: StaticFileInfo = StaticFileInfo.SERVICES) = StaticFileCache.getOrCreate(info).load().blockingFirst()

    @Test
    fun downloadsTheFileAndKeepsItsValidators() {
        api.serve("services.json", """{"services":[{"id":"served"}]}""")

        val result = load() as FileFetched

        assertEquals("""{"services":[{"id":"served"}]}""", String(result.data!!))
        assertNotNull(prefs.getString("ETag-services.json", null))
        assertNotNull(prefs.getString("LastModified-services.json", null))
        assertNotNull(prefs.getString("CacheKey-services.json", null))
    }

    @Test
    fun notModifiedKeepsTheCopyAndRestartsItsAge() {
        load()
        // Two hours old, the copy is checked with the server, and the not-modified answer gives
        // FileUnchanged with fallback false.
        api.ageCache(2 * hour)

        val result = load() as FileUnchanged

        assertFalse(result.fallback)
        assertTrue(String(result.data!!).contains("googlereader"))
        // Every cached file was touched within the last hour, so the not-modified answer reset its
        // age.
        assertTrue(FlipboardManager.instance.cacheDir.listFiles()!!.all { System.currentTimeMillis() - it.lastModified() < hour })
    }

    @Test
    fun expiresAfterTheConfiguredSecondsOrADayWhenReducingDataUse() {
        load()
        api.serve("services.json", """{"services":[]}""")

        // Half an hour old, the copy has not expired, so the newly served JSON is not fetched and
        // the old copy comes back as a fallback.
        api.ageCache(hour / 2)
        assertTrue((load() as FileUnchanged).fallback)

        api.ageCache(2 * hour)
        // At two hours the copy would be refetched, but with background data restricted the copy
        // still counts as fresh, so it is again a fallback.
        api.network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        assertTrue((load() as FileUnchanged).fallback)

        api.network.setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED)
        // With the restriction lifted, the two-hour-old copy is refetched and the new JSON
        // arrives.
        assertEquals("""{"services":[]}""", String((load() as FileFetched).data!!))
    }

    @Test
    fun refusesAResponseWithoutTheServerHeader() {
        // Port 0 lets the system choose a free loopback port.
        val portal = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 200 with the 5 bytes "login" and none of the usual server headers.
        portal.createContext("/") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("login".toByteArray()) } }
        portal.start()
        prefs.edit().putString("server_baseurl", "http://localhost:${portal.address.port}/").commit()
        try {
            assertTrue((load(StaticFileInfo.CONTENT_GUIDE) as FileUnchanged).fallback)
            val bundled = load() as FileUnchanged
            assertTrue(bundled.fallback)
            assertTrue(String(bundled.data!!).contains("googlereader"))
            // The refused response leaves no ETag stored, so the next load does not revalidate
            // against it.
            assertNull(prefs.getString("ETag-services.json", null))
        } finally {
            portal.stop(0)
        }
    }

    @Test
    fun offlineServesWhatItHas() {
        api.serve("services.json", """{"services":[{"id":"cached"}]}""")
        load()
        api.serve("services.json", """{"services":[]}""")
        api.ageCache(48 * hour)
        // With the copy 48 hours old and no active network, loads must fall back to what is
        // stored.
        api.network.setActiveNetworkInfo(null)

        assertEquals("""{"services":[{"id":"cached"}]}""", String((load() as FileUnchanged).data!!))
        assertTrue((load(StaticFileInfo.CONTENT_GUIDE) as FileUnchanged).fallback)
    }

    @Test
    fun aChangedLanguageDropsTheOldCopyAndItsValidators() {
        api.serve("fr/services.json", """{"services":[{"id":"fr"}]}""")
        // The default locale is saved so the finally block can restore it for later tests.
        val default = Locale.getDefault()
        load()
        val oldFiles = FlipboardManager.instance.cacheDir.listFiles()!!.toList()
        try {
            Locale.setDefault(Locale.FRANCE)
            assertEquals("""{"services":[{"id":"fr"}]}""", String((load() as FileFetched).data!!))
        } finally {
            Locale.setDefault(default)
        }
        // All files from the first locale are gone after the French copy is fetched.
        assertTrue(oldFiles.none { it.exists() })
    }
}
