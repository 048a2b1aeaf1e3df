package flipboard.util

import android.app.Activity
import android.net.Uri
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import flipboard.service.FlipboardManager

/** Builds the IMA ads loader of a video's pre-roll: a GAM ad tag for the section's ad unit. */
object AdLoaderHelper {
    private const val AD_TAG_URL = "https://pubads.g.doubleclick.net/gampad/ads"

    /** What the ad request tells of the video, with Flint's prefetched bid when there is one. */
    class Params(val partnerId: String?, val durationSeconds: Int?, val sectionId: String, val feedItemTagIds: List<String>?,
                 val prefetchCpm: String? = null, val prefetchBidder: String? = null, val prefetchId: String? = null, val vastCdnKey: String? = null)

    /**
     * The loader of the pre-roll for the video at contentUrl, which reports its ad events to the
     * listener; none when the section names no ad unit.
     */
    fun createAdsLoader(activity: Activity, contentUrl: String?, params: Params, adEventListener: AdEvent.AdEventListener): ImaAdsLoader? {
        val adUnit = FlipboardManager.instance.user.getSectionById(params.sectionId).meta?.adHints?.let { AdHintsUtil.findAdUnit(it) }?.unit_id
                ?: return null
        val targeting = listOf("partner" to params.partnerId, "duration" to params.durationSeconds?.toString(), "section" to params.sectionId,
                "tags" to params.feedItemTagIds?.joinToString(","), "flcpm" to params.prefetchCpm, "flbidder" to params.prefetchBidder,
                "flid" to params.prefetchId, "vast_cdn_key" to params.vastCdnKey)
                .filter { it.second != null }.joinToString("&") { "${it.first}=${it.second}" }
        val adTag = Uri.parse(AD_TAG_URL).buildUpon().appendQueryParameter("iu", adUnit).appendQueryParameter("output", "vast")
                .appendQueryParameter("cust_params", targeting)
        contentUrl?.let { adTag.appendQueryParameter("url", it) }
        return ImaAdsLoader(adTag.build(), adEventListener)
    }
}
