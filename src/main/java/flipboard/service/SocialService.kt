package flipboard.service

import flipboard.model.ConfigService
import flipboard.model.SectionListResult
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

/** What the user has on other services, asked of the API server; answers come on the main thread. */
class SocialService {

    /** A page of the service's section lists: the page key names it, such as "getMyLists?service=twitter". */
    fun loadSections(user: User, service: ConfigService, pageKey: String, callback: SectionListCallback) {
        Single.fromCallable { FlipboardManager.instance.flapClient.api.sectionList("v1/social/$pageKey").execute().body()!! }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ callback.onResult(it) }, { callback.onError(it.toString()) })
    }

    interface SectionListCallback {
        fun onResult(result: SectionListResult)

        fun onError(error: String)
    }
}
