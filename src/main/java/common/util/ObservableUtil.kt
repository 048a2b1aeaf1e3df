package common.util

import io.reactivex.rxjava3.core.Observable
import okhttp3.Call
import okhttp3.Response

object ObservableUtil {

    /** Runs the HTTP call when subscribed to and emits its response, whatever its status code. */
    fun wrap(call: Call): Observable<Response> = Observable.fromCallable { call.execute() }
}
