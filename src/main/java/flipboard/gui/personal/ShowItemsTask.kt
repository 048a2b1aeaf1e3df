package flipboard.gui.personal

import flipboard.model.ContentDrawerListItem
import flipboard.service.Account
import flipboard.service.FlipboardManager

/** Adds a page of a service's sections to the drawer; a page with a next one has that loaded too. */
internal class ShowItemsTask(private val callback: SectionLoadCallback, private val account: Account?, private val pageKey: String?,
                             private val items: List<ContentDrawerListItem>) : Runnable {
    override fun run() {
        items.forEach { callback.drawerView.listAdapter.add(it) }
        pageKey?.let { FlipboardManager.instance.socialService.loadSections(FlipboardManager.instance.user, callback.service, it, callback) }
    }
}
