package flipboard.activities

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import core.feed.SectionListPresenter
import core.res.R
import core.toolbox.observeOnMain
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.updateSection
import io.reactivex.rxjava3.disposables.Disposable

/**
 * The card under the TV player: the section's items, the one that plays marked. A video item
 * plays when tapped.
 */
class FeedCard(private val activity: FlipboardActivity, private val section: Section, private val navFrom: String, private var item: FeedItem?) {
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val view = ScrollView(activity).apply { addView(list) }
    private var updates: Disposable? = null

    /** Shows the section's items, loading the section first when it has none. */
    fun load() {
        updates = section.itemEventBus.events().filter { it is Section.ItemEvent.UpdateFinished }.observeOnMain().subscribe { show() }
        if (section.items.isEmpty()) {
            updateSection(section, false)
        } else {
            show()
        }
    }

    fun getView(): View = view

    /** Marks the item that plays now. */
    fun setItem(item: FeedItem?) {
        this.item = item
        show()
    }

    fun release() {
        updates?.dispose()
    }

    private fun show() {
        list.removeAllViews()
        for (entry in section.items) {
            val row = LayoutInflater.from(activity).inflate(R.layout.section_item, list, false)
            SectionListPresenter.bindItem(row, entry, section, navFrom)
            if (entry === item) {
                row.setBackgroundResource(R.color.gray_90)
            }
            list.addView(row)
        }
    }
}
