package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import core.app.R
import flipboard.activities.DetailActivity
import flipboard.activities.ShareActivity
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File

/** Shares items: on the user's account, to other apps, into the user's magazines. */
object ShareHelper {
    @JvmStatic
    fun shareToService(activity: Activity, section: Section, item: FeedItem, navFrom: String) =
            post(activity, "share", mapOf("service" to "flipboard", "section" to section.remoteId, "oid" to item.id, "url" to item.sourceURL, "nav_from" to navFrom), R.string.shared)

    /** Offers the item's link to the apps that send text. */
    @JvmStatic
    fun shareItem(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.sourceURL).putExtra(Intent.EXTRA_SUBJECT, item.title)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_button)))
    }

    /** Likes the item, or unlikes it when liked; a failed request undoes it. */
    @JvmStatic
    fun toggleLike(activity: Activity, section: Section, item: FeedItem, likeItem: FeedItem, navFrom: String) {
        val liked = !likeItem.isLiked()
        likeItem.setLiked(liked)
        FlipboardManager.instance.apiClient.post(if (liked) "like" else "unlike", mapOf("section" to section.remoteId, "oid" to likeItem.id, "nav_from" to navFrom))
                .subscribe({}, {
                    likeItem.setLiked(!liked)
                    toast(activity, R.string.action_failed)
                })
    }

    /** Lists the comments that the item carries; there is no reply box. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String, openReply: Boolean) {
        val comments = item.comments.orEmpty().map { "${it.authorDisplayName}: ${it.text}" }.toTypedArray()
        AlertDialog.Builder(activity).setTitle(R.string.comments_title).setItems(comments, null).setPositiveButton(android.R.string.ok, null).show()
    }

    /** Opens the share sheet that flips the item's link into one of the user's magazines. */
    @JvmStatic
    fun flip(activity: Activity, currentSectionIdentifier: String?, section: Section, item: FeedItem, navFrom: String, title: String?) =
            flipUrl(activity, item.sourceURL, section, navFrom)

    @JvmStatic
    @JvmOverloads
    fun flipUrl(activity: Activity, url: String?, section: Section?, navFrom: String = "flip") {
        activity.startActivity(Intent(activity, ShareActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url)
                .putExtra("extra_section_id", section?.remoteId).putExtra("flipboard.extra.navigating.from", navFrom))
    }

    @JvmStatic
    fun openInBrowser(activity: Activity, item: FeedItem) {
        (item.urls?.firstOrNull() ?: item.sourceURL)?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    /** Flips the link, or an image item's file, into the magazine with the caption; then runs done, by default closing the activity. */
    @JvmStatic
    @JvmOverloads
    fun shareToMagazine(activity: Activity, magazine: Magazine?, url: String?, caption: String, type: String? = null, done: () -> Unit = { activity.finish() }) {
        Single.fromCallable { url?.takeIf { type == "image" }?.let { Base64.encodeToString(File(it).readBytes(), Base64.NO_WRAP) } ?: "" }
                .subscribeOn(Schedulers.io())
                .flatMap { image ->
                    FlipboardManager.instance.apiClient.post("flip", mapOf("magazine" to magazine?.remoteid, "url" to url, "type" to type,
                            "caption" to caption, "image" to image.ifEmpty { null }))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    toast(activity, activity.getString(R.string.flipped_into, magazine?.title))
                    done()
                }, { toast(activity, R.string.flip_error_generic) })
    }

    /** Posts the user's action and tells the user how it went. */
    fun post(activity: Activity, action: String, params: Map<String, String?>, doneText: Int) {
        FlipboardManager.instance.apiClient.post(action, params).subscribe({ toast(activity, doneText) }, { toast(activity, R.string.action_failed) })
    }

    fun toast(activity: Activity, text: Int) = toast(activity, activity.getString(text))

    fun toast(activity: Activity, text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    /** Opens the user's mail app on a new message with the subject and the HTML body, to and copied to the addresses given. */
    @JvmStatic
    fun sendEmail(activity: Activity, subject: String, bodyHtml: String, to: Array<String>?, cc: Array<String>?) {
        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(bodyHtml, HtmlCompat.FROM_HTML_MODE_LEGACY)).putExtra(Intent.EXTRA_EMAIL, to).putExtra(Intent.EXTRA_CC, cc))
    }
    /** Shows an album's first image in the reader, or the album's own image. */
    @JvmStatic
    fun showAlbum(album: FeedItem, activity: Activity, navFrom: String?) = activity.startActivity(Intent(activity, DetailActivity::class.java)
            .putExtra("detail_image_url", album.items.firstOrNull()?.sourceURL ?: album.sourceURL).putExtra("flipboard_nav_from", navFrom))
}
