package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.Player
import core.res.R
import core.toolbox.getColorCompat
import flipboard.model.FeedItem
import flipboard.toolbox.usage.UsageEvent

/**
 * The TV player's controls over the video: the previous and the next of the section's videos, play
 * and pause, fullscreen, the time played and the video that comes next. The activity's controller
 * tells what the playlist holds and plays its videos; the player is the one the video plays in.
 */
class TvPlayerControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /** What the controls ask of the activity that plays the section's videos. */
    interface MediaPlayerController {
        fun hasPrevious(): Boolean
        fun enterFullscreen()
        fun isFullscreen(): Boolean
        fun getNextItem(): FeedItem?
        fun hasNext(): Boolean
        fun hasPlaylist(): Boolean
        fun exitFullscreen()
        fun getCurrentPosition(): Long
        fun getDuration(): Long
        fun playNext(method: UsageEvent.PlaybackStartMethodData)
        fun playPrevious(method: UsageEvent.PlaybackStartMethodData)
    }

    var player: Player? = null
    private var controller: MediaPlayerController? = null
    private var showHideCallback: ((Boolean) -> Unit)? = null
    private val hideRunnable = Runnable { hide() }
    private val previous = button(R.string.tv_player_previous) { controller?.playPrevious(UsageEvent.PlaybackStartMethodData.tap) }
    private val playPause = button(R.string.tv_player_pause) { player?.let { it.playWhenReady = !it.playWhenReady } }
    private val next = button(R.string.tv_player_next) { controller?.playNext(UsageEvent.PlaybackStartMethodData.tap) }
    private val fullscreen = button(R.string.tv_player_fullscreen) {
        controller?.run { if (isFullscreen()) exitFullscreen() else enterFullscreen() }
    }
    private val time = text()
    private val upNext = text()

    init {
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(0x99000000.toInt())
    }

    private fun text() = TextView(context).apply { setTextColor(context.getColorCompat(R.color.white)) }.also { addView(it) }

    private fun button(textRes: Int, onClick: () -> Unit) = Button(context).apply {
        setText(textRes)
        setOnClickListener {
            onClick()
            refresh()
        }
    }.also { addView(it) }

    fun setMediaPlayerController(controller: MediaPlayerController) {
        this.controller = controller
        refresh()
    }

    /** Told when the controls show (true) or hide. */
    fun setShowHideCallback(callback: (Boolean) -> Unit) {
        showHideCallback = callback
    }

    fun show() {
        removeCallbacks(hideRunnable)
        visibility = VISIBLE
        refresh()
        showHideCallback?.invoke(true)
    }

    fun hide() {
        removeCallbacks(hideRunnable)
        visibility = GONE
        showHideCallback?.invoke(false)
    }

    /** Hides the controls after a few seconds. */
    fun scheduleHide() {
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, HIDE_DELAY_MS)
    }

    fun isShowing(): Boolean = visibility == VISIBLE

    /** Shows the playlist and the player as they are now. */
    fun refresh() {
        val playlist = controller?.takeIf { it.hasPlaylist() }
        previous.visibility = if (playlist?.hasPrevious() == true) VISIBLE else GONE
        next.visibility = if (playlist?.hasNext() == true) VISIBLE else GONE
        upNext.text = playlist?.takeIf { it.hasNext() }?.getNextItem()?.title?.let { context.getString(R.string.tv_player_up_next, it) }
        playPause.setText(if (player?.playWhenReady == true) R.string.tv_player_pause else R.string.tv_player_play)
        fullscreen.setText(if (controller?.isFullscreen() == true) R.string.tv_player_exit_fullscreen else R.string.tv_player_fullscreen)
        time.text = controller?.let { formatTime(it.getCurrentPosition()) + " / " + formatTime(it.getDuration()) }
    }

    private fun formatTime(millis: Long) = (millis / 1000).let { String.format("%d:%02d", it / 60, it % 60) }

    companion object {
        private const val HIDE_DELAY_MS = 3000L
    }
}
