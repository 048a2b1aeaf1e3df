package flipboard.gui

import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/** The app's pull to refresh. */
class PullToRefreshLayout(context: Context) : SwipeRefreshLayout(context)
