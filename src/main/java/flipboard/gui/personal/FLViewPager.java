package flipboard.gui.personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import flipboard.app.views.ScrollableView;

/**
 * ViewPager that stops eating touch events inside views with horizontal scroll capability
 */
public class FLViewPager extends ViewPager {
	public FLViewPager(Context context) {
		super(context);
	}

	public FLViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A ScrollableView that reports it is not scrollable counts as unable to scroll, so the pager
	 * takes the horizontal drag instead of the child.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if ((v instanceof ScrollableView) && !((ScrollableView) v).isScrollable()) {
			return false;
		}

		return super.canScroll(v, checkV, dx, x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// ignore touch events the pager cannot resolve
			return false;
		}
	}
}
