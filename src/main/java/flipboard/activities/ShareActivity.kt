/*
 * Handles content shared into the app from other apps. onCreate reads the text and stream extras
 * and turns a stream URI into a remote URL, plain text, or a local file path. It then takes the
 * first URL found in the text, or shows an error and finishes when there is neither a URL nor a
 * usable path. Once any required login succeeds, shareContent wraps the result in a FeedItem and
 * showShareSheet shows it in a transparent bottom sheet, and dismissing that sheet finishes the
 * activity.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import common.core.R
import common.util.FileUtil
import core.toolbox.AndroidUtil
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.AccountUtil
import flipboard.util.UriUtil
import okio.buffer
import okio.sink
import okio.source
import shared.usage.UsageLogger
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.IOException

class ShareActivity : FlipboardActivity() {

    override val pageName: String
        get() = "share"

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Stops here when the base class has already started finishing the activity.
        if (isFinishing) {
            return
        }
        val intent = intent
        val extras = intent.extras
        // When the intent carries no extras, nothing is set up and nothing in this method finishes
        // the activity.
        if (extras != null) {
            // The window is transparent and the content is an empty View, so only the bottom sheet
            // shows over the calling app.
            setWindowTransparent(true)
            setContentView(View(this))
            bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
            bottomSheetLayout.setDefaultViewTransformer(null)
            val section = if (extras.containsKey("extra_section_id")) FlipboardManager.instance.findSection(extras.getString("extra_section_id")) else null
            val navFrom = extras.getString("flipboard.extra.navigating.from", "other_app")
            var initialShareParam = extras.getString(Intent.EXTRA_TEXT)
            // The stream extra is kept only when it is a Uri; any other type counts as no stream.
            val initialImageShareUri = extras.get(Intent.EXTRA_STREAM).let { if (it is Uri) it else null }

            logger.i { "User wants to share this text: " + initialShareParam }
            logger.i { "and these are the extras: " + extras }
            // This ends up as a local file path to share as an image, or null when the stream
            // became text or a URL or was dropped.
            var path: String? = null
            if (initialImageShareUri != null) {
                logger.i { "User wants to share this URI: " + initialImageShareUri }
                val resolvedPath = UriUtil.resolve(initialImageShareUri, this)
                // With no resolvable path, the content goes through the content resolver into the
                // fixed cache file "temp_file", which each such share overwrites. If any step
                // throws, path stays null.
                if (resolvedPath == null) {
                    // Copy the shared content into a cache file so it can be shared by path
                    try {
                        contentResolver.openFileDescriptor(initialImageShareUri, "r").use { descriptor ->
                            FileInputStream(descriptor?.fileDescriptor).source().buffer().use { source ->
                                val file = File(cacheDir, "temp_file")
                                file.sink().buffer().use { output ->
                                    output.writeAll(source)
                                    path = file.absolutePath
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else if (resolvedPath.startsWith("http://") || resolvedPath.startsWith("https://")) {
                    initialShareParam = resolvedPath
                    path = null
                } else if (isInsideAppData(File(resolvedPath))) {
                    path = null
                } else {
                    val imageFile = File(resolvedPath)
                    val mimeType = FileUtil.getMimeType(imageFile)
                    // A plain-text file is read as the text to share, and any other type is shared
                    // as an image path.
                    if (mimeType != null && mimeType.equals("text/plain", ignoreCase = true)) {
                        logger.i { "User wants to share a text file, trying to read it: " + resolvedPath }
                        val chars = CharArray(10000)
                        var count = 0
                        try {
                            BufferedReader(FileReader(imageFile)).use { bufferedReader ->
                                count = bufferedReader.read(chars, 0, chars.size)
                                // A full buffer means the text was cut off
                                if (count == chars.size) {
                                    chars[chars.size - 1] = '…'
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        // read returns -1 for an empty file and count stays 0 if opening fails, so
                        // max(count, 0) gives an empty string in both cases.
                        initialShareParam = String(chars, 0, Math.max(count, 0))
                        path = null
                    } else {
                        logger.i { "User wants to share this image: " + resolvedPath }
                        path = resolvedPath
                    }
                }
            }
            // Only the first URL in the text is used, and text without any URL gives null.
            val url = if (initialShareParam != null) AndroidUtil.getUrlsFromText(initialShareParam, 0).firstOrNull() else null
            if (url == null) {
                if (path == null) {
                    toaster.show(getString(R.string.flip_error_generic))
                    finish()
                    return
                } else if (!Uri.parse(path).isRelative) {
                    toaster.show(getString(R.string.flip_error_generic))
                    finish()
                    return
                }
            }
            // The share waits for the login result, and a failed login finishes the activity.
            if (AccountUtil.isLoginRequired()) {
                AccountLoginActivity.launch(this, "flip_compose", LoginRequest(null), onResult = { loginResult ->
                    if (loginResult.isSuccessful()) {
                        shareContent(section, path, url, navFrom)
                    } else {
                        finish()
                    }
                })
                return
            }
            shareContent(section, path, url, navFrom)
        }
    }

    private fun isInsideAppData(file: File): Boolean {
        return try {
            // Canonical paths resolve ".." and links before comparing. Adding the separator keeps
            // a sibling such as "<dataDir>2/x" from matching. An IOException counts as inside, so
            // that path is dropped.
            val dataDirPath = File(applicationInfo.dataDir).canonicalPath
            val filePath = file.canonicalPath
            filePath == dataDirPath || filePath.startsWith(dataDirPath + File.separator)
        } catch (e: IOException) {
            true
        }
    }

    private fun shareContent(section: Section?, imagePath: String?, url: String?, navFrom: String) {
        // With a URL, the item carries only that URL. Otherwise the path becomes the sourceURL of
        // an item of type "image".
        showShareSheet(section, if (url != null) FeedItem().apply { sourceURL = url } else FeedItem().apply {
            sourceURL = imagePath
            type = "image"
        }, navFrom)
    }

    private fun showShareSheet(section: Section?, feedItem: FeedItem, navFrom: String) {
        // The item's sourceURL is null only when both the URL and the path were null.
        if (feedItem.sourceURL != null) {
            // The share event is logged before the sheet is built.
            UsageLogger.createShareEvent(section?.sectionId, navFrom).submit()

            val gui = ShareSheet(this, section, feedItem, null, navFrom, object : ShareSheet.OnLayoutChangeListener {
                override fun onLayoutChanged() {
                    bottomSheetLayout.a()
                }
            })
            gui.setOnDoneListener(object : ShareSheet.OnDoneListener {
                override fun onDone() {
                    bottomSheetLayout.b()
                }
            })
            bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    // The keyboard is hidden whenever the sheet leaves the expanded state. The
                    // listener removes itself once the sheet is hidden, so repeated shares do not
                    // stack listeners.
                    if (state != BottomSheetLayout.State.EXPANDED) {
                        AndroidUtil.hideSoftKeyboard(this@ShareActivity)
                    }
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        bottomSheetLayout.removeOnSheetStateChangeListener(this)
                    }
                }
            })
            // Posting defers showing the sheet until the layout has been attached.
            bottomSheetLayout.post {
                bottomSheetLayout.setPeekSheetTranslation(0.0f)
                bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                    override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                        // Dismissing the sheet finishes the activity with no exit animation and
                        // then removes this listener.
                        finish()
                        overridePendingTransition(0, 0)
                        bottomSheetLayout.removeOnSheetDismissedListener(this)
                    }
                })
                bottomSheetLayout.showWithSheetView(gui.view)
            }
        } else {
            toaster.show(getString(R.string.flip_error_generic))
        }
    }
}
