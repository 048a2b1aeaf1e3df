package flipboard.service

import common.util.ObservableUtil
import flipboard.model.FlintObject
import io.reactivex.rxjava3.core.Observable

/** The client of the ad server, Flint, which the API server stands in for. */
object FlintClient {
    /**
     * The ads for a placement in the section. The other values tell the ad server of the page and
     * the device; its stand-in reads none of them, and they are not sent.
     */
    fun getAds(sectionId: String, vararg targeting: Any?, placement: String): Observable<FlintObject> =
            ObservableUtil.observe(FlipboardManager.instance.flapClient.api.flintAds(sectionId, placement))
}
