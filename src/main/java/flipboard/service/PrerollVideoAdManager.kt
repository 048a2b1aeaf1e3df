/*
 * Decides whether to fetch a pre-roll video ad and, if so, builds an IMA ads loader from a Flint
 * ad query, falling back to a loader without Flint data when that query fails. tryToLoadAd runs
 * the gates and returns a Maybe whose subscription starts FlintAdLoader, which runs FlintAdsCheck,
 * FirstAdExtractor and then creates the loader. Pacing state is shared across calls: onAdEvent
 * must receive STARTED events to set the last ad time and adStarted, and subscribeToForeground
 * must be called so that foregrounding resets adStarted. loadDisposable marks a query in flight
 * and is cleared when that query ends.
 */
package flipboard.service

import android.app.Activity
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import flipboard.gui.board.AppVersionChecker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FlintObject
import flipboard.util.AdLoaderHelper
import flipboard.util.ErrorReporter
import flipboard.util.FlipboardTvHelper
import flipboard.util.Log2
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.MaybeEmitter
import io.reactivex.rxjava3.core.MaybeOnSubscribe
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import lib.toolbox.app.AppStateEvent
import lib.toolbox.app.AppStateMonitor
import core.toolbox.observeOnMain
import core.toolbox.rx.ObserverAdapter
import core.toolbox.subscribeOnIo
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Decides whether to serve a pre-roll video ad for a given video and loads it, querying Flint
 * first and falling back to GAM.
 */
object PrerollVideoAdManager {
    private val log: Log2 = Log2.getLog("preroll_video_ad_manager")

    /**
     * Time the last ad started playing, used for the frequency cap.
     */
    private var lastAdTimeMillis = 0L

    /**
     * Non-null from when a FlintAdLoader subscription starts its Flint query until that query
     * ends; tryToLoadAd skips while it is set.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Set after the first subscribeToForeground call, so the foreground listener is attached once.
     */
    private var initialized = false
    /**
     * False at start and after each foreground event, true once an ad STARTED event arrives; while
     * false, tryToLoadAd skips the frequency cap and the random roll.
     */
    private var adStarted = false

    /**
     * Starts listening for app foreground events if not already.
     */
    fun subscribeToForeground() {
        if (initialized) return
        AppStateMonitor.events().doOnNext(ForegroundListener).subscribe()
        initialized = true
    }

    /**
     * Based on whether a fetch is already running, the Flipboard TV subscription, the app version
     * and the pacing settings, determines whether or not to proceed with loading a pre-roll
     * video ad.
     *
     * Fetches an ad from Flint for the given [FeedItem] and returns an IMA [ImaAdsLoader] for it.
     * Note that returning the [ImaAdsLoader] object doesn't necessarily mean the ad will be
     * displayed.
     */
    fun tryToLoadAd(activity: Activity, sectionId: String, feedItem: FeedItem, adEventListener: AdEvent.AdEventListener): Maybe<ImaAdsLoader> {
        val now = System.currentTimeMillis()
        // Whole seconds since the last ad start, truncated, so 4,999 ms gives 4. Before any ad,
        // lastAdTimeMillis is 0, so this counts seconds since the epoch and passes any cap.
        val delaySinceLast = TimeUnit.MILLISECONDS.toSeconds(now - lastAdTimeMillis)

        var checkRes = true

        // Branches are checked in order and only the first match applies, so an in-flight fetch, a
        // subscriber or an old app version always blocks, and a first attempt after foregrounding
        // loads before the cap or the roll is checked.
        when {
            loadDisposable != null -> {
                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] skip, another pre-roll video ad fetch is already in progress")
                }
                checkRes = false
            }
            FlipboardTvHelper.isFullSubscriber() -> {
                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] don't fetch, users with Flipboard TV subscriptions are exempt from pre-roll video ads")
                }
                checkRes = false
            }
            !AppVersionChecker.meetsMinimum(Config.instance.prerollVideoMinAppVersion, false) -> {
                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] pre-roll video ads not enabled for current app version: 4.2.54 (requires ${Config.instance.prerollVideoMinAppVersion})")
                }
                checkRes = false
            }
            !adStarted -> {
                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] fetching pre-roll video ad, first attempt after opening/foregrounding app")
                }
            }
            // Example: with a cap of 120 seconds, 90 elapsed skips, while 120 elapsed falls
            // through to the roll.
            delaySinceLast < Config.instance.prerollVideoAdPacingMinSecondsBetweenAds -> {
                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] skip due to frequency cap, elapsed seconds since last ad: $delaySinceLast (requires >= ${Config.instance.prerollVideoAdPacingMinSecondsBetweenAds})")
                }
                checkRes = false
            }
            else -> {
                // Roll 1..100 against the configured percentage
                val roll = Random.nextInt(1, 101)
                // The roll is uniform over 1..100, so a percentage of 30 loads on rolls 1..30,
                // about 30% of calls; 0 never loads and 100 or more always does.
                if (roll > Config.instance.prerollVideoAdPacingPercentToCallAd) {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] lucky! no ad! rolled a $roll (requires <= ${Config.instance.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    }
                    checkRes = false
                } else {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] fetching pre-roll video ad, rolled a $roll (requires <= ${Config.instance.prerollVideoAdPacingPercentToCallAd} to load ad)")
                    }
                }
            }
        }

        // Maybe.create defers the Flint query until the result is subscribed, so loadDisposable is
        // set only then, and each subscription starts its own query.
        return if (!checkRes) Maybe.empty() else Maybe.create(FlintAdLoader(sectionId, activity, feedItem, adEventListener))
    }

    /**
     * Logs ad events and keeps track of when an ad starts playing so we can enforce our
     * frequency caps.
     */
    fun onAdEvent(adEvent: AdEvent) {
        // Every event except AD_PROGRESS is logged, along with its ad data when present.
        if (adEvent.type != AdEvent.AdEventType.AD_PROGRESS) {
            if (log.isLoggable()) {
                log.d("ad event: ${adEvent.type.name}")
            }
            val logData = adEvent.adData
            if (logData != null) {
                if (log.isLoggable()) {
                    log.d("ad event log: $logData")
                }
            }
        }

        // Only STARTED updates pacing: the timestamp feeds the frequency cap, and adStarted makes
        // later calls go through the cap and the roll.
        if (adEvent.type == AdEvent.AdEventType.STARTED) {
            lastAdTimeMillis = System.currentTimeMillis()
            adStarted = true
        }
    }

    private object ForegroundListener : Consumer<AppStateEvent> {
        override fun accept(event: AppStateEvent) {
            if (event is AppStateEvent.Foreground) {
                if (log.isLoggable()) {
                    log.d("app foregrounded")
                }
                // The next tryToLoadAd after returning to the foreground therefore skips the
                // frequency cap and the roll.
                adStarted = false
            }
        }
    }

    /**
     * Queries Flint for an ad and emits an IMA ads loader for it, or one without Flint data
     * when the query fails.
     */
    private class FlintAdLoader(private val sectionId: String, private val activity: Activity, private val feedItem: FeedItem, private val adEventListener: AdEvent.AdEventListener) :
            MaybeOnSubscribe<ImaAdsLoader> {

        override fun subscribe(emitter: MaybeEmitter<ImaAdsLoader>) {
            // FlintAdsCheck throws on a response without ads, so FirstAdExtractor only sees a
            // non-empty list. Any error, including one from that check or from the loader step,
            // goes to the doOnError fallback. On either path the emitter is ended by onSuccess or
            // onComplete.
            val adObservable = FlintClient.getAds(sectionId, null, null, null, null, null, null, null, null, null, null, false, true, placement = "preroll")
                    .subscribeOnIo().observeOnMain().doOnNext(FlintAdsCheck).map(FirstAdExtractor).doOnNext(Consumer { ad ->
                var flcpm: String? = null
                var vastCDNKey: String? = null

                // The prefetch price and CDN key are passed only for VAST ads; the Flint bidder
                // and ad id are passed for any ad.
                if (ad.isVast) {
                    flcpm = ad.flcpm
                    vastCDNKey = ad.item?.vastCDNKey
                }

                if (log.isLoggable()) {
                    log.d("[tryToLoadAd] received a flint ad -- type: ${ad.ad_type}, subtype: ${ad.sub_type}, flcpm: $flcpm, vastCDNKey: $vastCDNKey ")
                }

                val ima = AdLoaderHelper.createAdsLoader(
                        activity,
                        feedItem.sourceURL,
                        AdLoaderHelper.Params(partnerId = feedItem.partnerID,
                                durationSeconds = feedItem.duration,
                                sectionId = sectionId,
                                feedItemTagIds = feedItem.relatedTopicTags,
                                prefetchCpm = flcpm,
                                prefetchBidder = ad.flint_bidder,
                                prefetchId = ad.flint_ad_id,
                                vastCdnKey = vastCDNKey),
                        adEventListener
                )
                if (ima != null) {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] IMA ad loader created successfully")
                    }
                    emitter.onSuccess(ima)
                } else {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] failed to create IMA ad loader")
                    }
                    // onComplete ends the Maybe with no value, so the caller gets no loader.
                    emitter.onComplete()
                }
            }).doOnError(Consumer {
                if (log.isLoggable()) {
                    if (it == null) {
                        log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM")
                    } else {
                        log.d("[tryToLoadAd] flint ad query failed, fall back to fetch from GAM", it)
                    }
                }
                // The fallback loader is built without any of the Flint prefetch or VAST fields.
                val ima = AdLoaderHelper.createAdsLoader(
                        activity,
                        feedItem.sourceURL,
                        AdLoaderHelper.Params(partnerId = feedItem.partnerID,
                                durationSeconds = feedItem.duration,
                                sectionId = sectionId,
                                feedItemTagIds = feedItem.relatedTopicTags),
                        adEventListener
                )
                if (ima != null) {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] IMA ad loader created successfully")
                    }
                    emitter.onSuccess(ima)
                } else {
                    if (log.isLoggable()) {
                        log.d("[tryToLoadAd] failed to create IMA ad loader")
                    }
                    emitter.onComplete()
                }
                // The failure is reported after the emitter has been ended on either branch.
                ErrorReporter.report(it, "preroll_video_ad_manager: Flint request failed")
            }).doFinally(ClearLoadDisposable)

            val observer = ObserverAdapter<Ad>()
            adObservable.subscribe(observer)
            // Storing the observer makes later tryToLoadAd calls see a fetch in progress;
            // ClearLoadDisposable in doFinally nulls it when the query completes, errors or is
            // disposed.
            loadDisposable = observer
        }
    }

    /**
     * Fails if the [FlintObject] holds no ads.
     */
    private object FlintAdsCheck : Consumer<FlintObject> {
        override fun accept(flintObject: FlintObject) {
            val ads = flintObject.ads
            // A null or empty list throws IllegalStateException, which the stream turns into an
            // error handled by the Flint fallback.
            if (ads == null || ads.isEmpty()) {
                throw IllegalStateException("No ads in result object")
            }
        }
    }

    /**
     * Extracts the first [Ad] out of Flint response.
     */
    private object FirstAdExtractor : Function<FlintObject, Ad> {
        override fun apply(flintObject: FlintObject): Ad = flintObject.ads[0]
    }

    private object ClearLoadDisposable : Action {
        override fun run() {
            loadDisposable = null
        }
    }
}
