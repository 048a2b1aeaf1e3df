/*
 * A text button that shows whether the user follows a feed: the feed id if one is set, else the
 * section's remote id. The section, feed id and inverted setters redraw at once, while from only
 * tags the next request. A click posts follow or unfollow from the state seen at click time; on
 * success it flips that state and the section's flag, emits the event and syncs the user, and on
 * failure it only toasts.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import core.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFollowEvent
import flipboard.service.SyncUserRequest
import flipboard.service.UserEventBus
import flipboard.util.ShareHelper
import flipboard.util.getActivityHelper

/**
 * Follows its section, or unfollows it when the user follows it, through the API server; then tells
 * of it with a SectionFollowEvent and reads the user's sections anew.
 */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {
    private var section: Section? = null
    private var feedId: String? = null
    private var from: String? = null
    private var inverted = false
    private var following = false

    init {
        setPadding(24, 8, 24, 8)
        setOnClickListener { toggle() }
    }

    fun setSection(section: Section) {
        this.section = section
        update()
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
        update()
    }

    fun setFrom(from: String) {
        this.from = from
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        update()
    }

    /**
     * The default reads the state from the user's sections, so update() with no argument looks it
     * up again; toggle passes the new state instead of waiting for the sync.
     */
    private fun update(following: Boolean = FlipboardManager.instance.user.sections.any { it.remoteId == (feedId ?: section?.remoteId) }) {
        this.following = following
        setText(if (following) R.string.following else R.string.follow)
        setBackgroundResource(if (following) R.color.gray else R.color.brand_red)
        // Text is black only for the grey following look when not inverted; an inverted button
        // keeps white text on grey.
        setTextColor(context.getColor(if (following && !inverted) R.color.true_black else R.color.white))
    }

    private fun toggle() {
        // Without a section nothing is sent, even when a feed id is set.
        val section = section ?: return
        val following = following
        val user = FlipboardManager.instance.user
        FlipboardManager.instance.apiClient.post(if (following) "unfollow" else "follow",
                mapOf("section" to (feedId ?: section.remoteId), "title" to section.title, "nav_from" to from), user)
                .subscribe({
                    update(!following)
                    section.isFollowing = !following
                    UserEventBus.instance.emit(SectionFollowEvent(section, !following))
                    FlipboardManager.instance.runUserRequest(SyncUserRequest(user))
                }, { ShareHelper.toast(getActivityHelper(this), R.string.action_failed) })
    }
}
