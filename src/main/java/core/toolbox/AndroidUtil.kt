package core.toolbox

import android.app.Activity
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager

object AndroidUtil {
    /** Development checks of the toolbox; the app turns them off as it starts. */
    @JvmStatic
    var checksEnabled = true

    /** The web addresses in the text, in order; at most max of them unless max is 0. */
    @JvmStatic
    fun getUrlsFromText(text: String, max: Int): List<String> {
        val urls = Patterns.WEB_URL.toRegex().findAll(text).map { it.value }
        return (if (max > 0) urls.take(max) else urls).toList()
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val token = (activity.currentFocus ?: activity.window.decorView).windowToken
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** The screen's orientation: Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    @JvmStatic
    fun getScreenOrientation(context: Context): Int = context.resources.configuration.orientation

    /** Hides the status and navigation bars; a swipe from an edge shows them a while. */
    @JvmStatic
    fun enterFullscreen(activity: Activity) {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    @JvmStatic
    fun exitFullscreen(activity: Activity) {
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
