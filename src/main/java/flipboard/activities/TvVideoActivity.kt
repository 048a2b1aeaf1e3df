/*
 * Plays one feed video with an optional pre-roll ad, and shows a feed card for the item's section
 * beside the player. `start` packs the video URL, section, item and navigation extras into an
 * intent. `onCreate` builds the `VideoComponent`, reads those extras, adds the card, installs
 * touch and orientation listeners, and then calls `startVideoPlayback`, which holds playback back
 * until any ad request ends. The control view calls back through `controlListener` for fullscreen
 * and next/previous. `fullscreenRequested`, `landscapeLocked` and `landscapeAuto` decide which
 * constraint set is applied and when a forced orientation is handed back to the user.
 * `onNewIntent` reports usage for the outgoing item, resets per-video state and loads the new item
 * in the same activity.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.ui.PlayerView
import flipboard.gui.FLBusyView
import flipboard.gui.TvPlayerControlView
import flipboard.gui.VideoComponent
import flipboard.gui.bindView
import flipboard.gui.section.SectionEventBus
import flipboard.gui.section.SectionTimeSpentEvent
import flipboard.model.FeedItem
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.PrerollVideoAdManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardTvHelper
import flipboard.util.Log2
import flipboard.util.VideoPlayerUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import shared.app.R
import shared.usage.UsageLogger
import core.toolbox.AndroidUtil
import shared.util.ColorFilterUtil
import core.toolbox.rx.ObserverAdapter

class TvVideoActivity : FlipboardActivity() {

    /**
     * These three are assigned only in `readIntentExtras`, and only when the intent carries a
     * section id; otherwise they are not touched.
     */
    private var sectionId: String? = null
    private var section: Section? = null
    private var feedItem: FeedItem? = null

    /**
     * Created in `onCreate` only when a section was found, so every use goes through a null check.
     */
    private var feedCard: FeedCard? = null
    private val logger = Log2.getLog("tv_video_activity")

    private lateinit var videoUrl: String
    private var startMethod: String? = null
    private lateinit var navFrom: String
    private lateinit var videoComponent: VideoComponent
    /**
     * Holds the ads loader delivered by a successful pre-roll request; it is released and cleared
     * on destroy and on each new intent.
     */
    private var adMediaSource: AdsLoader? = null

    /**
     * The last video progress reported by the [VideoComponent].
     */
    private var playProgress = 0f
    /**
     * Passed to `logVideoProgress` on every progress change and checked in `onTotalPlayTime`,
     * where any true entry counts as a milestone reached; each new video gets a fresh five-entry
     * array.
     */
    private var reportedMilestones = BooleanArray(5)
    /**
     * Set by `playNext`/`playPrevious` before launching another video, cleared in `onNewIntent`,
     * and reported with the total play time.
     */
    private var playbackStarted = false
    /**
     * True while a pre-roll request is pending, so `onResume` does not start the main video
     * underneath the ad.
     */
    private var adPlaying = false
    /**
     * True once progress reaches 100 (the end) and false again when playback resumes; while true,
     * the control view is told the position equals the duration.
     */
    private var playbackPrepared = false

    /**
     * `landscapeLocked` marks a forced portrait and `landscapeAuto` a forced landscape; the
     * orientation listener clears them once the device physically matches the forced orientation.
     */
    private var fullscreenRequested = false
    private var landscapeLocked = false
    private var landscapeAuto = false

    /**
     * Starts at 0, so the first configuration change that carries a real orientation value always
     * triggers a relayout.
     */
    private var lastOrientation = 0
    private var orientationListener: OrientationEventListener? = null

    private val playerListener = object : VideoComponent.Listener {
        override fun onProgressChanged(progress: Float, durationMs: Long) {
            // Acts only on a changed value, so a repeated progress report is neither logged twice
            // nor re-shows the controls.
            if (playProgress != progress) {
                playProgress = progress
                // Reaching the end keeps the controls visible, so next or previous can be picked,
                // and pins the reported position to the duration.
                if (progress == 100f) {
                    playbackPrepared = true
                    playerControlView.show()
                }

                feedItem?.let { UsageLogger.logVideoProgress(it, section, progress.toInt(), reportedMilestones, navFrom) }
            }
        }

        override fun onAdEvent(adEvent: AdEvent) {
            PrerollVideoAdManager.onAdEvent(adEvent)
        }

        override fun onTotalPlayTime(totalPlayTimeMs: Long, count: Int) {
            logger.d("Video total play time $totalPlayTimeMs ms")

            feedItem?.let {
                // `contains(true)` reduces the milestone array to whether at least one milestone
                // was logged for this video.
                UsageLogger.logVideoPlayTime(it, section, totalPlayTimeMs, reportedMilestones.contains(true), count, startMethod,
                        playbackStarted, videoComponent.getPlaybackInfo(), navFrom)
            }
        }

        // `keepScreenOn` is true while playing: the end-of-video state is dropped, the controls
        // hide after a delay and the screen stays awake; when paused, the screen may sleep again.
        override fun onPlayingChanged(keepScreenOn: Boolean) {
            if (keepScreenOn) {
                playbackPrepared = false
                playerControlView.scheduleHide()
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        override fun onFirstFrameRendered() {
        }
    }

    private val controlListener = object : TvPlayerControlView.MediaPlayerController {
        override fun hasPrevious(): Boolean {
            // True only when both section and item exist and the previous video item in the
            // section has a URL.
            return (section?.let { currentSection ->
                feedItem?.let { currentSection.findPreviousItem(it, "video") }
            }?.videoUrl != null)
        }

        // With a video in progress in portrait, fullscreen needs only a constraint-set swap,
        // because `shouldUseFullscreenLayout` now returns true. Otherwise an orientation is forced
        // and the matching flag is set, so the orientation listener can later release it.
        override fun enterFullscreen() {
            fullscreenRequested = true
            if (isVideoInProgress()) {
                if (isPortrait()) {
                    updateLayout()
                } else {
                    landscapeLocked = true
                    landscapeAuto = false
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                landscapeLocked = false
                landscapeAuto = true
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }

        override fun isFullscreen(): Boolean {
            return shouldUseFullscreenLayout()
        }

        override fun getNextItem(): FeedItem? {
            return section?.let { currentSection ->
                feedItem?.let { currentSection.findNextItem(it, "video") }
            }
        }

        override fun hasNext(): Boolean {
            return (section?.let { currentSection ->
                feedItem?.let { currentSection.findNextItem(it, "video") }
            }?.videoUrl != null)
        }

        // A playlist exists whenever the current item is a video inside a known section, even if
        // it has no neighbours.
        override fun hasPlaylist(): Boolean {
            return (feedItem?.isVideo() == true && section != null)
        }

        // In portrait with nothing in progress the windowed layout is already shown, so only an
        // in-progress video needs a relayout; in landscape, portrait is forced and marked as
        // locked.
        override fun exitFullscreen() {
            fullscreenRequested = false
            if (isPortrait()) {
                if (isVideoInProgress()) {
                    updateLayout()
                }
            } else {
                landscapeLocked = true
                landscapeAuto = false
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
        }

        // After the video ends (`playbackPrepared`), the duration is reported, so the seek bar
        // stays at the end instead of following the player position.
        override fun getCurrentPosition(): Long = if (playbackPrepared) videoComponent.getDuration() else videoComponent.getCurrentPosition()

        override fun getDuration(): Long {
            return videoComponent.getDuration()
        }

        // Does nothing when there is no next video item; otherwise it relaunches this screen
        // through `VideoPlayerUtil` with "media_player" as the source and the method name as the
        // start method.
        override fun playNext(method: UsageEvent.PlaybackStartMethodData) {
            section?.let { currentSection ->
                feedItem?.let { item ->
                    playbackStarted = true

                    currentSection.findNextItem(item, "video")?.let {
                        VideoPlayerUtil.startVideo(this@TvVideoActivity, sectionId, it.idString, it, it.sourceURL,
                                "media_player", true, true, method.name)
                    }
                }
            }
        }

        override fun playPrevious(method: UsageEvent.PlaybackStartMethodData) {
            feedItem?.let { item ->
                section?.let { currentSection ->
                    playbackStarted = true

                    currentSection.findPreviousItem(item, "video")?.let {
                        VideoPlayerUtil.startVideo(this@TvVideoActivity, sectionId, it.idString, it, it.sourceURL,
                                "media_player", true, true, method.name)
                    }
                }
            }
        }
    }

    /**
     * Bound lazily by `bindView`, so these views are read only after `setContentView` in
     * `onCreate`.
     */
    private val feedContainer: ViewGroup by bindView(R.id.tv_video_feed_container)
    private val loadingView: FLBusyView by bindView(R.id.tv_video_loading)
    private val playerControlView: TvPlayerControlView by bindView(R.id.tv_video_player_control_view)
    private val playerView: PlayerView by bindView(R.id.tv_video_playerView)
    private val titleViewFullscreen: TextView by bindView(R.id.tv_video_fullscreen_title)
    private val backButton: View by bindView(R.id.tv_video_back_button)
    private val backTitleGroup: Group by bindView(R.id.tv_video_back_title_group)

    override val pageName: String get() {
        return "video"
    }

    /**
     * Clones a constraint set from a layout resource and applies it to the root. The title is in
     * the back/title group only in fullscreen, so in the windowed layout it does not follow the
     * controls' visibility.
     */
    private fun updateLayout() {
        val rootConstraintLayout = findViewById<ConstraintLayout>(R.id.tv_video_main)
        if (shouldUseFullscreenLayout()) {
            ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_fullscreen_constraint_set)
                applyTo(rootConstraintLayout)
            }
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_fullscreen_title, R.id.tv_video_back_button)
        } else {
            backTitleGroup.referencedIds = intArrayOf(R.id.tv_video_back_button)
            ConstraintSet().apply {
                clone(this@TvVideoActivity, R.layout.tv_video_watch_view)
                applyTo(rootConstraintLayout)
            }
        }
    }

    /**
     * For example, landscape always gives true. In portrait at progress 0.5 with fullscreen
     * requested it gives true, while at progress 0 or 1 it gives false.
     */
    private fun shouldUseFullscreenLayout(): Boolean {
        // If we're in landscape, always show fullscreen
        return !isPortrait() || (isVideoInProgress() && fullscreenRequested)
    }

    /**
     * Counts both the normal and the reversed portrait rotation as portrait.
     */
    private fun isPortrait(): Boolean {
        val orientation = AndroidUtil.getScreenOrientation(this)
        return orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Progress must lie strictly between 0 and 1, so a video that has not started or has finished
     * is not in progress.
     */
    private fun isVideoInProgress(): Boolean {
        return videoComponent.getProgress() > 0f && videoComponent.getProgress() < 1f
    }

    /**
     * Adds the running interval to the stored time only while `resumeTime` is set. For example,
     * 4000 ms stored plus a resume 1500 ms ago posts 5500 ms for the section.
     */
    private fun reportTimeSpentOnSection() {
        section?.let { currentSection ->
            var sessionDuration = timeSpent
            if (resumeTime > 0L) {
                sessionDuration += System.currentTimeMillis() - resumeTime
            }
            SectionEventBus.post(SectionTimeSpentEvent(currentSection.remoteId, sessionDuration))
        }
    }

    /**
     * Attaches the ad loader if one arrived. The video is started only when an ad was awaited, and
     * only if the activity is resumed; otherwise `adPlaying` is cleared so the next `onResume`
     * starts it.
     */
    private fun resumeAfterAds() {
        adMediaSource?.let { videoComponent.setAdMediaSource(it) }
        if (adPlaying) {
            videoComponent.setPlaying(activityResumed)
            adPlaying = false
        }
    }

    /**
     * Loads the URL first, so the player exists when it is handed to the ad manager.
     */
    private fun startVideoPlayback() {
        videoComponent.load(videoUrl, playerListener)

        val sectionRemoteId = section?.remoteId
        val feedItem = feedItem

        // A pre-roll is tried only when the section id, the item and the item's `adPreRollOk` flag
        // are all present.
        if (sectionRemoteId != null && feedItem != null && feedItem.adPreRollOk) {
            adPlaying = true
            PrerollVideoAdManager.subscribeToForeground()
            // Pre-roll ads are allowed for this item: load one before starting the video.
            PrerollVideoAdManager.tryToLoadAd(this, sectionRemoteId, feedItem, videoComponent.getPlayer())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(object : Consumer<AdsLoader> {
                        // Keeps the loader so it can be released later, then hands it to the
                        // player and starts playback.
                        override fun accept(mediaSource: AdsLoader) {
                            adMediaSource = mediaSource
                            resumeAfterAds()
                        }
                    })
                    .doOnComplete(object : Action {
                        // Completion without a value means no ad was delivered; playback goes
                        // ahead without one.
                        override fun run() {
                            resumeAfterAds()
                        }
                    })
                    .subscribe(ObserverAdapter())
        } else {
            // No pre-roll ad for this video. Just continue as normal.
            resumeAfterAds()
        }
    }

    /**
     * Uses the same running-interval sum as `reportTimeSpentOnSection`, but logs an item-viewed
     * event for the current item.
     */
    private fun reportWatchTime() {
        feedItem?.let {
            var sessionDuration = timeSpent
            if (resumeTime > 0L) {
                sessionDuration += System.currentTimeMillis() - resumeTime
            }

            logger.d("VideoActivity item viewed time spent: $sessionDuration ")

            UsageLogger.logItemViewed(it, section, false, 1, 1, sessionDuration, navFrom, null)
        }
    }

    /**
     * Sets `SCREEN_ORIENTATION_USER`, which returns rotation to the user's setting; the
     * orientation listener also checks for this value.
     */
    override fun lockLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * Section time is posted after the base `finish` runs.
     */
    override fun finish() {
        logger.d("TvVideoActivity finish")
        super.finish()
        reportTimeSpentOnSection()
    }

    /**
     * Reacts only to a real orientation change: relayout first, then drop the fullscreen request,
     * so later layout decisions rely on the new orientation alone.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (lastOrientation != newConfig.orientation) {
            updateLayout()
            fullscreenRequested = false
            lastOrientation = newConfig.orientation
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d("TvVideoActivity onCreate")
        super.onCreate(savedInstanceState)
        mShouldSetAndRestoreFullscreenInOnResume = false
        setFullscreenMode(true)

        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val intent = intent
        if (intent != null) {
            setContentView(R.layout.tv_video_watch_view)

            // The player's built-in controls are off; `playerControlView` acts as its control view
            // instead.
            videoComponent = VideoComponent(playerView, loadingView, showControls = false, controlView = playerControlView)

            // This must come after `videoComponent` is created, because the layout choice reads
            // its progress.
            updateLayout()

            // Extras are read before the feed card is built, because the card needs the section
            // and item they provide.
            readIntentExtras(intent)

            loadingView.indeterminateDrawable.colorFilter = ColorFilterUtil.createColorFilter(Color.WHITE)

            playerControlView.setMediaPlayerController(controlListener)

            section?.let { currentSection ->
                // Show a feed card
                val card = FeedCard(this, currentSection, "media_player", feedItem)
                card.load()
                feedContainer.addView(card.getView())
                feedCard = card
            }

            backButton.setOnClickListener {
                finish()
            }

            // Each touch-down toggles the controls; returning true consumes every touch event on
            // the player.
            playerView.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    if (playerControlView.isShowing()) {
                        playerControlView.hide()
                    } else {
                        playerControlView.show()
                    }
                }
                true
            }

            // The back button (and the title in fullscreen) shows and hides together with the
            // controls.
            playerControlView.setShowHideCallback { show ->
                backTitleGroup.visibility = if (show) View.VISIBLE else View.GONE
            }

            FlipboardTvHelper.incrementWatchViewVisitCount()

            orientationListener = object : OrientationEventListener(this) {
                override fun onOrientationChanged(degrees: Int) {
                    // Acts only when system auto-rotate is on and an orientation is currently
                    // forced, that is, not `SCREEN_ORIENTATION_USER`.
                    val autoRotateOn = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

                    if (autoRotateOn && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) {
                        // Readings within 5 degrees of 0 or 180 count as portrait. After portrait
                        // is forced from landscape, readings near 90 do nothing. A reading of 2
                        // clears `landscapeLocked`, and the next portrait reading, such as 1, sets
                        // `USER`.
                        if (Math.abs(degrees) < 5 || Math.abs(degrees - 180) < 5) {
                            if (landscapeLocked) {
                                landscapeLocked = false
                            } else if (!landscapeAuto) {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        } else if (Math.abs(degrees - 90) < 5 || Math.abs(degrees - 270) < 5) {
                            if (landscapeAuto) {
                                landscapeAuto = false
                            } else if (!landscapeLocked) {
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                        }
                    }
                }
            }.apply { enable() }

            // Playback starts last, after the listeners, the control view and the card are in
            // place.
            startVideoPlayback()
        }
    }

    /**
     * Stops the ad loader and the orientation sensor, releases the card, then logs the watch time
     * for the current item.
     */
    override fun onDestroy() {
        logger.d("TvVideoActivity onDestroy")

        adMediaSource?.release()
        adMediaSource = null
        orientationListener?.disable()

        super.onDestroy()

        feedCard?.release()

        reportWatchTime()
    }

    /**
     * Handles a launch for another item in this same instance.
     */
    override fun onNewIntent(newIntent: Intent) {
        logger.d("TvVideoActivity onNewIntent")
        super.onNewIntent(getIntent())
        setIntent(newIntent)
        // Per-video state is reset here.
        playbackPrepared = false
        adMediaSource?.release()
        adMediaSource = null
        // The player is reset before `startVideoPlayback` loads the new URL.
        videoComponent.reset()
        reportedMilestones = BooleanArray(5)
        playbackStarted = false
        // Usage for the outgoing item is reported while `feedItem` still refers to it; `timeSpent`
        // is then zeroed, so the new item counts from nothing.
        reportWatchTime()
        reportTimeSpentOnSection()

        timeSpent = 0L

        readIntentExtras(intent)

        startVideoPlayback()
        // Passes the newly read item to the existing card.
        feedCard?.setItem(feedItem)
    }

    /**
     * Pausing stops the video and hides the controls.
     */
    override fun onPause() {
        logger.d("TvVideoActivity onPause")
        super.onPause()

        videoComponent.setPlaying(false)
        playerControlView.hide()
    }

    /**
     * Puts the window in fullscreen on every resume; playback resumes unless a pre-roll request is
     * still pending.
     */
    override fun onResume() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        logger.d("TvVideoActivity onResume")
        super.onResume()

        if (!adPlaying) {
            videoComponent.setPlaying(true)
        }
    }

    /**
     * Looks the section up in the user's sections by id, finds the item in it by id and converts
     * it, then logs the open and sets the fullscreen title.
     */
    private fun readIntentExtras(intent: Intent) {
        videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL)

        sectionId = intent.getStringExtra(EXTRA_SECTION_ID)

        sectionId?.let { newSectionId ->
            val newSection = FlipboardManager.instance.user.getSectionById(newSectionId)
            feedItem = FeedItemUtil.toFeedItem(newSection.findItemById(intent.getStringExtra(EXTRA_FEED_ITEM_ID)))
            section = newSection
        }

        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)

        startMethod = intent.getStringExtra(EXTRA_START_METHOD)

        feedItem?.let {
            UsageLogger.logItemOpened(it, section, navFrom, null, null)
            titleViewFullscreen.text = it.strippedTitle
        }
    }

    /**
     * Intent extra keys shared by `start` and `readIntentExtras`.
     */
    companion object {

        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_NAV_FROM = "flipboard_nav_from"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_FEED_ITEM_ID = "feed_item_id"
        private const val EXTRA_START_METHOD = "start_method"

        /**
         * Optional extras are added only when they are non-null. `singleTop` adds
         * `FLAG_ACTIVITY_SINGLE_TOP`, so an instance already on top receives `onNewIntent` instead
         * of a new activity being created.
         */
        fun start(context: Context, videoUrl: String, navFrom: String, sectionId: String?, itemId: String?, singleTop: Boolean, startMethod: String?) {
            val videoIntent = Intent(context, TvVideoActivity::class.java)
            videoIntent.putExtra(EXTRA_VIDEO_URL, videoUrl)
            if (sectionId != null) {
                videoIntent.putExtra(EXTRA_SECTION_ID, sectionId)
            }
            if (itemId != null) {
                videoIntent.putExtra(EXTRA_FEED_ITEM_ID, itemId)
            }
            videoIntent.putExtra(EXTRA_NAV_FROM, navFrom)
            if (singleTop) {
                videoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            if (startMethod != null) {
                videoIntent.putExtra(EXTRA_START_METHOD, startMethod)
            }
            context.startActivity(videoIntent)
        }
    }
}
