/*
 * Shows one feed item full screen, picking in onCreate one of several views: a paywall RoadBlock,
 * an image, a video, a web page, a multi-page flipmag held inside a FlipView, or a loading view
 * that swaps itself for the item once its section finishes updating. In flipmag mode, FlipEvents
 * streams count forward flips, report idle pages to an AdManager on io threads and then insert ad
 * pages on the main thread, while the manager is created or replaced under adLock. Foreground time
 * is summed between onResume and onPause, and onDestroy logs it with the flip counters through
 * recordItemViewed, which then resets them. finish() posts section time spent and hands the caller
 * the updated pages-since-last-ad count.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import flipboard.app.flipping.FlipEvents;
import flipboard.app.flipping.FlipPage;
import flipboard.app.flipping.FlipView;
import flipboard.app.flipping.FlippableItem;
import flipboard.app.flipping.FlippableViewItem;
import flipboard.gui.FLWebView;
import flipboard.gui.RoadBlock;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.flipping.FlipConfig;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.item.ImageDetailView;
import flipboard.gui.item.RelatedItemsView;
import flipboard.gui.item.VideoDetailView;
import flipboard.gui.item.WebDetailView;
import flipboard.gui.section.ItemPicker;
import flipboard.gui.section.SectionEvents;
import flipboard.gui.section.SectionStateView;
import flipboard.gui.section.TimeSpentEvent;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.SectionUpdater;
import flipboard.util.Downloader;
import flipboard.util.ErrorReporter;
import flipboard.util.ImageSaver;
import flipboard.util.ImageViewerIntents;
import flipboard.util.Log2;
import flipboard.util.MeteringHelper;
import flipboard.util.PaywallView;
import flipboard.util.PerformanceTracker;
import flipboard.util.ShareHelper;
import flipboard.util.Tracer;
import flipboard.util.VideoPlayerUtil;
import flipboard.util.WebToolbarHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import lib.core.R;
import core.json.JsonSerializer;
import lib.rating.RateManager;
import core.toolbox.AndroidUtil;
import lib.toolbox.ChangeObserver;
import lib.toolbox.rx.Result;
import core.util.rx.RxLifecycle;
import core.toolbox.rx.ObserverAdapter;
import shared.usage.UsageLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DetailActivity extends SectionItemActivity {
    /**
     * Logger used for the page-count messages written when a flip finishes in the metering stream.
     */
    private static final Log2 LOG = Log2.create("detail-tab");

    /**
     * Navigation source read from the "flipboard_nav_from" extra; passed to usage logs, the album
     * viewer, the section loading view, the related-items carousel and, in restricted mode, the
     * toolbar's magazine credit.
     */
    public String navFrom;
    /**
     * True while the activity waits for its section to load before it can pick an item; set from
     * the "section_fetch_new" extra, cleared on every END_UPDATE and set again for each retry.
     */
    boolean fetchNewSection;
    /**
     * Becomes true once the related-items carousel page is appended; from then on tryInsertAdPage
     * only inserts downloaded ad pages whose row lies inside the flipmag's current page count.
     */
    boolean hasRelatedItems;
    /**
     * Set only when opened with the "detail_image_url" extra; the toolbar uses it to offer a
     * save-image action when there is no feed item.
     */
    String imageUrl;
    /**
     * When true, finish() swaps the exit animation for a fade-out; set for image views and for a
     * pinch-to-close inside the app.
     */
    private boolean finishWithFade;
    /**
     * True when the content view is the item view itself rather than a FlipView; this turns off
     * pinch-to-close and the flip-event, ad and related-items work in onCreate.
     */
    private boolean usesSingleView;
    /**
     * Set by createItemView when it builds a FlipmagDetailView; drives the orientation lock and
     * the briefing swipe-to-close gesture.
     */
    private boolean showingFlipmag;
    /**
     * Vertical travel in pixels since ACTION_DOWN that closes a briefing flipmag: a short pull
     * down on the first page or a longer push up on the last page.
     */
    private float topSwipeThreshold;
    private float bottomSwipeThreshold;
    /**
     * Y position of the most recent ACTION_DOWN, the origin for both swipe thresholds.
     */
    private float touchStartY;
    private boolean openedFromBriefing = false;
    private WebDetailView webItemView;
    /**
     * Finger distance at the start of a two-finger gesture; zero means no baseline yet, which also
     * turns off the live scaling of the content.
     */
    private double pinchStartDistance;
    /**
     * Largest pointer count seen since the latest ACTION_DOWN; a pinch closes the screen only when
     * this is exactly 2.
     */
    private int pointerCountMax;
    /**
     * Sticky flag set once the flipmag's last page becomes idle; reported and cleared in
     * recordItemViewed.
     */
    boolean reachedLastPage = false;
    int pagesFlipped = 1; // FLIP_WILL_COMPLETE is not called until you flip FORWARD to another page, so to ensure we
    // never have the wrong number we default it to 1 and go from there

    // for recording the time spent on this item during this session
    private long resumeTimeMs; // set in on resume, recorded in on pause
    /**
     * Sum of the foreground intervals; each onPause adds the time since resumeTimeMs, and
     * recordItemViewed reports and zeroes it. elapsedRealtime keeps it free of wall-clock changes.
     */
    private long timeSpentMs;
    private boolean isMeteredContent; // true if this content is metered and comes from a service that has metering
    private boolean isMeteredBlock; // true if user hit blocking paywall for this content
    /**
     * From the "extra_launched_by_sstream" extra; when true and an origin section is known, the
     * social bar or toolbar gets a home button back to originSection labelled with
     * originButtonTitle.
     */
    private boolean launchedBySstream;
    /**
     * The section the home button returns to: looked up by id, created as a placeholder when
     * unknown, or the current section when no id was given.
     */
    private Section originSection;
    private String originButtonTitle;

    /**
     * The callback reads activity.webItemView each time it fires rather than capturing it, so it
     * always acts on the web view most recently assigned to the field.
     */
    private WebToolbarHelper.Callback createToolbarCallback(final DetailActivity activity) {
        return new WebToolbarHelper.Callback() {
            @Override
            public void onUpdate() {
                // Refreshes the social bar or toolbar for the current item first, then shows the
                // reader-mode menu item.
                updateSocialOrToolbar(activity.webItemView, activity.currentItem, activity);
                updateToolbar(activity.webItemView);
            }

            @Override
            public void onSetupMenu() {
                ((FLToolbar) activity.findViewById(R.id.toolbar)).setupWebDetailMenu(activity.webItemView, section, "detail");
            }
        };
    }

    /**
     * The item on screen, after ItemUtil.resolve; used for ads, saved state, usage logs, the
     * current URL and related items. Stays null when opened by image or URL extras.
     */
    FeedItem currentItem;

    /**
     * The FlippableItem chosen in onCreate; onBackPressed and handleSwipeToClose inspect it.
     */
    private FlippableItem detailView;
    /**
     * Null in single-view mode; ad setup, page lookups and pinch handling all check it and skip
     * their work when it is absent.
     */
    FlipView flipView;
    /**
     * Loading view made by createSectionDetailView; later switched to the no-content or loading
     * state from main-thread posts.
     */
    SectionStateView sectionView;

    // advertising
    AdManager adManager;
    /**
     * Seeded from the "pages_since_last_ad" extra (0 when absent), refreshed from the ad manager
     * whenever a page is reported visible, and returned to the caller in finish() under the same
     * key.
     */
    int pagesSinceLastAd;
    /**
     * Used for synchronizing for deferred ad creation
     */
    private final Object adLock = new Object();
    /**
     * Gives the ad manager the FlipView's current size for laying out ads; returns (0, 0) when
     * there is no FlipView or it has not been measured.
     */
    private final AdManager.ViewSizeProvider viewSizeProvider = new AdManager.ViewSizeProvider() {
        @Override
        public Point getViewSize() {
            Point size = new Point();
            if (flipView != null) {
                size.set(flipView.getWidth(), flipView.getHeight());
            }
            return size;
        }
    };
    /**
     * Flipmag page index to the ad placed there. SparseArray keeps keys sorted, so keyAt(size() -
     * 1) is the highest page holding an ad.
     */
    SparseArray<Ad> adsByPage = new SparseArray<>();

    /**
     * Position in the round-up carousel, -1 when the extra is absent; passed to the item enter and
     * exit logs.
     */
    private int positionInRoundUp = -1;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        handleConfigurationChange();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops when the superclass has already started finishing, so no views, logs or
        // subscriptions are created.
        if (isFinishing()) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        // Finishes when no section was resolved and the intent carries at most one extra, since
        // nothing below can then locate content.
        if (section == null && (extras == null || extras.size() <= 1)) {
            // if section is null, and there's nothing in the extras, just bail
            Log2.main.info("exiting, no section present");
            finish();
            return;
        }

        // Offline with the data-use setting exactly "disabled" shows a toast and finishes; any
        // other setting, including null, carries on offline.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            String dataUseSetting = FlipboardManager.getInstance().getNetworkManager().getDataUseSetting();
            if (dataUseSetting != null && dataUseSetting.equals("disabled")) {
                ToastHelper.show(this, getResources().getString(R.string.network_not_available));
                finish();
                return;
            }
        }

        setFullscreenWindow(true);

        openedFromBriefing = getIntent().getBooleanExtra("opened_from_briefing", openedFromBriefing);

        // Thresholds for handleSwipeToClose: a short downward pull on the first page versus a much
        // longer upward push on the last page.
        topSwipeThreshold = AndroidUtil.dpToPx(this, 14.0f);
        bottomSwipeThreshold = AndroidUtil.dpToPx(this, 120.0f);

        pagesSinceLastAd = extras.getInt("pages_since_last_ad");

        positionInRoundUp = extras.getInt("position_in_round_up_item_carousel", -1);

        boolean openedFromWidget = extras.getBoolean("extra_opened_from_widget", false);
        // A widget launch always counts as external, even if the superclass marked it internal, so
        // section usage is recorded below.
        openedInternally &= !openedFromWidget;

        // isMeteredContent needs the item's service to equal the section's service; isMeteredBlock
        // also covers items from any metered service when extended content is on. Example: a
        // metered item shown in another service's section with extended content on gives
        // isMeteredContent false and isMeteredBlock true.
        if (feedItem != null) {
            boolean itemIsOwnedByCurrentService =
                    feedItem.getService() != null && feedItem.getService().equals(section.getService());
            isMeteredContent = feedItem.getMeteringEnabled() && itemIsOwnedByCurrentService;
            isMeteredBlock = feedItem.getMeteringEnabled() && (itemIsOwnedByCurrentService
                    || (FlipboardManager.getInstance().isExtendedContentEnabled()
                    && FlipboardManager.getInstance().isMeteredService(feedItem.getService())));
        }

        String currentItemId = null;
        // Saved state wins over the intent, so after recreation the activity reopens the item
        // written by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item")) {
            currentItemId = savedInstanceState.getString("extra_current_item");
        } else {
            currentItemId = extras.getString("extra_current_item");
        }

        if (section != null) {
            currentItem = section.findItem(currentItemId);
            currentItem = ItemUtil.resolve(currentItem);

            // If the id is no longer in the section, rebuild the item from the JSON saved by
            // onSaveInstanceState and add it back so later section lookups, such as the social
            // bar's, find it.
            if (currentItem == null && savedInstanceState != null) {
                // try to recreate the previous state from any remaining saved instance state
                String jsonstr = savedInstanceState.getString("state_item_json");
                if (jsonstr != null) {
                    currentItem = JsonSerializer.fromJson(jsonstr, FeedItem.class);
                    if (section != null && currentItem != null) {
                        section.addItems(Collections.singletonList(currentItem));
                    }
                }
            }

            // Only external opens record section usage; widget opens also log an external-open
            // event with the item id.
            if (!openedInternally) {
                if (openedFromWidget) {
                    // opened from the widget, record a local tracker event
                    UsageLogger.trackExternalOpen(getIntent(), section.getSectionId(), currentItemId, currentItem);
                }
                section.recordUsage();
            }
        }

        // load item, creating an empty one if needed
        navFrom = extras.getString("flipboard_nav_from");

        // A synthetic placeholder stands in when the id is not in the section, so the enter log
        // and read marking still receive an item carrying that id.
        FeedItem itemForTracking = currentItem;
        if (itemForTracking == null) { // not found in given section
            itemForTracking = new FeedItem("synthetic-client-unknown-item-type");
            itemForTracking.setId(currentItemId);

            // check if this was launched from an ad page (within the app)
            int adId = extras.getInt("extra_referring_ad_id");
            if (adId > 0) {
                Ad adMetricValues = new Ad();
                adMetricValues.ad_id = adId;
                adMetricValues.ad_type = extras.getString("extra_referring_ad_type");
                itemForTracking.setAdHolder(new AdManager.AdHolder(adMetricValues));
            }
        }
        // Marks the item read (only a readable, unread item changes) before logging entry with the
        // screen orientation.
        markItemRead(null, itemForTracking, section);
        UsageLogger.logItemEnter(itemForTracking, section, navFrom, null,
                AndroidUtil.getScreenOrientation(this), positionInRoundUp);

        FlippableItem itemView = null;
        // Access is judged for feedItem, the item supplied by the superclass, not for the resolved
        // currentItem.
        final MeteringHelper.AccessType accessType = MeteringHelper.getAccessType(this, feedItem);
        // A blocking-metered item the user cannot access gets a RoadBlock in place of its content,
        // always shown as a single view.
        if (isMeteredBlock && accessType == MeteringHelper.AccessType.NONE) {
            RoadBlock roadBlock = (RoadBlock) View.inflate(this, R.layout.nyt_roadblock, null);
            final String service = feedItem.getService();
            roadBlock.setService(service);
            roadBlock.setLogoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTitleChanged(service);
                }
            });
            // Subscribe and sign-in both go through startServiceLogin; the flag picks the
            // subscribe web link and the recorded exit path.
            roadBlock.setSubscribeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startServiceLogin(roadBlock, service, true);
                }
            });
            roadBlock.setSignInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startServiceLogin(roadBlock, service, false);
                }
            });
            itemView = new FlippableViewItem(roadBlock);
            usesSingleView = true;
        } else {
            // Must be read before choosing a view, since the missing-item branch below depends on
            // it.
            if (extras.getBoolean("section_fetch_new", false)) {
                fetchNewSection = true;
            }

            launchedBySstream = extras.getBoolean("extra_launched_by_sstream", false);
            // Resolves the home-button target: an unknown origin id becomes a placeholder Section
            // added to the user so the button has something to open.
            if (launchedBySstream) {
                originButtonTitle = extras.getString("extra_flipboard_button_title");
                String originSectionId = getIntent().getStringExtra("extra_origin_section_id");

                if (originSectionId != null) {
                    originSection = flipboardManager.findSection(originSectionId);

                    // create a placeholder section from the origin section id if it isn't known locally
                    if (originSection == null) {
                        originSection = new Section(originSectionId, null);
                        flipboardManager.getUser().addSection(originSection);
                    }

                } else {
                    originSection = section;
                }
            }

            // Explicit image or URL extras take precedence over the item. Both branches call
            // createDetailViewFromExtras, which checks the keys again, so HTML in
            // "flipmag_show_html" wins over a "detail_open_url" sent alongside it.
            if (extras.containsKey("detail_image_url")) {
                itemView = createDetailViewFromExtras(extras);
                usesSingleView = true;
            } else if (extras.containsKey("detail_open_url")) {
                itemView = createDetailViewFromExtras(extras);
                usesSingleView = true;
            } else if (feedItem == null && fetchNewSection) {
                if (section != null) {
                    itemView = createSectionDetailView();
                    usesSingleView = true;
                } else {
                    ErrorReporter.report(new IllegalStateException("Section null from sstream"), null);
                    fetchNewSection = false;
                }
            } else if (currentItem != null) {
                itemView = createItemView(currentItem);
                MeteringHelper.recordItemView(this, currentItem);
                usesSingleView = !showingFlipmag;
            }
        }

        // No view and no pending fetch means nothing can be shown; a widget launch restarts
        // LaunchActivity in a cleared task before finishing.
        if (itemView == null && !fetchNewSection) {
            Log2.main.info("exiting, can't find a fitting detailview");
            ErrorReporter.report(new IllegalStateException("can't find a fitting detailview"),
                    "section is " + section + ", item id is " + currentItemId + ", extras: " + extras);
            if (openedFromWidget) {
                Intent intent = LaunchActivity.createIntent(this, navFrom);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return;
        }

        // Flipmag path: the item becomes the first page of a FlipView so related items can be
        // appended as further pages.
        if (!usesSingleView) {
            // Long cancel distance, four textures and no overflip; onOverflip is therefore left
            // empty.
            flipView = new FlipView(this, FlipConfig.defaultConfig()) {
                @Override
                protected int getCancelDistance() {
                    return longCancelDistance;
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected boolean canOverflip() {
                    return false;
                }

                @Override
                protected void onOverflip() {
                }
            };

            flipView.setShouldHaveFlipToRefresh(false);

            // track # pages flipped in detail for metering
            FlipEvents.stream().filter(new io.reactivex.rxjava3.functions.Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    return event.view == flipView
                            && (event.type == FlipEvents.Type.FLIP_WILL_COMPLETE || event.type == FlipEvents.Type.FLIP_FINISHED);
                }
            }).compose(RxLifecycle.bindTo(this)).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    if (event.type == FlipEvents.Type.FLIP_WILL_COMPLETE) {
                        pagesFlipped++;

                    } else if (event.type == FlipEvents.Type.FLIP_FINISHED) {
                        LOG.info("Number of pages: %d, current index: %d",
                                flipView.getNumberOfPages(),
                                flipView.getCurrentViewIndex());
                    }
                }
            }).subscribe();

            // Adding the item before loadRelatedItems matters, since that method reads the flipmag
            // from the FlipView's current page.
            flipView.addItem(itemView, null); // itemView can never be null here!

            updateToolbar(flipView);

            // Related items load only with extended content enabled; the carousel is appended
            // later when the recommendations arrive.
            if (FlipboardManager.getInstance().isExtendedContentEnabled()) {
                loadRelatedItems();
            }

            setContentView(flipView);
            detailView = itemView;
        } else {
            // While a section fetch is pending the view may be null, and then no content view is
            // set yet; showDetailView sets it later.
            this.detailView = itemView;
            if (itemView != null) {
                setContentView(itemView.getView());
            }
        }

        // preload ads for the current page
        if (feedItem != null && flipView != null) {
            // Captured once; both ad subscriptions below use this initial index even after later
            // flips.
            final int currentPage = flipView.getCurrentViewIndex();
            // subscribe to an empty observable on another scheduler to set up ads off the UI thread
            io.reactivex.rxjava3.core.Observable.empty().compose(RxLifecycle.bindTo(this)).observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .doOnComplete(new io.reactivex.rxjava3.functions.Action() {
                        @Override
                        public void run() {
                            setupAdsForPage(currentPage, true);
                        }
                    }).subscribe(new ObserverAdapter());

            // when we flip forward and complete, set up the ads for the next page
            FlipEvents.stream().filter(new io.reactivex.rxjava3.functions.Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    return event.view == flipView
                            && (event.type == FlipEvents.Type.FLIPS_IDLE || event.type == FlipEvents.Type.FLIP_WILL_COMPLETE);
                }
            }).compose(RxLifecycle.bindTo(this)).observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).map(new io.reactivex.rxjava3.functions.Function<FlipEvents.Event, FlipEvents.Event>() {
                @Override
                public FlipEvents.Event apply(FlipEvents.Event state) {
                    FlipPage page = state.page;
                    if (page != null) {
                        View view = page.getChild();
                        if (view instanceof FlipmagDetailView) {
                            final FlipmagDetailView detailView = (FlipmagDetailView) view;
                            // Creates the manager here if neither the preload nor onResume has
                            // done so yet.
                            if (adManager == null) {
                                // load ads for the initial page after we determine the next page is also a row
                                setupAdsForPage(currentPage, false);
                            }

                            if (state.type == FlipEvents.Type.FLIPS_IDLE) {
                                // FLIPS_IDLE is called *after* the tween is complete, and this is the first time
                                // we officially know we've moved a page
                                final int pageIndex = detailView.getCurrentPage();
                                // Example: an 8-page flipmag gives lastPage 7; idling on page 7
                                // sets reachedLastPage, and it stays true on flipping back.
                                int lastPage = detailView.getPageCount() - 1;

                                reachedLastPage = reachedLastPage
                                        || (pageIndex == lastPage);

                                // Passes any ad already placed at this index, or null, and then
                                // copies the manager's updated counter.
                                if (adManager != null) {
                                    // only try ads if we have ads in this magazine
                                    Ad ad = adsByPage.get(pageIndex);

                                    adManager.onPageVisible(
                                            pageIndex,
                                            ad,
                                            0,
                                            DetailActivity.this,
                                            ItemUtil.adItem(currentItem),
                                            null, null);

                                    pagesSinceLastAd = adManager.getPagesSinceLastAd();
                                }
                            }
                        }
                    }

                    return state;
                }
            }).filter(new io.reactivex.rxjava3.functions.Predicate<FlipEvents.Event>() {
                @Override
                public boolean test(FlipEvents.Event event) {
                    return event.type == FlipEvents.Type.FLIPS_IDLE;
                }
            }).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipEvents.Event>() {
                @Override
                public void accept(FlipEvents.Event event) {
                    tryInsertAdPage();
                }
            }).subscribe(new ObserverAdapter());
        }
        PerformanceTracker.markScreenReady();

        RateManager.onScreenViewed(this, "detail");
    }

    @Override
    protected void applyOrientationLock() {
        // Flipmag content on one specific device model is forced to portrait, other devices use
        // the superclass lock, and all other content follows the user's rotation.
        if (showingFlipmag) {
            // this device is locked to portrait for flipmag content
            if (Build.MANUFACTURER.toLowerCase().contains("amazon") && Build.MODEL.toLowerCase().equals("kftt")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                super.applyOrientationLock();
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    /**
     * Always runs on the main thread (from the idle stream and from adReceivedCallback's post). It
     * places either the ad the manager offers for the current page or, failing that, a pending
     * page-carousel video ad.
     */
    void tryInsertAdPage() {
        Tracer.mark("tryInsertAdPage");
        // only insert an ad if there isn't another flip in progress
        if (flipView.getRunningFlips() != 0) {
            return;
        }
        FlipPage page = flipView.getCurrentView();
        View view = page.getChild();
        if (view instanceof FlipmagDetailView) {
            final FlipmagDetailView detailView = (FlipmagDetailView) view;

            final int pageIndex = detailView.getCurrentPage();

            // A null result means the manager has no regular ad to place for this page right now.
            final AdManager.AdHolder response = adManager.nextAdForPage(pageIndex, ItemUtil.adItem(currentItem), null);

            if (response != null) {
                // The flipmag page index where the ad page goes.
                final int rowPos = response.ad.getPage();
                if (response.asset != null) {
                    int pageCount = detailView.getPageCount();
                    // Once related items are appended, only rows inside the flipmag's page count
                    // are allowed.
                    if (!hasRelatedItems || rowPos < pageCount) {
                        (response.asset.url != null ? Downloader.download(response.asset.url)
                                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                                .compose(RxLifecycle.bindTo(this))
                                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<Result<Pair<byte[], String>>>() {
                                    @Override
                                    public void accept(Result<Pair<byte[], String>> result) {
                                        if (result.getValue() == null) {
                                            throw new RuntimeException("unsuccessful download of ad");
                                        }
                                    }
                                }) : io.reactivex.rxjava3.core.Observable.<Result<Pair<byte[], String>>>empty())
                                .subscribe(new ObserverAdapter<Result<Pair<byte[], String>>>() {
                            @Override
                            public void onComplete() {
                                Ad ad = response.ad;

                                // Recorded before insertion so later onPageVisible calls for this
                                // index receive the ad.
                                adsByPage.put(rowPos, ad);

                                AdItemView adView = (AdItemView) View.inflate(DetailActivity.this, R.layout.item_ad, null);
                                adView.bindAd(section, response);

                                adView.setVideoInfo(ad);
                                adView.bindItem(section, currentItem);

                                detailView.insertPage(rowPos, adView);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // On failure no page is inserted and the manager is told the load
                                // at this row failed.
                                AdManager.log.error(e);
                                // error downloading ad
                                adManager.onAdLoadFailed(rowPos, true, null);
                            }
                        });
                    }
                } else if (response.ad.item != null && response.fullBleedView != null) {
                    Ad ad = response.ad;
                    FeedItem adItem = ad.item;
                    if (adItem.isMraidFullBleed()) {
                        adsByPage.put(rowPos, ad);
                        detailView.insertPage(rowPos, response.fullBleedView);
                    }
                }
            } else { // try insert next ad if we have one available
                // Fallback: a page-carousel ad held by the manager, placed relative to the highest
                // page that already has an ad.
                Ad pageCarouselAd = adManager.pageCarouselAd;
                if (pageCarouselAd != null) {
                    int lastPage;
                    if (adsByPage.size() > 0) {
                        lastPage = adsByPage.keyAt(adsByPage.size() - 1);
                    } else {
                        lastPage = 0;
                    }

                    int minValidPage = detailView.getCurrentPage() + 1;
                    // Example: ads at pages 2 and 5, min_pages_before_shown 3, current page 4
                    // gives max(8, 5) = 8, which fails 8 <= 5, so nothing is inserted. At current
                    // page 7, minValidPage is 8, the target is 8, and it is inserted if the
                    // flipmag has more than 8 pages.
                    int pageWhereWeShowAd = Math.max(lastPage + pageCarouselAd.min_pages_before_shown, minValidPage);
                    if (pageWhereWeShowAd < detailView.getPageCount() && pageWhereWeShowAd <= minValidPage) {
                        Ad ad = pageCarouselAd;
                        final int pageToInsert = pageWhereWeShowAd;
                        FeedItem adItem = ad.item;
                        // load page carousel video ad
                        if (adItem != null && adItem.isVideoAd()) {
                            adsByPage.put(pageToInsert, ad);
                            VideoAdItemView videoAdItemView
                                    = (VideoAdItemView) LayoutInflater.from(this).inflate(R.layout.item_video_ad, detailView, false);
                            videoAdItemView.bindItem(section, adItem);
                            detailView.insertPage(pageToInsert, videoAdItemView);
                            adManager.pageCarouselAd = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public List<FeedItem> getCurrentItems() {
        // May hold a single null when the activity shows an image or URL rather than an item.
        return Collections.singletonList(currentItem);
    }

    @Override
    protected String getCurrentUrl() {
        // Prefers the item's article URL and falls back to the superclass when any link in that
        // chain is null.
        if (this.currentItem != null && this.currentItem.getArticle() != null && this.currentItem.getArticle().url != null) {
            return this.currentItem.getArticle().url;
        }
        return super.getCurrentUrl();
    }

    @Override
    public String getUsageType() {
        return "item";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is saved only in FlipView mode, but the JSON is saved whenever there is an item,
        // so restoring can fall back to it.
        if (flipView != null) {
            if (currentItem != null && currentItem.getId() != null) {
                outState.putString("extra_current_item", currentItem.getId());
            }
        }
        if (currentItem != null) {
            outState.putString("state_item_json", JsonSerializer.toJson(currentItem));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // flipmag:// links opened in a browser are ignored here
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)
                && intent.getCategories() != null
                && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)
                && intent.getDataString() != null && intent.getDataString().contains("flipmag://")) {
            return;
        }
        super.startActivity(intent);
    }

    /**
     * Refreshes the toolbar inside the given view, if there is one.
     */
    static void updateToolbar(View view) {
        resetToolbar(view);
    }

    /**
     * Shows the reader-mode menu item only when the view contains a toolbar; otherwise it does
     * nothing.
     */
    private static void resetToolbar(View view) {
        if (view.findViewById(R.id.toolbar) != null) {
            ((FLToolbar) view.findViewById(R.id.toolbar)).showReaderModeMenuItem();
        }
    }

    /**
     * Utility to update the view for the social bar or actionbar for the given item.
     */
    public static void updateSocialOrToolbar(View view, FeedItem feedItem, DetailActivity activity) {
        // The social bar takes precedence when the view holds one and the item has an id;
        // otherwise the toolbar is set up; with neither, nothing happens.
        if (feedItem != null && feedItem.getId() != null && view.findViewById(R.id.social_bar) != null) {
            SocialBarTablet socialBarTablet = (SocialBarTablet) view.findViewById(R.id.social_bar);
            socialBarTablet.setVisibility(View.VISIBLE);
            FeedItem socialBarItem = feedItem;

            // see if newest item is available for the social bar
            FeedItem newestItem = activity.section.findItem(feedItem.getId());
            if (newestItem != null && newestItem.isAlbum()) {
                socialBarItem = newestItem;
            }
            // Social actions are turned off when opened from a briefing or in restricted mode.
            boolean isFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            socialBarTablet.setItem(socialBarItem, activity.section, !isFromBriefing && !activity.restrictedMode);
            if (activity.launchedBySstream && activity.originSection != null) {
                socialBarTablet.addSStreamHomeButton(activity.originSection, activity.navFrom, activity.originButtonTitle);
            }
        } else if (view.findViewById(R.id.toolbar) != null) {
            FLToolbar toolbar = (FLToolbar) view.findViewById(R.id.toolbar);
            final Menu menu = toolbar.getMenu();
            // With a feed item the toolbar gets social actions; image-only views instead get a
            // save action that wraps imageUrl in a synthetic FeedItem, since ImageSaver takes an
            // item.
            if (activity.feedItem != null) {
                setupToolbarForItem(toolbar, activity);
            } else if (activity.imageUrl != null) {
                menu.add(Menu.NONE, FLToolbar.saveImageMenuId, 0, R.string.save_image_to_device);
                toolbar.addOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == FLToolbar.saveImageMenuId) {
                            FeedItem synthesized = new FeedItem("synthetic-client-unknown-item-type");
                            Image image = new Image(null, null, null, activity.imageUrl, null, null, 0, 0, null, null, null, true);
                            synthesized.setImage(image);
                            synthesized.setSourceURL(activity.imageUrl);

                            ImageSaver.saveImage(activity, synthesized, activity.section);
                            return true;
                        }
                        return false;
                    }
                });
            }
            // The magazine credit shows only in restricted mode, and the second flag is true for
            // external opens.
            String magazineCredit = activity.restrictedMode ? activity.navFrom : null;
            toolbar.configure(true, !activity.openedInternally, magazineCredit);
            if (activity.launchedBySstream && activity.originSection != null) {
                toolbar.addSectionHomeButton(activity.originSection, activity.navFrom, activity.originButtonTitle);
            }
        }
    }

    /**
     * Sets up the toolbar's social actions for the current item.
     */
    private static boolean setupToolbarForItem(FLToolbar toolbar, DetailActivity activity) {
        // Reads primaryItem.getCanReply() without a null check, so it needs a feed item with a
        // primary item; tinting and the true result happen either way.
        if (activity.feedItem != null) {
            ItemFromServer primaryItem = activity.feedItem.getPrimaryItem();

            boolean isFromBriefing = activity.getIntent().getBooleanExtra("opened_from_briefing", false);
            toolbar.setSocialActions(activity.section, activity.feedItem, true, primaryItem.getCanReply(), activity.feedItem, "detail", !isFromBriefing && !activity.restrictedMode);

        }
        toolbar.tintMenuIcons();
        return true;
    }


    /**
     * Returns the view to use for the given item.
     */
    FlippableItem createItemView(final FeedItem item) {
        // Checks run in order: a flipmag with access wins over image and video; a flipmag without
        // access falls through to the type checks. Side effects set showingFlipmag,
        // finishWithFade, swipeToCloseEnabled and webItemView.
        if (item == null) {
            return null;
        }

        final MeteringHelper.AccessType accessType = MeteringHelper.getAccessType(this, item);
        FlippableItem itemView;
        if (item.getSourceMagazineURL() != null && accessType != MeteringHelper.AccessType.NONE) {
            String breadCrumb = section != null ? section.getBreadcrumb() : null;
            itemView = new FlipmagDetailView(this, item, breadCrumb);
            showingFlipmag = true;
        } else if (item.isImage()) {
            // Swipe-to-close is turned off for images; a confirmed single tap finishes instead,
            // with the fade set below.
            swipeToCloseEnabled = false;
            ImageDetailView imageDetailView = new ImageDetailView(this, section, item);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            itemView = new FlippableViewItem(imageDetailView);
            finishWithFade = true;
        } else if (item.isVideo()) {
            final VideoDetailView detailItemVideo =
                    (VideoDetailView) View.inflate(this, R.layout.detail_item_video, null);
            detailItemVideo.setItem(item);
            itemView = new FlippableViewItem(detailItemVideo);
        } else if (item.isAMP()) {
            webItemView = new WebDetailView(this, item, createToolbarCallback(this));
            itemView = new FlippableViewItem(webItemView);
        } else {
            webItemView = new WebDetailView(this, item, createToolbarCallback(this));
            itemView = new FlippableViewItem(webItemView);
        }
        // For briefing web pages, five consecutive vertically clamped over-scrolls close the
        // screen, and any unclamped event resets the count. scrollY 0 means the top edge, which
        // slides out downward; any other edge slides upward.
        if (openedFromBriefing && webItemView != null) {
            // close after repeatedly over-scrolling vertically at an edge
            webItemView.getWebView().overScrollListener = new FLWebView.OnOverScrollListener() {
                private int overScrollCount = 0;

                @Override
                public void onOverScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    if (clampedY) {
                        if (++overScrollCount >= 5) {
                            finishWithTransition(scrollY == 0);
                        }
                    } else {
                        overScrollCount = 0;
                    }
                }
            };
        }
        return itemView;
    }

    private FlippableItem createSectionDetailView() {
        // The observer is registered before the update starts, so END_UPDATE cannot be missed; the
        // loading view is returned immediately.
        section.addObserver(new ChangeObserver<Section, Section.Message, Object>() {

            // Counts END_UPDATE events across retries, since the same observer object is re-added
            // for each one.
            int attempts = 0;

            @Override
            public void onChange(final Section updatedSection, final Section.Message updateMessage, final Object updateObject) {
                switch (updateMessage) {
                    case END_UPDATE:
                        attempts += 1;
                        // Removing itself on every update and re-adding only for a retry keeps at
                        // most one registration alive.
                        section.removeObserver(this);

                        fetchNewSection = false;
                        if (section.hasItems()) {
                            feedItem = section.findItem(currentItemId);
                            feedItem = ItemUtil.resolve(feedItem);
                            if (feedItem != null) {
                                currentItem = feedItem;
                                if (!isFinishing()) {
                                    // The view swap runs on the main thread and checks isFinishing
                                    // both before posting and again when the post runs.
                                    flipboardManager.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) {
                                                // Albums go to the album viewer and this screen
                                                // closes.
                                                if (feedItem.isAlbum()) {
                                                    ShareHelper.showAlbum(feedItem, DetailActivity.this, navFrom);
                                                    finish();
                                                } else {
                                                    FlippableItem feedItemView = createItemView(feedItem);
                                                    // createItemView may have just set showingFlipmag,
                                                    // so the orientation lock is applied again.
                                                    applyOrientationLock();
                                                    showDetailView(feedItemView);
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            Log2.main.warning("Section has no items in detailview");
                        }

                        if (feedItem == null) {
                            // retry refreshing the section a limited number of times before showing
                            // the no-content view instead
                            boolean sectionHasItems = section.hasItems();
                            // Retries up to 40 updates, only while the section has items and has
                            // not reached its end; each retry re-adds the observer and requests an
                            // update after 50 ms. An empty or exhausted section shows the
                            // no-content state instead.
                            if (sectionHasItems && attempts < 40 && !section.reachedEnd()) {
                                // try to refresh the section
                                fetchNewSection = true;
                                section.addObserver(this);
                                flipboardManager.postDelayed(50L, new Runnable() {
                                    @Override
                                    public void run() {
                                        SectionUpdater.updateSection(section, true);
                                    }
                                });
                            } else {
                                Log2.main.warning("DetailView is null after section load, showing no-content view instead");
                                if (!isFinishing()) {
                                    flipboardManager.postOnMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sectionView != null) {
                                                sectionView.showNoContent();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    case IN_PROGRESS:
                        flipboardManager.postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // The loading state is shown only when the update object is
                                // Boolean.TRUE.
                                boolean showLoading = Boolean.TRUE.equals(updateObject);
                                if (sectionView != null && showLoading) {
                                    sectionView.showLoading();
                                }
                            }
                        });
                    default:
                        return;
                }
            }
        });
        // The first update passes false, while retries pass true.
        SectionUpdater.updateSection(section, false);

        sectionView = new SectionStateView(this, section, null, navFrom, false);
        sectionView.showLoading();
        return new FlippableViewItem(sectionView);
    }

    void showDetailView(FlippableItem feedItemView) {
        // A flipmag gets a FlipView set up like onCreate's, with flip counting but without related
        // items or ad streams; any other view becomes the content view directly.
        if (feedItemView instanceof FlipmagDetailView) {
            flipView = new FlipView(this, FlipConfig.defaultConfig()) {
                @Override
                protected int getCancelDistance() {
                    return longCancelDistance;
                }

                @Override
                protected int getDesiredNumberOfTextures() {
                    return 4;
                }

                @Override
                protected boolean canOverflip() {
                    return false;
                }

                @Override
                protected void onOverflip() {
                }
            };
            // track # pages flipped in detail for metering
            FlipEvents.stream()
                    .filter(new io.reactivex.rxjava3.functions.Predicate<FlipEvents.Event>() {
                        @Override
                        public boolean test(FlipEvents.Event event) {
                            return event.view == flipView && event.type == FlipEvents.Type.FLIP_WILL_COMPLETE;

                        }
                    }).compose(RxLifecycle.bindTo(this))
                    .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlipEvents.Event>() {
                        @Override
                        public void accept(FlipEvents.Event event) {
                            pagesFlipped++;
                        }
                    })
                    .subscribe(new ObserverAdapter<FlipEvents.Event>() {
                        @Override
                        public void onError(Throwable e) {

                        }
                    });

            flipView.setShouldHaveFlipToRefresh(false);
            flipView.addItem(feedItemView, null); // feedItemView can never be null here!
            updateToolbar(flipView);
            setContentView(flipView);
        } else {
            setContentView(feedItemView.getView());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ads are released before the exit is logged with the current FlipView page, which
        // recordItemViewed uses only for a flipmag page count.
        if (adManager != null) {
            adManager.release();
        }

        View view = null;
        if (flipView != null) {
            int position = flipView.getCurrentViewIndex();
            // Bounds check so getPageView is never asked for a missing page.
            if (flipView.getNumberOfPages() > position) {
                view = flipView.getPageView(position);
            }
        }
        recordItemViewed(currentItem, view);

        if (webItemView != null && webItemView.getWebView() != null) {
            // stop any current loading of the web view, or any videos playing
            webItemView.getWebView().loadUrl("about:blank");
        }
    }

    private void markItemRead(View currentPageView, FeedItem currentItem, Section section) {
        // Only a readable, unread item changes its read state.
        if (currentItem != null && currentItem.getCanRead() && !currentItem.isRead()) {
            FlipboardManager.getInstance().updateReadState(section, currentItem);
            FlipboardManager.getInstance().updateReadState(section, null);
        }
    }

    private void recordItemViewed(FeedItem currentItem, View pageView) {
        if (currentItem != null) {
            int numPages = 0;
            // The page count is reported only for flipmag page views and is 0 otherwise.
            if (pageView instanceof FlipmagDetailView) {
                FlipmagDetailView flipmagDetailView = (FlipmagDetailView) pageView;
                numPages = flipmagDetailView.getPageCount();
            }

            // metrics for time spent
            long timeSpentLocal = this.timeSpentMs;
            // Twelve hours is 43,200,000 ms; larger or negative totals are reported as errors and
            // logged as 0.
            if (timeSpentLocal > 1000 * 60 * 60 * 12 || timeSpentLocal < 0) {
                ErrorReporter.report(new IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"), "time_spent=" + timeSpentLocal);
                timeSpentLocal = 0; // we'll admit we don't know than report something we know isn't accurate.
            }

            boolean videoViewed = getDetailItem() != null ? getDetailItem().wasVideoViewed() : false;
            UsageLogger.logItemExit(currentItem, section, reachedLastPage, pagesFlipped,
                    numPages, timeSpentLocal, navFrom, null, videoViewed, positionInRoundUp);

            // reset the page counters
            reachedLastPage = false;
            pagesFlipped = 1; //this is set to 1 by default because we count a "pages flipped" on the flip COMPLETE, but if the only
            // page viewed is the initial one, it will never be this, so we default to 1

            // reset the spent time to 0
            timeSpentMs = 0;
            // Restarting the timer at now means a later pause measures only from this point.
            resumeTimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // update time spent
        timeSpentMs += SystemClock.elapsedRealtime() - resumeTimeMs;

        // Metered content whose current FlipView page is a RoadBlock is closed when paused.
        if (flipView != null && flipView.getNumberOfPages() > 0 && (isMeteredContent || isMeteredBlock)) {
            if (flipView.getPageView(flipView.getCurrentViewIndex()) instanceof RoadBlock) {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // record the time spent, start recording
        resumeTimeMs = SystemClock.elapsedRealtime();

        final int currentPage = flipView != null ? flipView.getCurrentViewIndex() : 0;

        // subscribe to an empty observable on another scheduler to set up ads off the UI thread
        io.reactivex.rxjava3.core.Observable.empty().compose(RxLifecycle.bindTo(this)).observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnComplete(new io.reactivex.rxjava3.functions.Action() {
                    @Override
                    public void run() {
                        setupAdsForPage(currentPage, false);
                    }
                }).subscribe(new ObserverAdapter());
    }

    /**
     * Creates the ad manager if there is none yet, or replaces the existing one when deferAdCreation is true,
     * then reports the current page to it.
     */
    void setupAdsForPage(int currentPageIndex, boolean deferAdCreation) {
        // Needs an item and a FlipView. Passing true replaces any existing manager; false creates
        // one only when none exists. Only a new manager is started, and the current flipmag page
        // is then reported visible with any ad already placed there.
        if (currentItem != null && flipView != null) {
            boolean initialized = false;
            if (adManager != null) {
                if (deferAdCreation) {
                    synchronized (adLock) {
                        adManager.release();
                        adManager = AdManager.create(section.getSectionId(), currentItem, viewSizeProvider, adReceivedCallback);
                        initialized = true;
                    }
                }
            } else {
                synchronized (adLock) {
                    // Checked again inside the lock so concurrent calls from onResume and the flip
                    // stream create only one manager.
                    if (adManager == null) {
                        adManager = AdManager.create(section.getSectionId(), currentItem, viewSizeProvider, adReceivedCallback);
                        initialized = true;
                    }
                }
            }

            if (initialized) {
                // A new manager starts from the current page and the carried pages-since-last-ad
                // count.
                adManager.start(currentPageIndex, pagesSinceLastAd, 0,
                        ItemUtil.adItem(currentItem), null);
            }
            // set up ads for either the first page, or the page we just orientation changed on
            View view = flipView.getCurrentView().getChild();
            if (view instanceof FlipmagDetailView) {
                int index = ((FlipmagDetailView) view).getCurrentPage();
                Ad ad = adsByPage.get(index);
                adManager.onPageVisible(index, ad, 0,
                        this,
                        ItemUtil.adItem(currentItem), null, null);
                pagesSinceLastAd = adManager.getPagesSinceLastAd();
            }
        }
    }

    /**
     * Called when an ad arrives; it posts tryInsertAdPage to the main thread because that method
     * changes views.
     */
    private kotlin.jvm.functions.Function1<AdManager.AdHolder, Object> adReceivedCallback = new kotlin.jvm.functions.Function1<AdManager.AdHolder, Object>() {
        @Override
        public Object invoke(AdManager.AdHolder itemWithAd) {
            AdManager.log.info("AD_RECEIVED callback with offset %s", itemWithAd.ad.min_pages_before_shown);
            FlipboardManager.getInstance().postOnMain(new Runnable() {
                @Override
                public void run() {
                    tryInsertAdPage();
                }
            });
            return null;
        }
    };

    @Override
    public void onBackPressed() {
        // if the current view is a web view and the web view can go back a page, go back to that page
        if (usesSingleView && detailView != null && detailView.getView() instanceof WebDetailView) {
            // if it could go back, no further action needs to be taken
            if (((WebDetailView) detailView.getView()).goBack()) {
                return;
            }
        } else if (getCurrentPageView() instanceof WebDetailView && ((WebDetailView) getCurrentPageView()).goBack()) {
            return;
        }

        // Next the top back-stack fragment is removed and popped; only with no such fragment does
        // the default back action run.
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            androidx.fragment.app.FragmentManager.BackStackEntry topBackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            Fragment fragment = getSupportFragmentManager().findFragmentById(topBackEntry.getId());
            if (fragment != null) {
                androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                getSupportFragmentManager().popBackStack();
                return;
            }
        }
        super.onBackPressed();
    }

    private void loadRelatedItems() {
        // The cast holds only when the FlipView's current page is a flipmag; the recommendations
        // wait on its page-load observable.
        FlipmagDetailView detailView = (FlipmagDetailView) this.flipView.getCurrentView().getChild();
        FlipboardManager.getInstance().getRecommendations().loadRelated(currentItem, detailView.getPageLoadObservable())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FeedItem>() {
                    @Override
                    public void accept(FeedItem flipmagrecommendationsHoverItem) {
                        List<FeedItem> relatedPosts = flipmagrecommendationsHoverItem.getItems();

                        List<FeedItem> itemsToShowInCarousel = new ArrayList<>();

                        FlipboardManager.getInstance().getUser();

                        // The carousel holds up to five items, or the highlight plus four more
                        // when a highlight is found.
                        int itemsRemaining = 5;
                        int weeklyDigestPosition = 4;

                        FeedItem flipmagDigestItem = ItemPicker.pickHighlight(relatedPosts, 20);
                        if (flipmagDigestItem != null) {
                            itemsToShowInCarousel.add(flipmagDigestItem);
                            itemsRemaining = weeklyDigestPosition;
                        }

                        // skip items without a title and items already in the section
                        for (FeedItem item : relatedPosts) {
                            if (itemsRemaining > 0) {
                                // Skips the highlight itself, non-posts, empty titles and items
                                // already in the section, stopping once the quota is used up.
                                if (item != flipmagDigestItem && item.isPost() && !TextUtils.isEmpty(item.getTitle())) {
                                    if (!section.containsItem(item)) {
                                        itemsToShowInCarousel.add(item);
                                        itemsRemaining--;
                                    }
                                }
                            } else {
                                break;
                            }
                        }

                        // Example: a highlight plus one qualifying post gives two items, so no
                        // carousel is added.
                        if (itemsToShowInCarousel.size() < 3) { // need at least three items to show the carousel
                            return;
                        }

                        RelatedItemsView relatedItems = RelatedItemsView.create(DetailActivity.this,
                                flipmagrecommendationsHoverItem.getTitle(), itemsToShowInCarousel, section, currentItem, navFrom);
                        // Appended as the FlipView page after the flipmag, which is then told its
                        // pages changed; hasRelatedItems then limits later ad rows.
                        flipView.addItem(relatedItems, null);
                        View detail = flipView.getCurrentView().getChild();
                        if (detail instanceof FlipmagDetailView) {
                            FlipmagDetailView flipmagDetail = (FlipmagDetailView) detail;
                            flipmagDetail.onPagesChanged();
                        }
                        hasRelatedItems = true;
                    }
                })
                .compose(RxLifecycle.bindTo(this))
                .subscribe(new ObserverAdapter());
    }

    void startServiceLogin(PaywallView detailView, final String service, boolean subscribing) {
        // Subscribing first tries the service's subscribe web link through the URL handler; if
        // that is not handled, or the user is signing in, ServiceLoginActivity opens, the paywall
        // view records the exit path, and this screen finishes. A handled link leaves this screen
        // open.
        final String fromLocation = detailView.getViewType().toString();
        boolean handleInBrowser = false;
        if (subscribing) {
            ConfigService serviceObject = FlipboardManager.getInstance().getConfigService(service);
            if (serviceObject != null && !TextUtils.isEmpty(serviceObject.subscribeWebLink)) {
                handleInBrowser = FlipboardUrlHandler.handle(this,
                        Uri.parse(serviceObject.subscribeWebLink), fromLocation, null);
            }
        }
        if (!handleInBrowser) {
            Intent intent = new Intent(DetailActivity.this, ServiceLoginActivity.class);
            intent.putExtra("service", service);
            intent.putExtra("extra_nav_from", fromLocation);
            if (subscribing) {
                intent.putExtra("subscribe", true);
                detailView.setExitPath(MeteringHelper.ExitPath.subscribe);
            } else {
                detailView.setExitPath(MeteringHelper.ExitPath.signIn);
            }
            intent.putExtra("extra_usage_login_opened_from", fromLocation);

            startActivity(intent);
            finish();
        }
    }

    public void onDetailImageClicked(View clickedView) {
        // Clicks are ignored while the user is loading or logged out.
        if (FlipboardManager.getInstance().isUserLoading() || FlipboardManager.getInstance().isUserLoggedOut()) {
            return;
        }

        // The clicked view's tag must be a FeedItem: images open the viewer for a result, videos
        // start the player, other types do nothing.
        if (clickedView.getTag() instanceof FeedItem) {
            FeedItem item = (FeedItem) clickedView.getTag();
            if (item.isImage()) {
                Intent intent = ImageViewerIntents.create(this, item.getId(),
                        section.getSectionId(), true, "detail");
                startActivityForResult(intent, 101);
            } else if (item.isVideo()) {
                VideoPlayerUtil.startVideo(this, section.getSectionId(), null, item, null, "detail", true, false, null);
            }
        }


    }

    public void onCloseCornerPressed(View view) {
        finishWithAnimation();
    }


    public void onTitleChanged(final String title) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Pinch-to-close runs only in FlipView mode with the feature on; otherwise the web view's
        // horizontal scroll decides whether swipe-to-close is allowed.
        if (FlipboardManager.getInstance().isPinchToCloseEnabled() && !usesSingleView) {
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN starts a new gesture, so the maximum resets to the current pointer
                // count.
                pointerCountMax = event.getPointerCount();
            } else {
                // this has the cumulative max for the gesture, min for the remaining fingers on screen
                pointerCountMax = Math.max(event.getPointerCount(), pointerCountMax);
            }

            // check for pinch gesture to close
            if (event.getPointerCount() == 2) {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);

                // Euclidean distance between the two pointers.
                double distance = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                ViewGroup container = (ViewGroup) getContentView();
                // With no content the event is neither scaled nor passed on.
                if (container == null || container.getChildCount() == 0) {
                    return false;
                }
                View child = container.getChildAt(0);

                if (pinchStartDistance > 0) {
                    // Example: a 400 px start and 300 px now scales the content to 0.75; spreading
                    // past 400 px caps the scale at 1.
                    float ratio = Math.min(1f, (float) (distance / pinchStartDistance));
                    child.setScaleX(ratio);
                    child.setScaleY(ratio);
                }

                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchStartDistance = distance;
                }

                // On release, closes if the final distance is at most 1.1 times the start and no
                // third finger was used. Example: start 400 px, end 430 px is within 440 px and
                // closes; ending at 450 px resets instead.
                if (action == MotionEvent.ACTION_UP || (action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    // user must pinch the zoom of 1.1 or below, and not use a third finger, to trigger a close
                    if (pinchStartDistance > 0 && distance <= pinchStartDistance * 1.1 && pointerCountMax == 2) {
                        // Internal opens fade out; external opens use finishWithAnimation.
                        if (openedInternally) {
                            finishWithFade = true;
                            finish();
                        } else {
                            finishWithAnimation();
                        }
                        return true;
                    } else {
                        // Clearing the baseline makes the next two-finger gesture measure from its
                        // own start.
                        pinchStartDistance = 0;
                    }
                }
            }
        } else {
            if (webItemView != null) {
                boolean atLeftEdge = true;
                if (webItemView.getWebView() != null) {
                    // Counts as the left edge when not scrolled horizontally or when more than one
                    // finger is down.
                    atLeftEdge = webItemView.getWebView().getScrollX() == 0 || event.getPointerCount() > 1;
                }
                swipeToCloseEnabled = atLeftEdge;
            }
        }
        handleSwipeToClose(event);
        // An IllegalArgumentException from normal dispatch is logged, and the event is reported
        // unhandled.
        try {
            return super.dispatchTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log2.main.error(e);
        }
        return false;
    }

    private void handleSwipeToClose(MotionEvent event) {
        // Acts only for a briefing flipmag. Every event after ACTION_DOWN is checked, moves
        // included, so the screen can close mid-gesture.
        if (openedFromBriefing && showingFlipmag && detailView instanceof FlipmagDetailView && !isFinishing()) {
            FlipmagDetailView flipmagDetailView = (FlipmagDetailView) detailView;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
            } else {
                // A downward pull on the first page closes toward the bottom; an upward push on
                // the last page closes toward the top.
                if (flipmagDetailView.getCurrentPage() == 0 && event.getY() - touchStartY > topSwipeThreshold) {
                    finishWithTransition(true);
                } else if (flipmagDetailView.getCurrentPage() == flipmagDetailView.getPageCount() - 1 && touchStartY - event.getY() > bottomSwipeThreshold) {
                    finishWithTransition(false);
                }
            }
        }
    }

    private void finishWithTransition(boolean goingUp) {
        finish();
        if (goingUp) {
            // true slides the screen out to the bottom and false to the top, with the next screen
            // held in place.
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        } else {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top);
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        if (section != null) {
            // Session time is activeTime plus the current interval when resumeTime is set,
            // measured in wall-clock milliseconds.
            long sessionMetric = activeTime;
            if (resumeTime > 0) {
                sessionMetric += (System.currentTimeMillis() - resumeTime);
            }
            SectionEvents.bus.post(new TimeSpentEvent(section.getSectionId(), sessionMetric));
        }
        // Returns the updated ad counter so the caller can keep ad spacing across screens.
        data.putExtra("pages_since_last_ad", pagesSinceLastAd);

        setResult(3, data);
        super.finish();
        // The fade must be requested after super.finish() to replace the default exit animation.
        if (finishWithFade) {
            overridePendingTransition(0, R.anim.fade_out);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // Trackball events are consumed here and do nothing.
        return true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // consume trackball events, they are not used here
        return true;
    }

    private View getCurrentPageView() {
        View currentPageView = null;
        if (flipView != null) {
            // Returns null without a FlipView or when the current index is past the last page.
            if (flipView.getCurrentViewIndex() < flipView.getNumberOfPages()) {
                currentPageView = flipView.getPageView(flipView.getCurrentViewIndex());
            }
        }
        return currentPageView;
    }

    private FlippableItem createDetailViewFromExtras(Bundle extras) {
        View detailContent = null;
        // Priority is image, then HTML, then URL. Callers pass only extras holding an image or URL
        // key, so one branch always sets the content.
        if (extras.containsKey("detail_image_url")) {
            this.swipeToCloseEnabled = false;
            imageUrl = extras.getString("detail_image_url");
            // Image-only views have no section item; imageUrl is kept for the toolbar's save
            // action.
            ImageDetailView imageDetailView = new ImageDetailView(DetailActivity.this, imageUrl, null);
            imageDetailView.setOnSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                @Override
                public void onSingleTapConfirmed() {
                    finish();
                }
            });
            finishWithFade = true;
            detailContent = imageDetailView;

        } else if (extras.containsKey("flipmag_show_html")) {
            webItemView = new WebDetailView(DetailActivity.this, createToolbarCallback(this));
            detailContent = webItemView;
            webItemView.loadHtml(extras.getString("flipmag_show_html"));
        } else if (extras.containsKey("detail_open_url")) {
            webItemView = new WebDetailView(DetailActivity.this, createToolbarCallback(this));
            detailContent = webItemView;
            // Wide viewport defaults to true when the extra is absent.
            webItemView.loadUrl(extras.getString("detail_open_url"), extras.getBoolean("use_wide_viewport", true));
        }
        return new FlippableViewItem(detailContent);
    }
}
