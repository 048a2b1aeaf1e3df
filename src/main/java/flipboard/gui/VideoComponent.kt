package flipboard.gui

import android.content.ContextWrapper
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec

/**
 * The app's video player: an ExoPlayer shown in the player view, the busy view while it buffers,
 * and the TV controls in place of the player view's own unless showControls. It tells its listener
 * of the video's progress, of playing and pausing, of the first frame, of the pre-roll's ad events
 * and, when the video is replaced or the activity ends, of the time that the video played.
 */
class VideoComponent(private val playerView: PlayerView, private val loadingView: FLBusyView, showControls: Boolean, private val controlView: TvPlayerControlView) {

    /** What the component tells of its video. */
    interface Listener {
        /** The progress in percent of the duration, 100 at the end. */
        fun onProgressChanged(progress: Float, durationMs: Long)

        fun onAdEvent(adEvent: AdEvent)

        /** The time that the video played, in count runs. */
        fun onTotalPlayTime(totalPlayTimeMs: Long, count: Int)

        /** Whether the video plays, when that changes. */
        fun onPlayingChanged(keepScreenOn: Boolean)

        fun onFirstFrameRendered()
    }

    private val context = playerView.context
    private val mediaSourceFactory = DefaultMediaSourceFactory(context)
    private val player = VideoPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var listener: Listener? = null
    private var url: String? = null
    private var playTimeMs = 0L
    private var playCount = 0
    private var playStartedAt = 0L

    /** Reports the progress while the video plays. */
    private val progressUpdate = object : Runnable {
        override fun run() {
            val duration = getDuration()
            if (duration > 0) {
                listener?.onProgressChanged(getProgress() * 100f, duration)
            }
            controlView.refresh()
            if (player.exoPlayer.isPlaying) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        playerView.useController = showControls
        playerView.player = player.exoPlayer
        controlView.player = player.exoPlayer
        // The player goes with the activity that shows it.
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<LifecycleOwner>().firstOrNull()?.lifecycle
                ?.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        reset()
                        player.exoPlayer.release()
                    }
                })
    }

    /** Loads the video at the url; it plays once setPlaying asks. */
    fun load(url: String, listener: Listener) {
        this.url = url
        this.listener = listener
        player.exoPlayer.setMediaItem(MediaItem.fromUri(url))
        player.exoPlayer.prepare()
    }

    /** Plays the video after the ads that the loader brings, shown over the player view. */
    fun setAdMediaSource(adsLoader: AdsLoader) {
        val url = url ?: return
        val adTag = (adsLoader as? ImaAdsLoader)?.adTagUri ?: Uri.EMPTY
        adsLoader.setPlayer(player.exoPlayer)
        val content = mediaSourceFactory.createMediaSource(MediaItem.fromUri(url))
        player.exoPlayer.setMediaSource(AdsMediaSource(content, DataSpec(adTag), adTag, mediaSourceFactory, adsLoader, playerView))
        player.exoPlayer.prepare()
    }

    fun setPlaying(playing: Boolean) {
        player.exoPlayer.playWhenReady = playing
    }

    /** The player, which takes the pre-roll's ad events too. */
    fun getPlayer(): VideoPlayer = player

    /** The duration in milliseconds, 0 while unknown. */
    fun getDuration(): Long = player.exoPlayer.duration.coerceAtLeast(0L)

    fun getCurrentPosition(): Long = player.exoPlayer.currentPosition

    /** The share of the video played, from 0 to 1. */
    fun getProgress(): Float = getDuration().let { if (it > 0) getCurrentPosition().toFloat() / it else 0f }

    /** The format of the media that plays, for the usage log. */
    fun getPlaybackInfo(): String? = (player.exoPlayer.videoFormat ?: player.exoPlayer.audioFormat)?.let { Format.toLogString(it) }

    /** Stops the video, telling the listener how long it played, so that another may load. */
    fun reset() {
        handler.removeCallbacks(progressUpdate)
        if (url != null) {
            addPlayTime()
            listener?.onTotalPlayTime(playTimeMs, playCount)
            player.exoPlayer.stop()
            player.exoPlayer.clearMediaItems()
        }
        url = null
        playTimeMs = 0L
        playCount = 0
    }

    private fun addPlayTime() {
        if (playStartedAt > 0) {
            playTimeMs += SystemClock.elapsedRealtime() - playStartedAt
            playStartedAt = 0L
        }
    }

    /** The ExoPlayer with the component's listeners. */
    inner class VideoPlayer : Player.Listener, AdEvent.AdEventListener {
        val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build().also { it.addListener(this) }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                playCount++
                playStartedAt = SystemClock.elapsedRealtime()
                handler.post(progressUpdate)
            } else {
                addPlayTime()
            }
            listener?.onPlayingChanged(isPlaying)
            controlView.refresh()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = controlView.refresh()

        override fun onPlaybackStateChanged(playbackState: Int) {
            loadingView.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            if (playbackState == Player.STATE_ENDED) {
                listener?.onProgressChanged(100f, getDuration())
            }
            controlView.refresh()
        }

        override fun onRenderedFirstFrame() {
            listener?.onFirstFrameRendered()
        }

        override fun onAdEvent(adEvent: AdEvent) {
            listener?.onAdEvent(adEvent)
        }
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 250L
    }
}
