package flipboard.service

import core.json.JsonSerializer
import flipboard.app.LocaleHelper
import flipboard.model.ConfigContentGuide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Locale

/** The content guide in the language and locale in which it is asked for. */
object ContentGuideLocale {
    private val updates = BehaviorSubject.create<ContentGuideLocale>()

    /** The content guide as last loaded; empty before the first load. */
    @Volatile
    var contentGuide = ConfigContentGuide()
        private set

    fun language(): String = Locale.getDefault().language

    fun locale(): String = LocaleHelper.getLocaleTag()

    @JvmStatic
    fun getInstance() = this

    /** The content guide once it has loaded, and again each time it loads. */
    fun contentGuideUpdates(): Observable<ContentGuideLocale> = updates

    /**
     * Loads the content guide in the background through its static file cache, which fetches it
     * when online and its copy is missing or old, and hands it to [contentGuideUpdates].
     */
    @JvmStatic
    fun refresh(): Observable<ContentGuideLocale> = FlipboardManager.instance.getConfigFile(StaticFileInfo.CONTENT_GUIDE.filename).refresh()
            .subscribeOn(Schedulers.io())
            .map { file ->
                file.readBytes()?.let { JsonSerializer.fromJson(it, ConfigContentGuide::class.java) }?.let {
                    contentGuide = it
                    updates.onNext(this)
                }
                this
            }
}
