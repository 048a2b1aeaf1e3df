/*
 * Hosts a DiscoveryView as a page: onCreateView builds the view from the launching intent's
 * extras, and the page resume and pause callbacks forward to the view's onEnter and onExit.
 */
package flipboard.gui.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.PageTrackingFragment;

public class DiscoveryFragment extends PageTrackingFragment {
	private DiscoveryView discoveryView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		discoveryView = new DiscoveryView(getFlipboardActivity(), container, getActivity().getIntent().getExtras());
		return discoveryView.getView();
	}

	@Override
    public void resumePage(boolean isResuming) {
        super.resumePage(isResuming);

		// resumePage can run before onCreateView has assigned the view, so the null check skips
		// forwarding until it exists; null args restore no target group and record a null
		// nav_from.
		if (discoveryView != null) {
			discoveryView.onEnter(null, null);
		}
    }

    @Override
    public void pausePage(boolean isPausing) {
        super.pausePage(isPausing);
		if (discoveryView != null) {
			discoveryView.onExit();
		}
    }
}
