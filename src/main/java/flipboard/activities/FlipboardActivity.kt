package flipboard.activities

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import flipboard.app.ConsentManager
import flipboard.app.flipping.FlipView

/** The base of the app's activities. */
open class FlipboardActivity : AppCompatActivity() {
    var activityResumed = false
        private set

    /** The root of the activity's content. */
    val contentView: View
        get() = findViewById(android.R.id.content)

    /** The flip view that the user is flipping through, past its first page. */
    var activeFlipView: FlipView? = null
        private set

    fun setActiveFlipView(flipView: FlipView?) {
        activeFlipView = flipView
    }

    fun isActive(): Boolean = activityResumed && !isFinishing

    override fun onResume() {
        super.onResume()
        activityResumed = true
        ConsentManager.requestConsentMessage(this)
    }

    override fun onPause() {
        activityResumed = false
        super.onPause()
    }
}
