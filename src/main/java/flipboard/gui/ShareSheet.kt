/*
 * Builds a share sheet from the user's magazines. Init inflates the view and adds one tappable row
 * per magazine. Pick stores the chosen magazine, marks only its row as selected, reveals the
 * caption and flip button, and tells the layout listener. The flip button passes the chosen
 * magazine, the item's source URL and type, and the caption to ShareHelper.shareToMagazine, whose
 * completion calls the done listener if one is set by then.
 */
package flipboard.gui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.app.R
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ShareHelper

/**
 * The share sheet: the user picks one of their magazines, which shows the caption box and the flip
 * button (a change of the sheet's layout), then flips the item there with the caption.
 */
class ShareSheet(private val activity: Activity, section: Section?, private val item: FeedItem, caption: String?, navFrom: String,
                 private val layoutChangeListener: OnLayoutChangeListener) {
    interface OnLayoutChangeListener {
        fun onLayoutChanged()
    }

    interface OnDoneListener {
        fun onDone()
    }

    /**
     * Inflated with no parent; the caller adds this view where the sheet shows.
     */
    val view: View = LayoutInflater.from(activity).inflate(R.layout.share_sheet, null)
    private val captionText: TextView = view.findViewById(R.id.share_sheet_caption)
    private val flipButton: View = view.findViewById(R.id.share_sheet_flip)
    /**
     * Null until a row is picked; the flip button sends whatever it holds at the tap.
     */
    private var magazine: Magazine? = null
    private var doneListener: OnDoneListener? = null

    init {
        captionText.text = caption
        val magazines = view.findViewById<LinearLayout>(R.id.share_sheet_magazines)
        for (magazine in FlipboardManager.instance.user.magazines) {
            val row = LayoutInflater.from(activity).inflate(R.layout.share_sheet_magazine, magazines, false) as TextView
            row.text = magazine.title
            row.setOnClickListener { pick(magazine, row) }
            magazines.addView(row)
        }
        flipButton.setOnClickListener {
            // The caption is read at tap time, so the share gets the text the box holds then, not
            // the caption the sheet opened with.
            ShareHelper.shareToMagazine(activity, magazine, item.sourceURL, captionText.text.toString(), item.type) { doneListener?.onDone() }
        }
    }

    private fun pick(magazine: Magazine, row: View) {
        this.magazine = magazine
        (row.parent as LinearLayout).let { rows -> (0 until rows.childCount).forEach { rows.getChildAt(it).isSelected = rows.getChildAt(it) === row } }
        captionText.visibility = View.VISIBLE
        flipButton.visibility = View.VISIBLE
        // Called after the caption and button appear, so the host can size the sheet anew.
        layoutChangeListener.onLayoutChanged()
    }

    fun setOnDoneListener(listener: OnDoneListener) {
        doneListener = listener
    }
}
