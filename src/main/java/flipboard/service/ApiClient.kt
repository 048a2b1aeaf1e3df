package flipboard.service

import flipboard.model.FeedItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/** Sends the user's actions to the API server; the answers come on the main thread. */
class ApiClient {
    /** The API server's endpoints, for the callers that ask them themselves. */
    val client: FlapApi
        get() = FlipboardManager.instance.flapClient.api

    /** Hears how a request went. */
    interface ResultCallback<T> {
        fun onSuccess(result: T)

        fun onFailure(message: String)
    }

    fun markUnread(user: User, sectionId: String, items: List<FeedItem>, callback: ResultCallback<Map<String, Any>>) {
        post("markUnread", mapOf("section" to sectionId, "oid" to items.joinToString(",") { it.id.toString() }), user)
                .subscribe({ callback.onSuccess(it) }, { callback.onFailure(it.message.toString()) })
    }

    /** Posts the user's action with its values, those that are not null; an answer other than 2xx fails. */
    fun post(action: String, params: Map<String, String?>, user: User = FlipboardManager.instance.user): Single<Map<String, Any>> =
            Single.fromCallable {
                val fields = (params + ("uid" to user.uid)).filterValues { it != null }.mapValues { it.value!! }
                val response = FlipboardManager.instance.flapClient.api.social(action, fields).execute()
                response.body()?.takeIf { response.isSuccessful } ?: throw IOException("$action: HTTP ${response.code()}")
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
