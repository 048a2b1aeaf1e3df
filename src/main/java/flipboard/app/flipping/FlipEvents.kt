package flipboard.app.flipping

import android.view.View
import core.toolbox.rx.EventStream
import io.reactivex.rxjava3.core.Observable

/** What the flip views do: each flip as it completes and ends, and the moment no flip runs any more. */
object FlipEvents {
    private val events = EventStream<Event>()

    @JvmStatic
    fun stream(): Observable<Event> = events.events()

    internal fun emit(view: FlipView, type: Type, page: FlipPage?) = events.emit(Event(view, type, page))

    class Event(@JvmField val view: FlipView, @JvmField val type: Type, @JvmField val page: FlipPage?)

    enum class Type { FLIP_WILL_COMPLETE, FLIP_FINISHED, FLIPS_IDLE }
}

/** A page of a flip view: the view that it shows. */
class FlipPage(val child: View)

/** What a flip view shows on a page; an item with pages of its own is flipped through them first. */
interface FlippableItem {
    fun getView(): View

    /** Shows the item's next or previous page of its own, if it has one that way. */
    fun flipWithin(forward: Boolean): Boolean = false
}

/** A plain view on a page. */
class FlippableViewItem(private val view: View) : FlippableItem {
    override fun getView(): View = view
}
