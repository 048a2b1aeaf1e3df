/*
 * Shows subsections as a row of text tabs that scrolls sideways, one tab per subsection, with the
 * selected tab in brand red and the others black. setSubsections rebuilds the row, and each tab's
 * click reselects the tabs before handing its subsection to the callback. setShowUnderline turns
 * on a thin red line, which onDraw paints along the bottom of the visible area.
 */
package flipboard.space

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import core.res.R
import core.toolbox.getColorCompat
import flipboard.app.views.ScrollableView
import flipboard.model.ValidSectionLink

/**
 * A section's subsections as a row of tabs, which scrolls sideways when the tabs do not fit.
 * Tapping a tab selects it and hands its subsection on.
 */
class TopicSpaceSubsectionsBar(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs), ScrollableView {
    private val tabs = LinearLayout(context)
    private val underline = Paint().apply { color = context.getColorCompat(R.color.brand_red) }
    private var showUnderline = false

    init {
        isHorizontalScrollBarEnabled = false
        // Without this the scroll view skips onDraw, so the underline would never be painted.
        setWillNotDraw(false)
        addView(tabs)
    }

    fun setShowUnderline(show: Boolean) {
        showUnderline = show
        invalidate()
    }

    fun setSubsections(subsections: List<ValidSectionLink>, selectedRemoteId: String, viewState: TopicSpaceView.ViewState,
                       onSelected: (ValidSectionLink) -> Unit) {
        tabs.removeAllViews()
        val padding = resources.getDimensionPixelSize(R.dimen.subsection_tab_padding)
        for (subsection in subsections) {
            tabs.addView(TextView(context).apply {
                text = subsection.title
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                isSelected = subsection.remoteId == selectedRemoteId
                setTextColor(context.getColorCompat(if (isSelected) R.color.brand_red else R.color.black))
                setOnClickListener {
                    for (i in 0 until tabs.childCount) {
                        val tab = tabs.getChildAt(i) as TextView
                        // Here this is the tapped TextView from apply; the cast holds because only
                        // setSubsections adds children.
                        tab.isSelected = tab === this
                        tab.setTextColor(context.getColorCompat(if (tab.isSelected) R.color.brand_red else R.color.black))
                    }
                    onSelected(subsection)
                }
            })
        }
    }

    /**
     * The bar scrolls when the tabs are wider than the space inside the padding: a 400 px bar with
     * 16 px padding on each side scrolls once the tabs pass 368 px.
     */
    override fun isScrollable(): Boolean = tabs.width > width - paddingLeft - paddingRight

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showUnderline) {
            // The canvas is shifted by the scroll, so starting at scrollX keeps the line under the
            // visible width; it is one density unit, about 1 dp, tall.
            canvas.drawRect(scrollX.toFloat(), height - resources.displayMetrics.density, (scrollX + width).toFloat(), height.toFloat(), underline)
        }
    }
}
