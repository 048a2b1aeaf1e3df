package flipboard.util

import android.app.Activity
import android.webkit.WebViewClient
import flipboard.model.FeedItem
import flipboard.service.Section

/** The web view client of the item or section that the activity shows; subclasses follow the pages. */
open class FlipWebViewClient(protected val activity: Activity, protected val section: Section?, protected val item: FeedItem?) : WebViewClient()
