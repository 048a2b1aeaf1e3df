/*
 * Builds a JSON payload of the current user's uid and a one-event list, wraps it in
 * GzipRequestBody and posts it on an I/O thread; the caller never waits, and a failure is only
 * logged.
 */
package flipboard.service

import core.json.JsonSerializer
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log2
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.RequestBody

/** Sends the usage events to the API server, deflated. */
class FlipboardUsageManager {

    fun submit(event: UsageEvent) {
        val json = JsonSerializer.toJson(mapOf("uid" to FlipboardManager.instance.user.uid, "events" to listOf(event)))
        val body = GzipRequestBody(RequestBody.create(MediaType.get("application/json"), json))
        // The response body is closed unread so that its connection is released.
        Completable.fromAction { FlipboardManager.instance.flapClient.api.sendUsage(body).execute().body()?.close() }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Log2.main.warning(it) { "Usage upload failed" } })
    }

    companion object {
        @JvmStatic
        val instance = FlipboardUsageManager()
    }
}
