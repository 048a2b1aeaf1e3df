/*
 * Stacks a spinner and a no-items message at the centre of the frame, and the two show methods
 * switch which one is visible. Both are visible until the first call, because init sets no
 * visibility.
 */
package flipboard.gui.section

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import core.res.R
import flipboard.service.Section

/** Stands for a section while it loads, or once it turned out to have nothing to show. */
class SectionStateView(context: Context, section: Section, extras: Any?, navFrom: String?, inverted: Boolean) : FrameLayout(context) {
    private val loading = ProgressBar(context)
    private val noContent = TextView(context).apply { setText(R.string.no_items) }

    init {
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(noContent, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showLoading() {
        loading.visibility = View.VISIBLE
        noContent.visibility = View.GONE
    }

    /**
     * Each method sets both views, so calls in any order leave exactly one of them visible.
     */
    fun showNoContent() {
        loading.visibility = View.GONE
        noContent.visibility = View.VISIBLE
    }
}
