/*
 * Shared helpers that open readers the way a tap in the feed does, and that fake multi-finger
 * gestures. itemIntent waits for the user's first section and loads it until it holds 8 items. It
 * then lets ActivityNavigator build the intent from a throwaway host activity. reader() launches
 * DetailActivity with that intent. pinch builds raw MotionEvents with explicit pointer ids and
 * coordinates.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import flipboard.ApiServerRule
import flipboard.service.FlipboardManager
import flipboard.service.updateSection
import flipboard.util.ActivityNavigator
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The intent that a tap on an item of the news section (both pages of its feed loaded) starts. */
fun ApiServerRule.itemIntent(itemId: String): Intent {
    await { FlipboardManager.instance.user.sections.isNotEmpty() }
    val section = FlipboardManager.instance.user.sections[0]
    // updateSection runs with false only while the section is empty and with true only while it
    // has fewer than 8 items. Items already loaded earlier in a test are reused, and waiting for
    // !isUpdating keeps the two loads from overlapping.
    if (section.items.isEmpty()) updateSection(section, false)
    await { section.items.isNotEmpty() && !section.isUpdating }
    if (section.items.size < 8) updateSection(section, true)
    await { section.items.size == 8 }
    val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    // findItem is asserted non-null, so an id outside the loaded items throws here.
    ActivityNavigator.openItem(host, section, section.findItem(itemId)!!, "feed")
    return shadowOf(host).nextStartedActivity
}

fun ApiServerRule.reader(itemId: String): DetailActivity = Robolectric.buildActivity(DetailActivity::class.java, itemIntent(itemId)).setup().get()

/** Two fingers down the start distance apart, moved to each distance, then one lifted; a third finger first if asked. */
fun pinch(activity: Activity, start: Float, vararg distances: Float, thirdFinger: Boolean = false) {
    // Every pointer lies on y = 100 and pointer i gets id i. The first finger stays at x = 0, so
    // the second finger's x alone is the distance between fingers.
    val event = { action: Int, xs: List<Float> ->
        val properties = xs.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        val coords = xs.map { x -> MotionEvent.PointerCoords().apply { this.x = x; y = 100f } }.toTypedArray()
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    val down = MotionEvent.ACTION_POINTER_DOWN
    event(MotionEvent.ACTION_DOWN, listOf(0f))
    // Shifting the pointer index into the action tells which pointer goes down or up: index 1 for
    // the second finger, 2 for the third.
    event(down or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, start))
    if (thirdFinger) event(down or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, start, 50f))
    distances.forEach { event(MotionEvent.ACTION_MOVE, listOf(0f, it)) }
    // The second finger lifts at the last distance; distances must not be empty or last() throws.
    event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, distances.last()))
}
