package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.ApiServerRule
import flipboard.app.R
import flipboard.app.flipping.FlipView
import flipboard.gui.RoadBlock
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.RelatedItemsView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.service.FlipboardManager
import flipboard.service.LoginUserRequest
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aTappedItemOpensInTheReaderThatRecordsTheOpenAndMarksItRead() {
        val home = api.launchHome()
        // Waits for a row showing the title, clicks the row (the text's parent) and returns the
        // next intent that the home started.
        val tap = { title: String ->
            api.await { api.views<TextView>(home).any { it.text == title } }
            (api.views<TextView>(home).first { it.text == title }.parent as View).performClick()
            shadowOf(home).nextStartedActivity
        }
        val intent = tap("City opens a new library")
        assertEquals(listOf("sid/news", "news-1", "launch"), listOf("sid", "extra_current_item", "flipboard_nav_from").map { intent.getStringExtra(it) })

        // Robolectric only records a started activity, so the reader is built from the captured
        // intent.
        val reader = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        val magazine = api.views<FlipView>(reader).single().getCurrentView().child as FlipmagDetailView
        // Once the magazine has laid out its pages, the server must log a markRead call naming
        // news-1 and a usage event for entering it.
        api.await { magazine.getPageCount() >= 3 }
        api.await { api.server.received().any { it.startsWith("markRead ") && "news-1" in it } }
        api.await { api.server.usage().any { "news-1" in it && "enter" in it } }

        // Scrolls to the list's end so that the rows of the later items are laid out before they
        // are tapped.
        api.views<RecyclerView>(home).first().let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
        val youtube = tap("Bakery wins national prize")
        // A YouTube item goes to its own player with the video id, start time included, while
        // another video item opens in the TV player.
        assertEquals(listOf(YouTubePlayerActivity::class.java.name, "sid/news", "news-6", "rye123?t=30"),
                listOf(youtube.component?.className) + listOf("sid", "extra_current_item", "youtube_video_id").map { youtube.getStringExtra(it) })
        assertEquals(TvVideoActivity::class.java.name, tap("New bike lanes downtown").component?.className)
    }

    @Test
    fun eachKindOfItemHasItsView() {
        assertEquals(1, api.views<FlipmagDetailView>(api.reader("news-1")).size)
        assertEquals(1, api.views<ImageDetailView>(api.reader("news-4")).size)

        val video = api.reader("news-5")
        // For a video item, the play button in the detail view starts the TV player.
        api.views<VideoDetailView>(video).single().findViewById<View>(R.id.detail_video_play).performClick()
        assertEquals("flipboard.activities.TvVideoActivity", shadowOf(video).nextStartedActivity.component?.className)
        assertEquals(1, api.views<WebDetailView>(api.reader("news-3")).size)
    }

    @Test
    fun aSignedInUserFindsLikeInTheReaderOpenedInTheAppAndLikesTheItem() {
        var signedIn = false
        FlipboardManager.instance.runUserRequest(LoginUserRequest(User("2001", false))).subscribe { _ -> signedIn = true }
        api.await { signedIn }
        // Builds a fresh reader and returns its toolbar menu; internally=true makes the reader not
        // a task root, as when another of the app's activities starts it.
        val menu = { internally: Boolean -> api.views<FLToolbar>(Robolectric.buildActivity(DetailActivity::class.java, api.itemIntent("news-3"))
                .also { shadowOf(it.get()).setIsTaskRoot(!internally) }.setup().get()).single().menu }
        // A reader that is a task root (opened from outside the app) offers no like, while one
        // opened within the app offers it, and using it sends a like for news-3.
        assertNull(menu(false).findItem(FLToolbar.likeMenuId))
        assertTrue(menu(true).performIdentifierAction(FLToolbar.likeMenuId, 0))
        api.await { api.server.received().any { it.startsWith("like ") && "oid=news-3" in it } }
    }

    @Test
    fun aMeteredItemPastItsFreeViewsShowsTheRoadBlockWhoseButtonsStartTheLogin() {
        // The first two opens of news-7 show its page; each later open must show the road block,
        // as tap asserts.
        repeat(2) { assertEquals(1, api.views<WebDetailView>(api.reader("news-7")).size) }
        val tap = { itemId: String, button: Int ->
            val reader = api.reader(itemId)
            assertTrue(api.views<WebDetailView>(reader).isEmpty())
            api.views<RoadBlock>(reader).single().findViewById<View>(button).performClick()
            reader to shadowOf(reader).nextStartedActivity
        }
        // Subscribe starts the login for the item's service with the subscribe flag and closes the
        // reader; sign-in starts the same login without that flag.
        val (subscribing, subscribe) = tap("news-7", R.id.roadblock_subscribe)
        assertEquals(listOf(ServiceLoginActivity::class.java.name, "nytimes", "roadblock"),
                listOf(subscribe.component?.className, subscribe.getStringExtra("service"), subscribe.getStringExtra("extra_nav_from")))
        assertTrue(subscribe.getBooleanExtra("subscribe", false) && subscribing.isFinishing)
        val (signingIn, signIn) = tap("news-7", R.id.roadblock_sign_in)
        assertFalse(signIn.hasExtra("subscribe"))
        assertTrue(signingIn.isFinishing)

        // News-8's subscribe button instead opens a web address and leaves its reader open.
        val (journal, web) = tap("news-8", R.id.roadblock_subscribe)
        assertEquals(Intent.ACTION_VIEW to "https://example.com/journal/subscribe", web.action to web.dataString)
        assertFalse(journal.isFinishing)
    }

    @Test
    fun threeOrMoreRelatedItemsMakeAPageAfterTheMagazine() {
        val flip = api.views<FlipView>(api.reader("news-1")).single()
        // With four related items, the flip view gets a second page listing their titles; empty
        // texts are dropped before comparing.
        api.await { flip.numberOfPages == 2 }
        assertEquals(listOf("More on the city", "Libraries of the region", "A history of the old library", "Rooftop gardens spread"),
                api.all(flip.getPageView(1) as RelatedItemsView).filterIsInstance<TextView>().map { "${it.text}" }.filter { it.isNotEmpty() })

        // The related feed is rewritten to three items, the last one without a title.
        File(api.data, "related/news_1.json").writeText("""{"title": "More", "items": [{"id": "r1", "type": "post", "title": "One"},
            {"id": "r2", "type": "post", "title": "Two"}, {"id": "r3", "type": "post"}]}""")
        val fewer = api.views<FlipView>(api.reader("news-1")).single()
        val magazine = fewer.getCurrentView().child as FlipmagDetailView
        api.await { magazine.getPageCount() >= 3 }
        // Waits further so that a late related page would have been added before the pages are
        // counted.
        api.settle()
        assertEquals(1, fewer.numberOfPages)
    }
}
