/*
 * Checks the section toolbar on the home. With the DFP debug pref set before launch, its menu
 * gains a debug entry that opens a dialog and a settings entry that starts SettingsActivity. Its
 * FollowButton unfollows sid/news through the server and posts a SectionFollowEvent. A
 * single-section home that is not the task root shows a navigation icon and follows the section
 * again.
 */
package flipboard.gui.actionbar

import flipboard.ApiServerRule
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.SectionFollowEvent
import flipboard.service.UserEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SectionToolbarTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theSectionToolbarFollowsAndItsMenuOpensTheSettingsAndTheAdDebugMenu() {
        // Written with commit before launchHome, so the toolbar can read the pref when it builds
        // its menu.
        FlipboardManager.instance.sharedPreferences.edit().putBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", true).commit()
        val home = api.launchHome()
        val toolbar = api.views<FLToolbar>(home).first()
        assertEquals("News", toolbar.title)
        // The root home shows no navigation icon, in contrast to the single-section home below.
        assertNull(toolbar.navigationIcon)
        // Awaited because the debug entry may be added after the toolbar first shows.
        api.await { toolbar.menu.findItem(R.id.dfp_debug_menu) != null }
        toolbar.menu.performIdentifierAction(R.id.dfp_debug_menu, 0)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        toolbar.menu.performIdentifierAction(R.id.debug_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // Subscribed before the click, so test() records every follow event the bus emits from
        // here on.
        val follows = UserEventBus.instance.events().ofType(SectionFollowEvent::class.java).test()
        api.views<FollowButton>(home).first().performClick()
        api.await { FlipboardManager.instance.user.sections.none { it.remoteId == "sid/news" } }
        assertEquals("sid/news", follows.values().single().section.remoteId)
        // single() also shows that the unfollow was the only request the server received up to
        // this point.
        assertTrue(api.server.received().single().startsWith("unfollow "))

        val single = Robolectric.buildActivity(HomeCarouselActivity::class.java, HomeCarouselActivity.createIntent(home, "test",
                HomeCarouselActivity.Mode.SingleSection("sid/news", "News"))).also { shadowOf(it.get()).setIsTaskRoot(false) }.setup().get()
        api.await { api.views<FLToolbar>(single).isNotEmpty() }
        assertNotNull(api.views<FLToolbar>(single).first().navigationIcon)
        api.views<FollowButton>(single).first().performClick()
        api.await { FlipboardManager.instance.user.sections.any { it.remoteId == "sid/news" } }
        // last() is the follow event, emitted after the earlier unfollow.
        assertTrue(follows.values().last().isFollowing)
    }
}
