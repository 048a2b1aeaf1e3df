package flipboard.util

import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

/** The activity that shows the view. */
fun getActivityHelper(view: View): FlipboardActivity =
        generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<FlipboardActivity>().first()
