package flipboard.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import core.toolbox.rx.ObserverAdapter
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Request
import java.io.IOException

/**
 * Loads an image from its URL over the app's HTTP client into an image view, showing the
 * placeholder until it is there. A view that was given another URL in the meantime keeps that one.
 */
class ImageLoader private constructor(private val context: Context) {
    private var circle = false
    private var placeholder = 0
    private var url: String? = null

    /** Cuts the image to a circle. */
    fun circle() = apply { circle = true }

    fun placeholder(drawableRes: Int) = apply { placeholder = drawableRes }

    fun load(url: String?) = apply { this.url = url }

    fun into(view: ImageView) {
        intoObservable(view).subscribe(ObserverAdapter())
    }

    /** Emits the view once the image is in it. */
    fun intoObservable(view: ImageView): Observable<ImageView> {
        view.tag = url
        if (placeholder != 0) {
            view.setImageResource(placeholder)
        }
        val url = url ?: return Observable.empty()
        return Observable.fromCallable {
            FlipboardManager.instance.networkManager.client().newCall(Request.Builder().url(url).build()).execute().use { response ->
                response.body()?.takeIf { response.isSuccessful }?.let { BitmapFactory.decodeStream(it.byteStream()) }
                        ?: throw IOException("No image at $url: HTTP ${response.code()}")
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).filter { view.tag == url }.map { bitmap ->
            view.setImageDrawable(if (circle) {
                RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply { isCircular = true }
            } else {
                BitmapDrawable(context.resources, bitmap)
            })
            view
        }
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = ImageLoader(context)
    }
}
