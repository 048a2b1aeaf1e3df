package common.util

import android.content.SharedPreferences
import android.view.View
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Response
import java.io.IOException

object ObservableUtil {

    /** Runs the HTTP call when subscribed to and emits its response, whatever its status code. */
    fun wrap(call: Call): Observable<Response> = Observable.fromCallable { call.execute() }

    /** The call's answer, asked for on a background thread when subscribed to. */
    fun <T : Any> observe(call: retrofit2.Call<T>): Observable<T> = Observable.fromCallable {
        call.execute().let { it.body() ?: throw IOException("HTTP ${it.code()}") }
    }.subscribeOn(Schedulers.io())

    /** Hands the items on to the main thread. */
    fun <T : Any> observe(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Hands the items on to a background thread. */
    fun <T : Any> background(observable: Observable<T>): Observable<T> = observable.observeOn(Schedulers.io())

    /** The items until the view is detached from its window, on the main thread. */
    fun <T : Any> bindToView(observable: Observable<T>, view: View): Observable<T> =
            observable.observeOn(AndroidSchedulers.mainThread()).takeUntil(Observable.create<Unit> { emitter ->
                val listener = object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) = emitter.onNext(Unit)
                }
                view.addOnAttachStateChangeListener(listener)
                emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
            })

    /** The setting as text, whatever type it was stored with. */
    fun readString(preferences: SharedPreferences, key: String): String? = preferences.all[key]?.toString()
}
