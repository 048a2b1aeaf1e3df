/*
 * Checks that ServiceRegistry rebuilds its maps from each services.json it fetches, and keeps the
 * old maps when a file does not parse. update() serves the JSON, ages the cache by 48 hours and
 * blocks on a refresh, so each step reads the registry after the fetch has finished.
 */
package flipboard.service

import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceRegistryTest {
    @get:Rule
    val api = ApiServerRule()

    /** Serves a new services.json and lets the app fetch it, as it does once its copy expires. */
    private fun update(json: String) {
        api.serve("services.json", json)
        api.ageCache(48 * 60 * 60 * 1000L)
        FlipboardManager.instance.getConfigFile("services.json").refresh().blockingSubscribe()
    }

    @Test
    fun registersTheServedServicesAndReparsesUpdates() {
        update("""{"services":[{"id":"twitter","contentDomainURLs":["t.co"]},{"id":"facebook","contentDomainURLs":["fb.com"]},
            {"id":"googleplus"},{"id":"weibo","contentDomainURLs":["t.co","weibo.com"]}]}""")

        // Of the four services served, only twitter and weibo are registered, in that order.
        assertEquals(listOf("twitter", "weibo"), ServiceRegistry.servicesById.keys.toList())
        assertTrue(ServiceRegistry.servicesById.values.all { it.fromServer })
        // Both twitter and weibo list t.co; weibo, listed later, is the one mapped to it.
        assertEquals("weibo", ServiceRegistry.servicesByDomain["t.co"]!!.id)
        assertEquals(setOf("t.co", "weibo.com"), ServiceRegistry.servicesByDomain.keys)

        update("""{"services":[{"id":"thanks"}]}""")
        assertEquals(setOf("thanks"), ServiceRegistry.servicesById.keys)
        // A single service with no contentDomainURLs leaves servicesByDomain empty, so nothing
        // from the previous file survives.
        assertTrue(ServiceRegistry.servicesByDomain.isEmpty())
    }

    @Test
    fun keepsTheServicesWhenTheFileIsBad() {
        update("""{"services":[{"id":"flipboard"}]}""")
        val services = ServiceRegistry.servicesById

        update("""{"services":[{"id":""")

        // assertSame requires the very same map instance, not a rebuilt equal one.
        assertSame(services, ServiceRegistry.servicesById)
    }
}
