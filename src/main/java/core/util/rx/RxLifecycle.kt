package core.util.rx

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/** Ends a stream with the view or the fragment that shows what it emits. */
object RxLifecycle {
    /** Until the view is detached from its window. */
    @JvmStatic
    fun <T : Any> bindView(view: View): ObservableTransformer<T, T> = RxLifecycleAndroid.bindView(view)

    /** Until the fragment is destroyed. */
    @JvmStatic
    fun <T : Any> bindFragment(fragment: Fragment): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(Observable.create<Unit> { emitter ->
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) }
            fragment.lifecycle.addObserver(observer)
        })
    }

    /** Until the activity is destroyed. */
    @JvmStatic
    fun <T : Any> bindTo(activity: FragmentActivity): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.takeUntil(Observable.create<Unit> { emitter ->
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) })
        })
    }
}
