package flipboard.gui.section

import core.toolbox.rx.EventStream
import io.reactivex.rxjava3.core.Observable

/** The time that the user spent in a section, told as they leave it. */
class SectionTimeSpentEvent(val remoteId: String, val durationMillis: Long)

/** The events of the sections, such as the time spent in one. */
object SectionEventBus {
    private val stream = EventStream<Any>()

    fun post(event: Any) = stream.emit(event)

    fun events(): Observable<Any> = stream.events()
}
