package flipboard.gui.section

import core.toolbox.rx.EventStream
import io.reactivex.rxjava3.core.Observable

/** The events of the section pages and the items read from them. */
object SectionEvents {
    @JvmField
    val bus = Bus()

    class Bus {
        private val stream = EventStream<Any>()

        fun post(event: Any) = stream.emit(event)

        fun events(): Observable<Any> = stream.events()
    }
}

/** The time, in milliseconds, that the user spent with an item of the section. */
class TimeSpentEvent(val sectionId: String, val durationMillis: Long)

/** The time, in milliseconds, that the user spent with a video item of the section. */
class ItemTimeSpentEvent(val sectionId: String, val durationMillis: Long)
