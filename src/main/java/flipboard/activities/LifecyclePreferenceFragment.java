package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import f.l.a.d.b;

import j.a.a.k.a;

/**
 * A PreferenceFragment that publishes each of its lifecycle events to a subject.
 */
public class LifecyclePreferenceFragment extends PreferenceFragment {

    /** Internal subject used to emit each event of this fragment to observers. */
    private final a<b> lifecycleSubject =
            a.q();

    /**
     * Events for entering a state are emitted after super. Events for leaving one (pause, stop,
     * destroy view, destroy, detach) are emitted before super, so subscribers run while the
     * fragment is still in the state being left.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        lifecycleSubject.b(b.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.b(b.CREATE);
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.b(b.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.b(b.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.b(b.DETACH);
        super.onDetach();
    }

    @Override
    public void onPause() {
        lifecycleSubject.b(b.PAUSE);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.b(b.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.b(b.START);
    }

    @Override
    public void onStop() {
        lifecycleSubject.b(b.STOP);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.b(b.CREATE_VIEW);
    }
}
