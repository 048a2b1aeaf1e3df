package flipboard.service

import common.util.ObservableUtil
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

    /** A page of the people that the service (flipboard's when none) suggests the user follow; no page key asks for the first. */
    fun getSuggestedUsers(userId: String, pageKey: String?, listType: SuggestedListType, inclusive: Boolean, serviceId: String?, callback: ListCallback<Map<String, Any>>) =
            answer(FlipboardManager.instance.flapClient.api.suggestedUsers(userId, serviceId, listType.name, inclusive, pageKey), callback)

    /** The people of the service (flipboard's when none) whose e-mail addresses are among the ones given. */
    fun lookupUsersByEmail(userId: String, emails: List<String>, serviceId: String?, callback: ListCallback<Map<String, Any>>) =
            answer(FlipboardManager.instance.flapClient.api.lookupUsersByEmail(userId, emails.joinToString(","), serviceId), callback)

    private fun <T : Any> answer(call: retrofit2.Call<T>, callback: ListCallback<T>) {
        ObservableUtil.observe(call).observeOn(AndroidSchedulers.mainThread()).subscribe({ callback.onSuccess(it) }, { callback.onError(it.toString()) })
    }

    /** Hears a list that the API server answered: a page of people, as a JSON map of "items" and "pageKey". */
    interface ListCallback<T> {
        fun onSuccess(result: T)

        fun onError(message: String)
    }

    /** People suggested from a service, or found from the e-mail addresses of the device's contacts. */
    enum class SuggestedListType { SUGGESTED_FOLLOWERS, SUGGESTED_FOLLOWERS_FROM_EMAIL }
}
