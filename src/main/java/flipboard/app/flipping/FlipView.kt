package flipboard.app.flipping

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import flipboard.gui.flipping.FlipConfig
import kotlin.math.abs

/**
 * Shows one page at a time and flips to the next or the previous page on a vertical swipe, without
 * 3-D rendering: the page under the finger follows the swipe's progress. Its listeners hear the
 * progress of each flip, from 0 to 1, and the page that a flip selects; FlipEvents tells of each
 * flip. A flip completes once the swipe went the cancel distance.
 */
open class FlipView @JvmOverloads constructor(context: Context, config: FlipConfig = FlipConfig.defaultConfig()) : FrameLayout(context) {
    private val pages = ArrayList<View>()
    private val flipProgressListeners = ArrayList<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = ArrayList<(Int, Boolean) -> Unit>()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var blockParentTouchesAfterFirstPage = false
    private var downY = 0f
    private var flipping = false
    private val cancelDistance = (config.cancelDistanceDp * resources.displayMetrics.density).toInt()
    @JvmField
    protected val longCancelDistance = (config.longCancelDistanceDp * resources.displayMetrics.density).toInt()
    /** Whether flipping back from the first page asks for a refresh. */
    var shouldHaveFlipToRefresh = true
    /** The flips under way: one while a finger drags a page. */
    var runningFlips = 0
        private set

    var currentViewIndex = 0
        private set

    val numberOfPages: Int get() = pages.size

    init {
        // Lets a swipe refresh layout around it pass the block of parent touches on.
        isNestedScrollingEnabled = true
    }

    /** Adds the page at the index, at the end by default. */
    @JvmOverloads
    fun addPage(page: View, index: Int = pages.size) {
        page.visibility = if (index == currentViewIndex && pages.size <= currentViewIndex) View.VISIBLE else View.INVISIBLE
        pages.add(index, page)
        addView(page, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        if (page.visibility != View.VISIBLE && index <= currentViewIndex && pages.size > 1) currentViewIndex++
    }

    /** Adds the item's view as a page, at the index or at the end. */
    fun addItem(item: FlippableItem, index: Int?) = addPage(item.getView(), index ?: pages.size)

    /** The page on the screen. */
    fun getCurrentView(): FlipPage = FlipPage(pages[currentViewIndex])

    protected open fun getCancelDistance(): Int = cancelDistance

    /** Textures kept for the pages around the current one; pages here are drawn as views. */
    protected open fun getDesiredNumberOfTextures(): Int = 3

    /** Whether a flip past the last page is taken, calling onOverflip. */
    protected open fun canOverflip(): Boolean = false

    protected open fun onOverflip() {}

    /**
     * Flips a page on or back: within the current page's item while it has pages that way, else to
     * the next or previous page. Tells FlipEvents of a flip on as it completes, then of each flip's
     * end and of the flips going idle. False when there is no page that way.
     */
    fun flip(forward: Boolean): Boolean {
        val target = currentViewIndex + if (forward) 1 else -1
        val current = pages.getOrNull(currentViewIndex)
        if ((current as? FlippableItem)?.flipWithin(forward) != true) {
            if (target !in pages.indices) {
                if (forward && canOverflip()) onOverflip()
                return false
            }
            if (forward) FlipEvents.emit(this, FlipEvents.Type.FLIP_WILL_COMPLETE, FlipPage(pages[target]))
            flipTo(target)
        } else if (forward) {
            FlipEvents.emit(this, FlipEvents.Type.FLIP_WILL_COMPLETE, FlipPage(current))
        }
        FlipEvents.emit(this, FlipEvents.Type.FLIP_FINISHED, getCurrentView())
        FlipEvents.emit(this, FlipEvents.Type.FLIPS_IDLE, getCurrentView())
        return true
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
            (if (direction < 0) currentViewIndex > 0 else currentViewIndex < pages.size - 1) || pages.getOrNull(currentViewIndex)?.canScrollVertically(direction) == true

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
                runningFlips = 1
                pages[currentViewIndex].translationY = dy
                flipProgressListeners.toList().forEach { it(progress, currentViewIndex, target) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pages.getOrNull(currentViewIndex)?.translationY = 0f
                runningFlips = 0
                if (abs(dy) > getCancelDistance() && event.actionMasked == MotionEvent.ACTION_UP) {
                    if (target in pages.indices) flipProgressListeners.toList().forEach { it(1f, currentViewIndex, target) }
                    flip(dy < 0)
                } else if (target in pages.indices) {
                    flipProgressListeners.toList().forEach { it(0f, currentViewIndex, target) }
                }
            }
        }
        return true
    }
}
