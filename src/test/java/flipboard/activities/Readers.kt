package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import flipboard.ApiServerRule
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.util.ActivityNavigator
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The news section with both pages of its feed. */
fun ApiServerRule.news(): Section {
    await { FlipboardManager.instance.user.sections.isNotEmpty() }
    val section = FlipboardManager.instance.user.sections[0]
    if (section.items.isEmpty()) updateSection(section, false)
    await { section.items.isNotEmpty() && !section.isUpdating }
    updateSection(section, true)
    await { section.items.size == 8 }
    return section
}

/** The intent that a tap on the news item starts, with the extras given. */
fun ApiServerRule.itemIntent(itemId: String, vararg extras: Pair<String, Any>): Intent {
    val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
    ActivityNavigator.openItem(host, news(), news().findItem(itemId)!!, "feed")
    return shadowOf(host).nextStartedActivity.apply { extras.forEach { (key, value) -> if (value is Boolean) putExtra(key, value) else putExtra(key, value.toString()) } }
}

fun ApiServerRule.reader(itemId: String, vararg extras: Pair<String, Any>): DetailActivity =
        Robolectric.buildActivity(DetailActivity::class.java, itemIntent(itemId, *extras)).setup().get()

/** Two fingers down the start distance apart, moved to each distance, then one lifted; a third finger first if asked. */
fun pinch(activity: Activity, start: Float, vararg distances: Float, thirdFinger: Boolean = false) {
    val event = { action: Int, xs: List<Float> ->
        val properties = xs.indices.map { MotionEvent.PointerProperties().apply { id = it } }.toTypedArray()
        val coords = xs.map { x -> MotionEvent.PointerCoords().apply { this.x = x; y = 100f } }.toTypedArray()
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    event(MotionEvent.ACTION_DOWN, listOf(0f))
    event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, start))
    if (thirdFinger) event(MotionEvent.ACTION_POINTER_DOWN or (2 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, start, 50f))
    distances.forEach { event(MotionEvent.ACTION_MOVE, listOf(0f, it)) }
    event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), listOf(0f, distances.last()))
}
