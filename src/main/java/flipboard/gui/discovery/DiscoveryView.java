/*
 * Builds the explore screen: a tabbed ViewPager whose sections come from the content guide, plus a
 * search box that launches the search activity. getView inflates the layout, wires the adapter and
 * tabs, subscribes to content-guide updates to refill the sections, and triggers a guide refresh
 * either right away or, when offline, on the next connected network event. onEnter and onExit
 * resume and pause the adapter's first page, and onPageSelected does the same as the user moves to
 * or away from page 0. getView must run before onEnter, onExit or restoreTargetGroup, which use
 * the adapter and pager it creates.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import core.res.R;
import core.util.ColorFilters;
import core.util.rx.RxLifecycle;
import core.util.rx.SimpleObserver;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.DiscoveryPagerAdapter;
import flipboard.gui.TabContent;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.io.NetworkConnectedEvent;
import flipboard.io.NetworkEvent;
import flipboard.model.ConfigContentGuide;
import flipboard.service.ContentGuideLocale;
import flipboard.service.FlipboardManager;
import flipboard.service.StaticFileCache;
import flipboard.service.StaticFileInfo;
import flipboard.toolbox.usage.UsageEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Predicate;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class DiscoveryView implements TabContent {
	private final FlipboardActivity activity;
	private final ViewGroup container;
	/**
	 * Extras from the host, read again on every guide update so a requested target group is
	 * reselected once the new sections are in place.
	 */
	private Bundle savedState;
	private ViewPager viewPager;
	private DiscoveryPagerAdapter pagerAdapter;
	/**
	 * Position of the previously selected page; -1 until the first selection, so the first
	 * selection never pauses page 0.
	 */
	private int lastPage = -1;

	/**
	 * Holds the offline wait for a connection, so it can be ended once that connection has
	 * triggered a refresh.
	 */
	private Disposable guideSubscription;

	public DiscoveryView(FlipboardActivity activity, ViewGroup container, Bundle savedState) {
		this.activity = activity;
		this.container = container;
		this.savedState = savedState;
	}

	@Override
	public View getView() {
		View rootView = activity.getLayoutInflater().inflate(R.layout.fragment_discovery, container, false);

		final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.fragment_discovery_explore_tab);
		viewPager = (ViewPager) rootView.findViewById(R.id.fragment_discovery_explore_view_pager);
		TextView searchBox = (TextView) rootView.findViewById(R.id.search_box_place_holder);

		// Returning true consumes every touch that reaches the root, keeping it from passing to
		// views beneath.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		pagerAdapter = new DiscoveryPagerAdapter(activity);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Only page 0 is resumed and paused here: selecting it resumes it, and leaving
				// pauses it only if the last page was 0. Example: 0 to 2 pauses, 2 to 1 does
				// nothing, 1 to 0 resumes.
				if (position == 0) {
					pagerAdapter.resumeFirstPage();
				} else if (lastPage == 0) {
					pagerAdapter.pauseFirstPage();
				}
				lastPage = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Update pager adapter with the content guide sections
		ContentGuideLocale.getInstance().contentGuideUpdates()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext(guideLocale -> {
					// Runs on the main thread for each emitted locale: sections are replaced, the
					// tab strip scrolls back to its start, and the target group is looked up only
					// after the new sections are set.
					ConfigContentGuide guide = guideLocale.getContentGuide();
					pagerAdapter.setSections(guide.sections);
					tabLayout.setScrollX(0);
					restoreTargetGroup(savedState);
				})
				.compose(RxLifecycle.bindView(rootView))
				.subscribeWith(new SimpleObserver<>());

		// When connected, a refresh is requested at once; the adapter is filled only by the update
		// subscription above, not by this call's observer.
		if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
			StaticFileCache.Companion.getLogger().debug("[" + StaticFileInfo.CONTENT_GUIDE.getFilename() +
					"] Explore Tab: fetching...");
			ContentGuideLocale.refresh().subscribeWith(new SimpleObserver());
		} else {
			StaticFileCache.Companion.getLogger().debug("[" +
					StaticFileInfo.CONTENT_GUIDE.getFilename() +
					"] Explore Tab: network not available, scheduling for later...");
			// Offline path: events are filtered on the io scheduler down to NetworkConnectedEvent
			// and handled on the main thread.
			Observable<NetworkEvent> networkEvents = FlipboardManager.getInstance().getNetworkManager().networkEvents()
					.subscribeOn(Schedulers.io())
					.filter(new Predicate<NetworkEvent>() {
						@Override
						public boolean test(NetworkEvent networkStatusEvent) {
							return networkStatusEvent instanceof NetworkConnectedEvent;
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.doOnNext(networkStatusEvent -> {
						StaticFileCache.Companion.getLogger().debug("[" +
										StaticFileInfo.CONTENT_GUIDE.getFilename() +
										"] Explore Tab: network now available, fetching...");
						ContentGuideLocale.refresh().subscribeWith(new SimpleObserver());
						// After the refresh is requested, the wait is disposed and cleared so
						// later connected events trigger no further refreshes.
						if (guideSubscription != null)
							guideSubscription.dispose();
						guideSubscription = null;
					})
					.compose(RxLifecycle.bindView(rootView));
			SimpleObserver<NetworkEvent> observer = new SimpleObserver<>();
			networkEvents.subscribe(observer);
			guideSubscription = (Disposable) observer;
		}

		// The icon is tinted and given explicit bounds because setCompoundDrawables, unlike the
		// intrinsic-bounds variant, draws nothing without bounds.
		Drawable search = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.tabbar_search, null);
		search.setColorFilter(ColorFilters.fromColorRes(activity, R.color.nav_gray));
		search.setBounds(0, 0, search.getIntrinsicWidth(), search.getIntrinsicHeight());
		searchBox.setCompoundDrawables(search, null, null, null);
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openSearch(null);
			}
		});

		// A search_text extra on the launching intent opens search at once with that text, each
		// time the view is built.
		Intent intent = activity.getIntent();
		if (intent.hasExtra("search_text")) {
			String searchText = intent.getStringExtra("search_text");
			openSearch(searchText);
		}
		return rootView;
	}

	@Override
	public void onEnter(Bundle args, String navFrom) {
		// With args, the requested group is selected; null args leave the current page as it is.
		pagerAdapter.resumeFirstPage();
		restoreTargetGroup(args);

		UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.search)
				.set(UsageEvent.CommonEventData.nav_from, navFrom)
				.submit();

		// The flag starts true by default and is cleared on the first entry; later entries only
		// read it.
		if (FlipboardManager.getInstance().getSharedPreferences().getBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", true)) {
			FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("pref_key_show_discovery_unread_indicator_once_explore_spotlight", false).apply();
		}
	}

	@Override
	public void onExit() {
		pagerAdapter.pauseFirstPage();
	}

	/**
	 * Selects the tab for extra_content_guide_target_group_id. Nothing changes when args or the id
	 * is null, or when the adapter returns a negative position for it.
	 */
	public void restoreTargetGroup(Bundle args) {
		if (args != null) {
			String target = args.getString("extra_content_guide_target_group_id", null);
			if (target != null) {
				int targetIndex = pagerAdapter.getGroupPosition(target);
				if (targetIndex > -1) {
					viewPager.setCurrentItem(targetIndex);
				}
			}
		}
	}

	/**
	 * Opens search with no transition animation; null or empty text is left out, so the search
	 * starts blank.
	 */
	public void openSearch(String searchText) {
		Intent intent = new Intent(activity, SearchPhoneActivity.class);
		if (searchText != null && !searchText.isEmpty()) {
			intent.putExtra("search_text", searchText);
		}
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
	}
}
