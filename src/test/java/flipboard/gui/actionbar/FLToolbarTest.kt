/*
 * Drives FLToolbar's item menu. setSocialActions builds the entries from a FeedItem's flags, the
 * social-bar, replies and private-bar switches, and whether the user is signed in. Each entry then
 * sends a request to the rule's server, opens a dialog or starts an activity. The checks run in
 * order on one shared item, so like, unread and mute change it for the steps that follow.
 */
package flipboard.gui.actionbar

import android.content.Intent
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import core.json.JsonSerializer
import flipboard.ApiServerRule
import flipboard.activities.FlipboardActivity
import flipboard.gui.item.WebDetailView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.LoginUserRequest
import flipboard.service.Section
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FLToolbarTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theItemMenuShowsWhatTheItemAllowsAndEachEntryDoesItsWork() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val toolbar = FLToolbar(activity).also { activity.setContentView(it) }
        val section = Section("sid/photos", "Photos")
        // Parses the JSON with the app's gson, rebuilds the menu, and names each entry by its
        // resource name minus the menu_ prefix. It returns the names as a set, so order is not
        // checked, paired with the parsed item so later taps act on that same object.
        val entries = { json: String, socialBar: Boolean, replies: Boolean, privateBar: Boolean ->
            val item = JsonSerializer.gson.fromJson(json, FeedItem::class.java)
            toolbar.setSocialActions(section, item, socialBar, replies, item, "test", privateBar)
            (0 until toolbar.menu.size()).map { activity.resources.getResourceEntryName(toolbar.menu.getItem(it).itemId).removePrefix("menu_") }.toSet() to item
        }
        val all = """{"id": "i1", "type": "image", "title": "Dusk", "sourceURL": "${api.server.baseUrl()}v1/static/images/tile.png", "canLike": true,
            "canReply": true, "canRead": true, "canUnread": true, "isRead": true, "canMute": true, "comments": [{"authorDisplayName": "Ann", "text": "Lovely"}]}"""
        // Anonymous: like and share_social are absent even though canLike is true. They appear
        // only after the LoginUserRequest below.
        val anonymous = setOf("reader_view_mode", "share_system", "flip", "save_image", "view_on_web", "comment", "mark_unread", "report", "show_less_like_this")
        assertEquals(anonymous, entries(all, true, true, true).first)
        // With all three switches off, comment, report and show_less_like_this drop out, while
        // reader view, sharing, save image and mark unread stay.
        assertEquals(setOf("reader_view_mode", "share_system", "flip", "save_image", "view_on_web", "mark_unread"), entries(all, false, false, false).first)
        var signedIn = false
        // The login sets signedIn in its callback, and the test waits on that flag before building
        // signed-in menus.
        FlipboardManager.instance.runUserRequest(LoginUserRequest(User("2001", false))).subscribe { _ -> signedIn = true }
        api.await { signedIn }
        // Unlike the first item, this one has canShareLink false, a twitter service, no image type
        // and no isRead, and its menu shrinks to three entries.
        assertEquals(setOf("reader_view_mode", "view_on_web", "report"), entries("""{"sourceURL": "https://example.com/b", "canShareLink": false,
            "canRead": true, "canUnread": true, "service": "twitter", "canLike": true}""", false, true, true).first)
        // An item with only canLike and an empty urls list, with all switches on, gains like and
        // share_social now that the user is signed in, but has no view_on_web or save_image.
        assertEquals(setOf("reader_view_mode", "share_system", "flip", "like", "share_social", "report"), entries("""{"urls": [], "canLike": true}""", true, true, true).first)
        val (menu, item) = entries(all, true, true, true)
        // The same full item, signed in, shows the anonymous set plus the two social entries.
        assertEquals(anonymous + setOf("like", "share_social"), menu)

        val detail = WebDetailView(activity, item).also { toolbar.setDetailView(it) }
        val tap = { id: Int -> toolbar.menu.performIdentifierAction(id, 0) }
        // Waits until the server has logged count requests and returns the last one, so each tap
        // must cause exactly one request for the counts 1 to 5 to line up.
        val received = { count: Int -> api.await { api.server.received().size == count }; api.server.received().last() }
        val dialog = { ShadowDialog.getLatestDialog() as AlertDialog }
        tap(FLToolbar.shareSocialMenuId)
        assertTrue(received(1).startsWith("share "))
        tap(FLToolbar.likeMenuId)
        // The like tap also changes the item's own state, checked on the object returned by
        // entries.
        assertTrue(received(2).startsWith("like ") && item.isLiked())
        tap(FLToolbar.markUnreadMenuId)
        assertTrue(received(3).contains("oid=i1") && !item.isRead)
        tap(FLToolbar.showLessMenuId)
        // Show less asks for confirmation first, and the mute request goes out only after the
        // positive button.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(received(4).startsWith("mute "))
        tap(FLToolbar.reportMenuId)
        // Row 0 of the report dialog's reason list is sent as reason=Spam.
        dialog().listView.let { it.performItemClick(it, 0, 0) }
        assertTrue(received(5).contains("reason=Spam"))
        tap(FLToolbar.commentMenuId)
        // Comment opens a dialog listing the item's comments as "author: text".
        assertEquals("Ann: Lovely", dialog().listView.adapter.getItem(0))
        tap(FLToolbar.shareSystemMenuId)
        // The next three taps each start an activity, read off the shadow in the order they start.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        tap(FLToolbar.flipMenuId)
        assertEquals(item.sourceURL, shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        tap(FLToolbar.viewOnWebMenuId)
        assertEquals(item.sourceURL, shadowOf(activity).nextStartedActivity.dataString)
        tap(FLToolbar.readerModeMenuId)
        // Reader mode acts on the WebDetailView handed to the toolbar above.
        assertTrue(detail.isReaderMode)
        tap(FLToolbar.saveImageMenuId)
        // Save image fetches the item's sourceURL and writes it to the app's external Pictures
        // directory under the URL's file name. The await passes once that file is non-empty.
        api.await { File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "tile.png").length() > 0 }
    }
}
