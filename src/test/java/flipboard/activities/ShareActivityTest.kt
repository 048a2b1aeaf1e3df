/*
 * Sends ShareActivity ACTION_SEND intents carrying text, a text file or an image, and follows each
 * through sign-in and the flip sheet to the request the stub server receives. share() builds and
 * sets up the activity with one extra. file() writes bytes to a temp file and returns its file
 * URI. flip() picks a magazine in the bottom sheet, adds a caption, taps flip and returns the last
 * request line once the activity finishes. The anonymous user is first sent to
 * AccountLoginActivity, built from the share activity's next started intent.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import flipboard.ApiServerRule
import flipboard.app.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @get:Rule
    val api = ApiServerRule()

    private fun share(key: String, value: Any) = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(api.app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).putExtras(bundleOf(key to value))).setup().get()

    private fun file(suffix: String, bytes: ByteArray) = Uri.fromFile(File.createTempFile("share", suffix).apply { writeBytes(bytes) })

    private fun flip(activity: ShareActivity, magazine: String): String {
        // The sheet fills asynchronously; the magazine row is then looked up by its text among all
        // descendants of the sheet.
        api.await { activity.bottomSheetLayout.childCount == 1 }
        api.all(activity.bottomSheetLayout).first { (it as? TextView)?.text == magazine }.performClick()
        activity.findViewById<EditText>(R.id.share_sheet_caption).setText("Nice")
        activity.findViewById<TextView>(R.id.share_sheet_flip).performClick()
        api.await { activity.isFinishing }
        return api.server.received().last()
    }

    @Test
    fun anAnonymousUserSignsInThenFlipsTheSharedLinkTextFileOrImage() {
        api.await { FlipboardManager.instance.user.hasUid() }
        val text = share(Intent.EXTRA_TEXT, "Look at https://example.com/story")
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(text).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.account_login_email).setText("reader@example.com")
        login.findViewById<TextView>(R.id.account_login_button).performClick()
        // A first attempt with only an email shows the sign-in failed message; adding the password
        // then lets the share flow go on.
        api.await { login.findViewById<TextView>(R.id.account_login_message).text == login.getString(R.string.sign_in_failed) }
        login.findViewById<EditText>(R.id.account_login_password).setText("secret")
        login.findViewById<TextView>(R.id.account_login_button).performClick()
        // uid=2001 in the flip request shows it was sent as the signed-in account.
        assertTrue(flip(text, "Travel").let { it.contains("url=https://example.com/story") && it.contains("uid=2001") })

        // Here the URL comes only after 10,000 characters, and the activity finishes with the
        // generic flip error. The short file in the next case is flipped.
        val late = share(Intent.EXTRA_STREAM, file(".txt", ("x".repeat(10_000) + " https://example.com/late").toByteArray()))
        assertTrue(late.isFinishing)
        assertEquals(late.getString(R.string.flip_error_generic), ShadowToast.getTextOfLatestToast())
        val note = share(Intent.EXTRA_STREAM, file(".txt", "Read https://example.com/note".toByteArray()))
        assertTrue(flip(note, "Reading list").contains("url=https://example.com/note"))

        val png = File("stubs/data/static/images/tile.png").readBytes()
        assertTrue(flip(share(Intent.EXTRA_STREAM, file(".png", png)), "Travel").contains("type=image"))
        // The uploaded image's path is read from the travel magazine's feed file, and the stored
        // upload must match the shared bytes exactly.
        val upload = Regex("v1/static/(uploads/\\w+\\.png)").find(File(api.data, "feeds/mag_travel.json").readText())!!.groupValues[1]
        assertTrue(File(api.data, "static/$upload").readBytes().contentEquals(png))
    }
}
