package flipboard

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipView
import flipboard.service.FlipboardManager
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Starts the app with Robolectric as its host: the API server stand-in runs and the
 * "server_baseurl" setting names it, the app boots through its manifest, and the activity named
 * on the command line (the launch screen by default) starts, once the start-up sync has given the
 * user its sections and magazines, with the action and extras given there (true and false as booleans).
 * It follows the app's own activities as they start one another (and back as they finish; each one
 * started by another is not a task root), and in
 * order shows page n of a pager, taps the views named by id or by their text, types into one and
 * presses Enter, or scrolls each list to its end and flips each flip view a page on; then it prints the screen's view tree, its toasts and the activities
 * it started, and writes a PNG of the screen when asked. Its arguments:
 *
 *   [activity class] [--action name] [--extra key=value]... [--uri key=uri]... [--contact email,email]...
 *       [--page n | --tap id-or-text | --type id=text | --scroll]... [--png file]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val api = ApiServerRule()
    /** The activities that started the one in front, each with the intent that it started. */
    private val stack = ArrayList<Pair<Activity, Intent>>()

    @Test
    fun start() {
        val args = System.getProperty("start.args").split(" ").filter { it.isNotEmpty() }.iterator()
        var activityName = "flipboard.activities.LaunchActivity"
        val extras = mutableListOf<Pair<String, Any>>()
        var action: String? = null
        val steps = mutableListOf<Pair<String, String>>()
        var png: String? = null
        while (args.hasNext()) {
            when (val arg = args.next()) {
                // "true" and "false" give a boolean, as the code reads some extras.
                "--extra" -> args.next().split("=", limit = 2).let { extras += it[0] to it.getOrElse(1) { "" }.let { v -> v.toBooleanStrictOrNull() ?: v } }
                "--uri" -> args.next().split("=", limit = 2).let { extras += it[0] to Uri.parse(it[1]) }
                "--action" -> action = args.next()
                "--tap", "--page", "--type" -> steps += arg to args.next()
                "--scroll" -> steps += arg to ""
                "--png" -> png = args.next()
                "--contact" -> api.contacts.add(*args.next().split(",").toTypedArray())
                "--start" -> steps += arg to args.next()
                else -> activityName = arg
            }
        }

        val app = RuntimeEnvironment.getApplication()
        // The start-up sync gives the user its sections and magazines together.
        api.await { FlipboardManager.instance.user.sections.isNotEmpty() }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(activityName) as Class<Activity>
        val intent = Intent(app, activityClass).setAction(action).putExtras(bundleOf(*extras.toTypedArray()))
        var activity = follow(Robolectric.buildActivity(activityClass, intent).setup().get())
        for ((step, name) in steps) {
            val views = windows(activity).flatMap { all(it) }
            when (step) {
                "--page" -> views.filterIsInstance<ViewPager>().first().currentItem = name.toInt()
                "--start" -> activity.startActivity(Intent(activity, Class.forName(name)).putExtras(bundleOf(*extras.toTypedArray())))
                "--scroll" -> views.forEach { view ->
                    (view as? RecyclerView)?.let { it.scrollToPosition(it.adapter!!.itemCount - 1) }
                    (view as? FlipView)?.let { it.flipTo(it.currentViewIndex + 1) }
                }
                else -> {
                    val (target, text) = name.split("=", limit = 2).let { it[0] to it.getOrNull(1) }
                    val id = app.resources.getIdentifier(target, "id", app.packageName)
                    // A text names a view or a toolbar's menu item; "_" stands for a space.
                    val label = target.replace('_', ' ')
                    val item = views.filterIsInstance<Toolbar>().flatMap { bar -> (0 until bar.menu.size()).map { bar.menu to bar.menu.getItem(it) } }
                            .firstOrNull { it.second.title?.toString() == label }
                    if (item != null && views.none { id != 0 && it.id == id }) {
                        item.first.performIdentifierAction(item.second.itemId, 0)
                        settle()
                        activity = follow(activity)
                        continue
                    }
                    val view = views.firstOrNull { id != 0 && it.id == id } ?: views.firstOrNull { (it as? TextView)?.text?.toString() in setOf(target, label) }
                            ?: error("No view with id or text $target on the screen")
                    // A row of a list view is tapped through its list.
                    val list = generateSequence(view.parent) { it.parent }.filterIsInstance<AdapterView<*>>().firstOrNull()
                    val position = list?.getPositionForView(view) ?: AdapterView.INVALID_POSITION
                    if (step == "--type") (view as TextView).apply { setText(text) }.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                    else if (list != null && position != AdapterView.INVALID_POSITION) list.performItemClick(view, position, list.getItemIdAtPosition(position))
                    else (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
                }
            }
            settle()
            activity = follow(activity)
        }

        windows(activity).forEach { print(it, "") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        started(activity).forEach { println("started: $it ${it.extras ?: ""}") }
        png?.let { write(windows(activity), it) }
    }

    /** The activities that were started since last asked. */
    private fun started(activity: Activity) =
            generateSequence { shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    /**
     * The app's own activity that the activity started, and so on; or, when the activity finished,
     * the one that started it, given its result; or else the activity.
     */
    private fun follow(activity: Activity): Activity {
        settle()
        val next = started(activity).firstOrNull()
        if (next == null) {
            if (!activity.isFinishing || stack.isEmpty()) return activity
            val (previous, intent) = stack.removeAt(stack.size - 1)
            runCatching { shadowOf(previous).receiveResult(intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent) }
            return follow(previous)
        }
        println("started: $next ${next.extras ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val nextClass = next.component?.className?.let { Class.forName(it) as Class<Activity> } ?: return activity
        stack += activity to next
        // As on a device, an activity that another of the app's activities started is not a task root.
        return follow(Robolectric.buildActivity(nextClass, next).also { shadowOf(it.get()).setIsTaskRoot(false) }.setup().get())
    }

    /** The view and all the views in it. */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    /** Runs the main thread and the app's background work for a moment. */
    private fun settle() = repeat(50) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    /** The activity's window and the dialogs shown over it. */
    private fun windows(activity: Activity): List<View> =
            listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }

    private fun print(view: View, indent: String) {
        val id = if (view.id > 0) " #" + runCatching { view.resources.getResourceName(view.id) }.getOrDefault(view.id.toString()) else ""
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val shown = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        println("$indent${view.javaClass.simpleName}$id$text [${view.left},${view.top} ${view.width}x${view.height}]$shown")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it), "$indent  ") }
    }

    /** Draws the windows one over the other, each centred on the first. */
    private fun write(windows: List<View>, path: String) {
        val screen = windows.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (window in windows) {
            canvas.save()
            canvas.translate((screen.width - window.width) / 2f, (screen.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote $path")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            System.setProperty("start.args", args.joinToString(" "))
            if ("--png" in args) {
                System.setProperty("robolectric.graphicsMode", "NATIVE")
            }
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
