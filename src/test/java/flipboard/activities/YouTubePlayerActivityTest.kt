/*
 * Checks the YouTube player activity for the news-6 item: its title shows, the fullscreen button
 * toggles the item toolbar, and error results lead to a dialog or a toast. A pinch then closes it,
 * and item time spent and usage are reported. The activity is launched with the intent a feed tap
 * gives plus log_usage. Time-spent events are collected from before the launch.
 */
package flipboard.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import f.d.b.e.a.b
import f.d.b.e.a.d_2
import flipboard.ApiServerRule
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.ItemTimeSpentEvent
import flipboard.gui.section.SectionEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YouTubePlayerActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theVideoPlaysInThePlayerFragmentUnderTheItemToolbar() {
        val spent = SectionEvents.bus.events().filter { it is ItemTimeSpentEvent }.test()
        val controller = Robolectric.buildActivity(YouTubePlayerActivity::class.java, api.itemIntent("news-6").putExtra("log_usage", true)).setup()
        val player = controller.get()
        api.await { api.views<TextView>(player).any { it.text == "YouTube video rye123" } }
        val toolbar = api.views<FLToolbar>(player).single()
        val fullscreen = { api.views<Button>(player).single { it.text == "Fullscreen" }.performClick(); toolbar.visibility }
        // The first click hides the toolbar and the second shows it again.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(fullscreen(), fullscreen()))

        val fragment = player.supportFragmentManager.fragments.filterIsInstance<d_2>().single()
        val dialogs = ShadowDialog.getShownDialogs().size
        // Two SERVICE_MISSING results raise only one more dialog than were shown before.
        repeat(2) { player.a(fragment, b.SERVICE_MISSING) }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        player.a(fragment, b.NETWORK_ERROR)
        assertEquals("The video could not play: NETWORK_ERROR", ShadowToast.getTextOfLatestToast())

        // Fingers 400 apart ending 300 apart close the player with result code 3, as with the
        // detail reader.
        pinch(player, 400f, 300f)
        assertTrue(player.isFinishing && shadowOf(player).resultCode == 3)
        assertEquals("sid/news", (spent.values().single() as ItemTimeSpentEvent).sectionId)
        controller.pause().stop().destroy()
        api.await { api.server.usage().any { "news-6" in it && "enter" in it } && api.server.usage().any { "news-6" in it && "exit" in it } }
    }
}
