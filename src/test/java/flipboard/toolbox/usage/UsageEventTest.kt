/*
 * Checks that a usage event built with create, two set calls and submit reaches the test server.
 * eventAction and eventCategory must appear as top-level fields, and the set values must appear
 * under properties in the order they were set.
 */
package flipboard.toolbox.usage

import flipboard.ApiServerRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsageEventTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aSubmittedEventReachesTheServerDeflated() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
                .set(UsageEvent.CommonEventData.nav_from, "home")
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                .submit()

        // The test waits until the server has recorded an event, then reads it.
        api.await { api.server.usage().isNotEmpty() }

        // single() fails if more than one event was sent.
        val sent = api.server.usage().single()
        // The sent JSON is passed as the assertion message, so a failure shows what arrived.
        assertTrue(sent, sent.contains(""""eventAction":"enter","eventCategory":"search""""))
        assertTrue(sent, sent.contains(""""properties":{"nav_from":"home","type":"reader_mode"}"""))
    }
}
