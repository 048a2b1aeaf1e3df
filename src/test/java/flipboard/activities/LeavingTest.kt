package flipboard.activities

import android.view.MotionEvent
import flipboard.ApiServerRule
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.section.SectionEvents
import flipboard.gui.section.TimeSpentEvent
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LeavingTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun backSwipeAndPinchCloseWithTheResultAndTheTimeSpent() {
        val spent = SectionEvents.bus.events().filter { it is TimeSpentEvent }.test()
        val closed = { reader: DetailActivity ->
            reader.isFinishing && shadowOf(reader).resultCode == 3 && shadowOf(reader).resultIntent.hasExtra("pages_since_last_ad")
        }
        // Robolectric's back press finishes the activity itself, past its finish().
        val back = api.reader("news-3")
        back.onBackPressed()
        assertTrue(back.isFinishing)

        val swiped = api.reader("news-3")
        val width = swiped.window.decorView.width.toFloat()
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 100f, 0))
        swiped.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, width - 10f, 120f, 0))
        assertTrue(closed(swiped))
        assertEquals("sid/news", (spent.values().single() as TimeSpentEvent).sectionId)

        // A pinch closes when the fingers end at most 1.1 times their start apart, with no third finger.
        val pinched = api.reader("news-1")
        pinch(pinched, 400f, 300f, 450f)
        pinch(pinched, 400f, 200f, thirdFinger = true)
        assertFalse(pinched.isFinishing)
        pinch(pinched, 400f, 300f, 440f)
        assertTrue(closed(pinched))

        // A recreated reader reopens its item from the saved state, though the section lost it.
        val controller = Robolectric.buildActivity(DetailActivity::class.java, api.itemIntent("news-1")).setup()
        FlipboardManager.instance.user.sections[0].items.removeIf { it.id == "news-1" }
        controller.recreate()
        assertTrue(api.views<FlipmagDetailView>(controller.get()).isNotEmpty())

        api.online(false)
        PreferencesHolder.settingsPreferences.edit().putString("pref_key_mobile_data", "disabled").commit()
        assertTrue(api.reader("news-3").isFinishing)
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast())
    }
}
