package flipboard.app.flipping

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Shows one page at a time and flips to the next or the previous page on a vertical swipe, without
 * 3-D rendering: the page under the finger follows the swipe's progress. Its listeners hear the
 * progress of each flip, from 0 to 1, and the page that a flip selects.
 */
open class FlipView(context: Context) : FrameLayout(context) {
    private val pages = ArrayList<View>()
    private val flipProgressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var blockParentTouchesAfterFirstPage = false
    private var downY = 0f
    private var flipping = false

    var currentViewIndex = 0
        private set

    val numberOfPages: Int get() = pages.size

    init {
        // Lets a swipe refresh layout around it pass the block of parent touches on.
        isNestedScrollingEnabled = true
    }

    fun addPage(page: View) {
        page.visibility = if (pages.size == currentViewIndex) View.VISIBLE else View.INVISIBLE
        pages += page
        addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    fun removeAllPages() {
        pages.clear()
        removeAllViews()
    }

    fun getPageView(index: Int): View? = pages.getOrNull(index)

    /** Shows the page; fadeIn says that it was chosen without a flip. */
    fun flipTo(index: Int, fadeIn: Boolean = false) {
        if (index !in pages.indices) return
        pages.getOrNull(currentViewIndex)?.visibility = View.INVISIBLE
        pages[index].apply { visibility = View.VISIBLE; translationY = 0f }
        currentViewIndex = index
        pageSelectedListeners.toList().forEach { it(index, fadeIn) }
    }

    fun addFlipProgressListener(listener: (Float, Int, Int) -> Unit) { flipProgressListeners += listener }

    fun removeFlipProgressListener(listener: (Float, Int, Int) -> Unit) { flipProgressListeners -= listener }

    fun addPageSelectedListener(listener: (Int, Boolean) -> Unit) { pageSelectedListeners += listener }

    fun removePageSelectedListener(listener: (Int, Boolean) -> Unit) { pageSelectedListeners -= listener }

    /** Past the first page, a swipe belongs to the flip view and not to a pager around it. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    override fun canScrollVertically(direction: Int): Boolean =
            if (direction < 0) currentViewIndex > 0 else currentViewIndex < pages.size - 1

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                flipping = false
                if (blockParentTouchesAfterFirstPage && currentViewIndex > 0) {
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_MOVE -> flipping = abs(event.y - downY) > touchSlop
        }
        return flipping
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val dy = event.y - downY
        // Swiping up flips to the next page, down to the previous one.
        val target = if (dy < 0) currentViewIndex + 1 else currentViewIndex - 1
        val progress = if (height > 0) (abs(dy) / height).coerceAtMost(1f) else 1f
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> if (target in pages.indices) {
                pages[currentViewIndex].translationY = dy
                flipProgressListeners.toList().forEach { it(progress, currentViewIndex, target) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pages.getOrNull(currentViewIndex)?.translationY = 0f
                if (target in pages.indices && abs(dy) > touchSlop && event.actionMasked == MotionEvent.ACTION_UP) {
                    flipProgressListeners.toList().forEach { it(1f, currentViewIndex, target) }
                    flipTo(target)
                } else if (target in pages.indices) {
                    flipProgressListeners.toList().forEach { it(0f, currentViewIndex, target) }
                }
            }
        }
        return true
    }
}
