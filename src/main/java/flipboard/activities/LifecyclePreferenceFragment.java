/*
 * Republishes each lifecycle callback of a preference fragment as a FragmentEvent through one
 * BehaviorSubject, and lifecycle() exposes that stream. A new subscriber first gets the most
 * recent event and then each later one. Setup events (attach, create, view created, start, resume)
 * are emitted after the super call, and teardown events (pause, stop, destroy view, destroy,
 * detach) before it.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.trello.rxlifecycle4.android.FragmentEvent;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

/**
 * A PreferenceFragment that publishes each of its lifecycle events to a subject.
 */
public class LifecyclePreferenceFragment extends PreferenceFragment {

    /** Internal subject used to emit each event of this fragment to observers. */
    private final BehaviorSubject<FragmentEvent> lifecycleSubject =
            BehaviorSubject.create();

    /** The fragment's lifecycle events, starting with the latest one. */
    public Observable<FragmentEvent> lifecycle() {
        // hide() returns the stream without the subject's onNext, so subscribers can watch events
        // but cannot inject them.
        return lifecycleSubject.hide();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
    }

    @Override
    public void onDestroy() {
        // Teardown events go out before super so observers can react while the fragment is still
        // in the state being left.
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
    }
}
