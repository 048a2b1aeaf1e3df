/*
 * Checks storyboard cards on the home feed. For the first card layout it checks the visible texts
 * and the round publisher avatar, and that the publisher area opens the author's section. For the
 * second layout it checks the texts on the pager's next page. texts() walks every view under a
 * card with api.all and keeps only visible TextViews, so hidden labels are left out and the order
 * follows the view tree.
 */
package flipboard.gui.section.item

import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.viewpager.widget.ViewPager
import flipboard.ApiServerRule
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.FLMediaView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryboardItemViewTest {
    @get:Rule
    val api = ApiServerRule()

    private fun texts(view: android.view.View) = api.all(view).filterIsInstance<TextView>().filter { it.visibility == android.view.View.VISIBLE }.map { it.text.toString() }

    @Test
    fun storyboardCardsShowTheirPackageAndOpenTheAuthorsSection() {
        val home = api.launchHome()
        val card = api.views<StoryboardItemView>(home).single()
        assertEquals(listOf("The week in pictures", "Stories we picked for you.", "By The Editors", "5 articles", "Share"), texts(card))
        val avatar = card.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
        // The avatar counts as loaded once its drawable has become a RoundedBitmapDrawable.
        api.await { avatar.drawable is RoundedBitmapDrawable }

        card.findViewById<android.view.View>(R.id.storyboard_item_publisher_detail_container).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(HomeCarouselActivity::class.java.name, opened.component!!.className)
        // The started intent is built into a real HomeCarouselActivity, so the author's section
        // content can be waited for.
        val author = Robolectric.buildActivity(HomeCarouselActivity::class.java, opened).setup().get()
        api.await { api.views<TextView>(author).any { it.text == "How we pick stories" } }

        // After moving the pager to page 1, the test waits until a StoryboardItemV2View exists
        // before reading its texts.
        api.views<ViewPager>(home).single().currentItem = 1
        api.await { api.views<StoryboardItemV2View>(home).isNotEmpty() }
        assertEquals(listOf("Storyboard", "4 stories", "Mountains at dawn", "A storyboard of first light.", "Curated by", "The Editors", "Share"),
                texts(api.views<StoryboardItemV2View>(home).single()))
    }
}
