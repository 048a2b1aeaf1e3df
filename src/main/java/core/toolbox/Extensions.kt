/*
 * Shorthands for a color resource through ContextCompat and for an Observable's threads: items
 * delivered on Android's main thread, or subscription made on RxJava's IO scheduler.
 */
package core.toolbox

import android.content.Context
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

fun Context.getColorCompat(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())
