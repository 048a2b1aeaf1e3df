package flipboard.gui

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty

/** A view of the activity's content, looked up by its id when read. */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = ReadOnlyProperty { activity, _ -> activity.findViewById<V>(id) }
