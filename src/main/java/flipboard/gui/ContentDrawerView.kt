package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import core.res.R
import flipboard.activities.FlipboardActivity

/** A drawer: its toolbar over a list of sections, or over a message in the list's place. */
class ContentDrawerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    val listAdapter = ServiceListAdapter(context as FlipboardActivity, null, null)

    override fun onFinishInflate() {
        super.onFinishInflate()
        findViewById<ListView>(R.id.menu_list_common).adapter = listAdapter
    }

    /** Shows the message in place of the list; loading tells a message shown while the list loads. */
    fun showMessage(messageRes: Int, loading: Boolean) {
        findViewById<View>(R.id.menu_list_common).visibility = View.GONE
        findViewById<TextView>(R.id.content_drawer_message).apply {
            setText(messageRes)
            visibility = View.VISIBLE
        }
    }
}
