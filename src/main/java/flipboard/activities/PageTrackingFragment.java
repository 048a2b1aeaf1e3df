package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.flip.ViewHelper;
import flipboard.util.Log2;

/**
 * Pauses and resumes page tracking for a fragment as it is hidden or shown.
 */
public abstract class PageTrackingFragment extends BaseActivity {
    private static final Log2 log = Log2.create("pages");
    private final String tag = getClass().getSimpleName();
    private boolean pageVisible = true;

    /**
     * Lifecycle pause and resume only affect tracking while the page is visible and either has no
     * parent or the parent's getUserVisibleHint() holds.
     */
    @Override
    public void onPausePage() {
        super.onPausePage();
        Fragment parent = getParentFragment();
        if (pageVisible && (parent == null || parent.getUserVisibleHint())) {
            pausePage(true);
        }
    }

    @Override
    public void onResumePage() {
        super.onResumePage();
        Fragment parent = getParentFragment();
        if (pageVisible && (parent == null || parent.getUserVisibleHint())) {
            resumePage(true);
        }
    }

    /**
     * Resumes or pauses the page when its visibility to the user changes.
     *
     * @param isVisibleToUser  whether the page is now visible to the user
     */
    @Override
    public void setUserVisible(boolean isVisibleToUser) {
        super.setUserVisible(isVisibleToUser);

        // Visibility changes pause or resume tracking only while isResumed() holds. pageVisible is
        // updated in every case, so later lifecycle events respect the latest visibility.
        if (isResumed()) {
            if (isVisibleToUser) { // visible => resume
                resumePage(false);
            } else { // hidden => pause
                pausePage(false);
            }
        }
        pageVisible = isVisibleToUser;
    }

    /**
     * Logs the resume and marks the page's view as active.
     *
     * @param isResuming  whether the page is resumed with its fragment rather than by being shown
     */
    public void resumePage(boolean isResuming) {
        // isResuming is true when called from the lifecycle and false when called from a
        // visibility change. With no view yet, only the log is written.
        log.debug("> %s , isResuming: %s", tag, isResuming);
        View view = getView();
        if (view != null) {
            ViewHelper.setPageActive(view, true);
        }
    }

    /**
     * Logs the pause and marks the page's view as inactive.
     *
     * @param isPausing  whether the page is paused with its fragment rather than by being hidden
     */
    public void pausePage(boolean isPausing) {
        // With no view yet, only the log is written.
        log.debug("  %s < , isPausing: %s", tag, isPausing);
        View view = getView();
        if (view != null) {
            ViewHelper.setPageActive(view, false);
        }
    }
}
