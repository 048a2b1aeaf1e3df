package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import com.flipboard.bottomsheet.BottomSheetLayout
import core.app.R
import flipboard.app.ConsentManager
import flipboard.app.flipping.FlipView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Log2

/** The activities' logger; an activity may name one of its own instead. */
val logger: Log2
    get() = Log2.main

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

    private val resultListeners = HashMap<Int, ActivityResultListener>()

    /** Starts the activity and hands its result to the listener. */
    fun startActivityForResult(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        resultListeners[requestCode] = listener
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultListeners.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    /** Views that the content holds: a toolbar among them becomes the activity's action bar. */
    fun addContentViews(vararg views: View) {
        views.filterIsInstance<Toolbar>().lastOrNull()?.let { setSupportActionBar(it) }
    }

    fun isActive(): Boolean = activityResumed && !isFinishing

    override fun onResume() {
        super.onResume()
        activityResumed = true
        resumeTime = System.currentTimeMillis()
        if (fullscreenMode && mShouldSetAndRestoreFullscreenInOnResume) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        ConsentManager.requestConsentMessage(this)
    }

    override fun onPause() {
        activityResumed = false
        timeSpent += System.currentTimeMillis() - resumeTime
        resumeTime = 0L
        super.onPause()
    }

    /** The page's name in usage events. */
    open val pageName: String?
        get() = null

    /** The id of the section that the activity shows, if it shows one. */
    open val currentSectionIdentifier: String?
        get() = null

    val toaster = Toaster()

    /** Lays sheets, such as the share sheet, over the activity's content. */
    val bottomSheetLayout: BottomSheetLayout by lazy {
        BottomSheetLayout(this).also { addContentView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
    }

    /** A transparent window shows the activity that started this one behind its content. */
    fun setWindowTransparent(transparent: Boolean) {
        if (transparent) window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun goBack() = onBackPressed()

    /** Lets the user mail a bug report, with what the app tells of itself and the section. */
    fun sendBugReport(section: Section?, note: String?) {
        val text = (FlipboardManager.instance.crashReportingConfig() + ("section" to section?.remoteId.toString())).entries.joinToString("\n") + "\n" + (note ?: "")
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_bug)).putExtra(Intent.EXTRA_TEXT, text), null))
    }

    /** The intent that goes up to the home. */
    fun createUpIntent(navFrom: String): Intent = HomeCarouselActivity.createIntent(this, navFrom, HomeCarouselActivity.Mode.Default())

    fun launchUpIntent(intent: Intent) {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    /** The time that the activity was in front, up to its last pause. */
    var timeSpent = 0L

    /** When the activity was last resumed; 0 while it is paused. */
    @JvmField
    var resumeTime = 0L

    private var fullscreenMode = false

    /** Whether onResume puts the window in fullscreen again while the activity is in fullscreen mode. */
    @JvmField
    var mShouldSetAndRestoreFullscreenInOnResume = true

    /** Shows the activity over the whole screen, without the status bar, locked to landscape; or leaves that mode. */
    fun setFullscreenMode(fullscreen: Boolean) {
        fullscreenMode = fullscreen
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            lockLandscape()
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    /** Keeps the activity in landscape. */
    open fun lockLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }

    inner class Toaster {
        fun show(text: String) = Toast.makeText(this@FlipboardActivity, text, Toast.LENGTH_SHORT).show()
    }
}
