package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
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
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.DetailView
import flipboard.model.FeedItem
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Log2
import kotlin.math.abs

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
        activeTime += System.currentTimeMillis() - resumeTime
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

    /** The time that the activity was in front, up to its last pause: activeTime, as Kotlin callers name it. */
    var timeSpent: Long
        get() = activeTime
        set(value) {
            activeTime = value
        }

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

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance
    /** The time spent with the activity in front before its last resume, and when that was (0 while paused). */
    @JvmField
    var activeTime = 0L
    @JvmField
    var resumeTime = 0L
    /** Started by another of the app's activities, not from outside the app. */
    @JvmField
    var openedInternally = false
    /** Restricted to reading: no social actions. */
    @JvmField
    var restrictedMode = false
    @JvmField
    var useLightToolbar = false
    /** Shows a single item, with no section to go on to. */
    @JvmField
    var isSingleItem = false
    /** A swipe from left to right closes the activity. */
    @JvmField
    var swipeToCloseEnabled = false
    private var swipeStartX = 0f
    private var swipeStartY = 0f

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        openedInternally = !isTaskRoot
    }

    /** The section that the activity shows, if it shows one. */
    open fun getSection(): Section? = null

    /** The toolbar of the activity's layout, if it has one. */
    val toolbar: FLToolbar?
        get() = findViewById(R.id.toolbar) as? FLToolbar

    /** The view that a video plays in, for the activities that play one. */
    open fun getVideoContainer(): View? = null

    /** The items that the activity shows. */
    open fun getCurrentItems(): List<FeedItem> = emptyList()

    /** The web address of what the activity shows, where it has one. */
    protected open fun getCurrentUrl(): String? = null

    /** The kind of screen in usage events. */
    open fun getUsageType(): String? = null

    /** The item view among the activity's content, if it shows one. */
    fun getDetailItem(): DetailView? = findDetailView(contentView)

    private fun findDetailView(view: View): DetailView? = view as? DetailView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { findDetailView(group.getChildAt(it)) }.firstOrNull() }

    /** Hides the status bar while the content takes the whole screen. */
    fun setFullscreenWindow(fullscreen: Boolean) = if (fullscreen) {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
    } else {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Phones keep to portrait; larger screens turn freely. */
    protected open fun applyOrientationLock() {
        requestedOrientation = if (flipboardManager.usePopups()) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun handleConfigurationChange() = applyOrientationLock()

    /** The transition that the activity leaves with. */
    protected open fun applyExitTransition() {}

    override fun finish() {
        super.finish()
        applyExitTransition()
    }

    /** Closes, sliding the activity out. */
    fun finishWithAnimation() {
        finish()
        overridePendingTransition(0, R.anim.slide_out_to_end)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (swipeToCloseEnabled) when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                swipeStartX = event.x
                swipeStartY = event.y
            }
            // A swipe to the right over a third of the width, further across than down, closes.
            MotionEvent.ACTION_UP -> if (event.x - swipeStartX > window.decorView.width / 3f && abs(event.y - swipeStartY) < event.x - swipeStartX) {
                finishWithAnimation()
                return true
            }
        }
        return super.dispatchTouchEvent(event)
    }
}
