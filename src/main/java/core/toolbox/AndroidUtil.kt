package core.toolbox

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.Surface
import android.view.WindowManager
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import flipboard.gui.section.item.setTextOrGone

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

    /** Shows the text in the view, or hides the view when there is none. */
    @JvmStatic
    fun setText(view: TextView, text: String?) = view.setTextOrGone(text)
    /** The screen's orientation, as one of ActivityInfo's portrait and landscape values. */
    @JvmStatic
    fun getScreenOrientation(context: Context): Int {
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        return if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_270) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            if (rotation == Surface.ROTATION_180) ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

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
