package flipboard.gui

import android.webkit.WebChromeClient

/** A web chrome client whose subclasses show a page's loading progress. */
open class ProgressWebChromeClient : WebChromeClient()
