package flipboard.util

/** What a web page's toolbar asks of the screen that shows it. */
object WebToolbarHelper {
    interface Callback {
        /** The page shows an item: the toolbar gets its actions. */
        fun onUpdate()

        /** The page shows a web address: the toolbar gets the menu of a web page. */
        fun onSetupMenu()
    }
}
