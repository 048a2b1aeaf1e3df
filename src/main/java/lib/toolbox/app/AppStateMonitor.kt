package lib.toolbox.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import core.toolbox.rx.EventStream
import flipboard.util.AppContextHolder
import io.reactivex.rxjava3.core.Observable

/** What happens to the app as a whole. */
sealed class AppStateEvent {
    /** An activity of the app started while none was started: the app came to the foreground. */
    object Foreground : AppStateEvent()
}

/** Follows the app's activities from when it is first asked, and tells when the app comes to the foreground. */
object AppStateMonitor {
    private val stream = EventStream<AppStateEvent>()
    private val started = HashSet<Activity>()

    init {
        (AppContextHolder.context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started.isEmpty()) {
                    stream.emit(AppStateEvent.Foreground)
                }
                started += activity
            }

            override fun onActivityStopped(activity: Activity) {
                started -= activity
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun events(): Observable<AppStateEvent> = stream.events()
}
