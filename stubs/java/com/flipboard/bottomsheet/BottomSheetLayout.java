/*
 * Stand-in for the bottom sheet library of the app's maker, under the names the app calls: a layout
 * over an activity's content that shows one sheet view, whole, at its bottom. The sheet shows
 * peeked, a() expands it, b() or a tap beside it dismisses it; the listeners hear each change.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetLayout extends FrameLayout {
    public enum State { HIDDEN, PEEKED, EXPANDED }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    /** Moves the content as the sheet moves; the stand-in moves nothing. */
    public interface ViewTransformer {
    }

    private final List<OnSheetStateChangeListener> stateListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private View sheetView;

    public BottomSheetLayout(Context context) {
        super(context);
        setOnClickListener(v -> b());
        setClickable(false);
    }

    public void setDefaultViewTransformer(ViewTransformer transformer) {
    }

    /** How much of a peeked sheet shows; the stand-in shows all of it. */
    public void setPeekSheetTranslation(float translation) {
    }

    public void showWithSheetView(View view) {
        removeAllViews();
        sheetView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setClickable(true);
        setState(State.PEEKED);
    }

    /** Expands the sheet. */
    public void a() {
        if (sheetView != null) {
            setState(State.EXPANDED);
        }
    }

    /** Dismisses the sheet. */
    public void b() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
            setClickable(false);
            setState(State.HIDDEN);
            for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
                listener.onDismissed(this);
            }
        }
    }

    private void setState(State state) {
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateListeners)) {
            listener.onSheetStateChanged(state);
        }
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }
}
