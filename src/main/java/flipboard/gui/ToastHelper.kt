/*
 * Shows the text in a short toast over the activity.
 */
package flipboard.gui

import android.widget.Toast
import flipboard.activities.FlipboardActivity

object ToastHelper {
    @JvmStatic
    fun show(activity: FlipboardActivity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
}
