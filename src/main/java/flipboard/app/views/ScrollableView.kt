package flipboard.app.views

/** A view that scrolls sideways, when its content is wider than it is. */
interface ScrollableView {
    fun isScrollable(): Boolean
}
