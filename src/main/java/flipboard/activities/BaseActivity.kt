package flipboard.activities

import androidx.fragment.app.Fragment

/**
 * The base of the app's fragments, whatever its name says: the FlipboardActivity that hosts it,
 * and page calls as the fragment resumes and pauses, and as a pager shows or hides it.
 */
open class BaseActivity : Fragment() {

    val flipboardActivity: FlipboardActivity?
        get() = activity as? FlipboardActivity

    open fun onResumePage() {}

    open fun onPausePage() {}

    /** The page was shown to the user or hidden. */
    open fun setUserVisible(isVisibleToUser: Boolean) {}

    override fun onResume() {
        super.onResume()
        onResumePage()
    }

    override fun onPause() {
        onPausePage()
        super.onPause()
    }

    @Deprecated("A pager's way to tell that it shows or hides the page")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        setUserVisible(isVisibleToUser)
    }
}
