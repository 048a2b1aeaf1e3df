package flipboard.activities

import android.content.Intent
import android.view.View
import flipboard.ApiServerRule
import flipboard.app.R
import flipboard.gui.RoadBlock
import flipboard.gui.item.WebDetailView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aMeteredItemPastItsFreeViewsShowsTheRoadBlockWhoseButtonsStartTheLogin() {
        repeat(2) { assertEquals(1, api.views<WebDetailView>(api.reader("news-7")).size) }
        val tap = { itemId: String, button: Int ->
            val reader = api.reader(itemId)
            assertTrue(api.views<WebDetailView>(reader).isEmpty())
            api.views<RoadBlock>(reader).single().findViewById<View>(button).performClick()
            reader to shadowOf(reader).nextStartedActivity
        }
        val (subscribing, subscribe) = tap("news-7", R.id.roadblock_subscribe)
        assertEquals(listOf(ServiceLoginActivity::class.java.name, "nytimes", "roadblock"),
                listOf(subscribe.component?.className, subscribe.getStringExtra("service"), subscribe.getStringExtra("extra_nav_from")))
        assertTrue(subscribe.getBooleanExtra("subscribe", false) && subscribing.isFinishing)
        val (signingIn, signIn) = tap("news-7", R.id.roadblock_sign_in)
        assertFalse(signIn.hasExtra("subscribe"))
        assertTrue(signingIn.isFinishing)

        val (journal, web) = tap("news-8", R.id.roadblock_subscribe)
        assertEquals(Intent.ACTION_VIEW to "https://example.com/journal/subscribe", web.action to web.dataString)
        assertFalse(journal.isFinishing)
    }
}
