package flipboard.gui

import android.os.Bundle
import android.view.View

/** The content of a tab: its view, and the calls as the user enters and leaves the tab. */
interface TabContent {
    fun getView(): View

    /** The tab is shown; args may tell what to show in it, navFrom where the user came from. */
    fun onEnter(args: Bundle?, navFrom: String?)

    fun onExit()
}
