/*
 * Extends the AppCompat toolbar into the app's standard action bar: it applies a regular, inverted
 * or tablet-footer theme, then builds navigation, a follow button, a busy spinner, a title view
 * and a bottom divider from XML attributes. Callers then fill the menu through setupWebDetailMenu
 * or setSocialActions, which inflate a menu resource, prune items the current item or user cannot
 * use, tint icons and register a click handler. All menu clicks pass through one dispatcher that
 * asks each registered handler in turn, newest first, so handlers must be added with
 * addOnMenuItemClickListener. Attribute reading has to come before init, because init builds the
 * child views from the flags that readAttributes sets.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import flipboard.activities.SettingsActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SocialFormatter
import flipboard.gui.community.CommunityViewBuilder
import flipboard.gui.item.DetailView
import flipboard.gui.section.ItemMenuHelper
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.ApiClient
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdHintsUtil
import flipboard.util.AppLauncher
import flipboard.util.BrandingUtil
import flipboard.util.ImageSaver
import flipboard.util.ImageUtil
import flipboard.util.Log2
import flipboard.util.ReaderModeUtil
import flipboard.util.ShareHelper
import flipboard.util.UriUtil
import flipboard.util.getActivityHelper

import app.res.R
import shared.usage.UsageLogger
import app.util.DrawableUtil
import app.util.LazyVar
import app.util.ResourceUtil
import app.util.StringUtil

/**
 * Title, subtitle and text-appearance calls are redirected to an internal FLTextView or ignored,
 * so the base Toolbar's own title and subtitle views are never created by this class.
 */
class FLToolbar : Toolbar {
    private var homeEnabled: Boolean = false
    private var showFlipboardLogo: Boolean = false
    private var inverted: Boolean = false
    private var tabletFooter: Boolean = false
    private var titleText: String? = null
    /**
     * Bit set of CONTENT_VIEW_* flags read from XML; for example 5 (1 or 4) asks for a title and a
     * busy indicator but no follow button.
     */
    private var contentViews: Int = 0
    private var dividerEnabled: Boolean = false
    /**
     * -1 marks the color as not set, and updateColors then swaps in the theme-dependent separator
     * color.
     */
    private var dividerColor: Int = -1

    private var navFrom: String? = null
    /**
     * These child views exist only when addContentViews or the matching add method created them,
     * so every use goes through a null-safe call.
     */
    private var followButton: FollowButton? = null
    private var communityView: TextView? = null
    private var titleTextView: FLTextView? = null
    private var loadingIndicatorView: FLBusyView? = null
    private var customTitleView: View? = null
    private var detailView: DetailView? = null
    /**
     * Set by the reader-mode menu click and kept for callers that ask whether reader mode was ever
     * used on this screen.
     */
    private var readerModeTapped = false
    /**
     * Computed while the object is built, before readAttributes runs, so an XML dividerInsets
     * value overrides this default.
     */
    private var dividerInsets: Int = context.resources.getDimensionPixelSize(R.dimen.container_margin)

    // Fits the busy indicator into the toolbar height between its insets
    private var busyViewSize by LazyVar<Int> { minimumHeight - 2 * contentInsetStart }
    /**
     * Handlers are stored newest first; none is ever removed here, so each menu setup adds one
     * more handler to the chain.
     */
    private val menuItemClickListeners = mutableListOf<Toolbar.OnMenuItemClickListener>()
    // Hands each menu click to the registered listeners, newest first, until one handles it
    private val menuClickListener = Toolbar.OnMenuItemClickListener { menuItem ->
        menuItemClickListeners.any { it.onMenuItemClick(menuItem) }
    }
    /**
     * Its color is set by updateDividerPaint, and dispatchDraw uses it only while the divider is
     * enabled.
     */
    private val dividerPaint = Paint()
    /**
     * Kept so setSocialActions can detach the listener it registered on a previous call before
     * adding a new one.
     */
    private var likeAttachListener: View.OnAttachStateChangeListener? = null

    /**
     * Without attributes, every flag keeps its default, so contentViews stays 0 and no title,
     * spinner or follow button is created.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * The theme must be chosen before super runs, which is why obtainThemeContext lives in the
     * companion object and receives the raw context.
     */
    constructor(context: Context, attrs: AttributeSet) :
            super(obtainThemeContext(context, attrs, 0), attrs) {
        readAttributes(attrs)
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(obtainThemeContext(context, attrs, defStyle), attrs, defStyle) {
        readAttributes(attrs)
        init()
    }

    /**
     * Used before a new custom title is added so at most one custom title view is attached at a
     * time.
     */
    private fun removeCustomTitleView() {
        customTitleView?.let { removeView(it) }
        customTitleView = null
    }

    /**
     * Throws instead of returning null when the toolbar has no spinner, either because the XML did
     * not ask for one or because addSectionHomeButton removed it.
     */
    val loadingIndicator: FLBusyView?
        get() = takeIf { hasLoadingIndicator() }
            ?.loadingIndicatorView
            ?: throw RuntimeException("No FLBusyView in this FLToolbar")

    private fun hasLoadingIndicator() = loadingIndicatorView != null

    /**
     * Decodes the contentViews bits and adds the matching children; each flag is tested with a
     * mask so several can be set together.
     */
    private fun addContentViews() {
        val needsUpItem = contentViews and CONTENT_VIEW_UP_ITEM == CONTENT_VIEW_UP_ITEM
        val needsTitle = contentViews and CONTENT_VIEW_TITLE == CONTENT_VIEW_TITLE
        val needsBusyIndicator = contentViews and CONTENT_VIEW_BUSY_INDICATOR == CONTENT_VIEW_BUSY_INDICATOR
        // The start inset doubles as the spinner's top and bottom margin, the same amount
        // busyViewSize subtracts twice from the height.
        val margin = contentInsetStart

        // The follow button is skipped entirely when the app has following disabled, leaving
        // followButton null so later follow calls do nothing.
        if (needsUpItem && !FlipboardManager.instance.isFollowDisabled) {
            val followButton = FollowButton(getActivityHelper(this))
            followButton.setInverted(inverted)
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            params.marginEnd = resources.getDimensionPixelSize(R.dimen.spacing_12)
            addView(followButton, params)
            this.followButton = followButton
        }

        if (needsBusyIndicator) {
            val loadingIndicator = FLBusyView(getActivityHelper(this))
            // Starts hidden; callers reach it through loadingIndicator or the
            // loading_indicator_spinner id and show it while work is running.
            loadingIndicator.visibility = View.GONE
            loadingIndicator.id = R.id.loading_indicator_spinner
            val params = Toolbar.LayoutParams(busyViewSize, busyViewSize,
                    Gravity.START or Gravity.CENTER_VERTICAL)
            params.setMargins(0, margin, 0, margin)
            addView(loadingIndicator, params)
            this.loadingIndicatorView = loadingIndicator
        }

        // The title gets the inverted or normal color now; updateColors repeats this so a later
        // color pass keeps it in step.
        if (needsTitle) {
            val titleView: FLTextView = FLTextView(context)
            titleView.setTextColor(ResourceUtil.getColor(context, if (inverted) R.color.white else R.color.true_black))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.header_title_fltoolbar))
            titleView.maxLines = 2
            // In the layout editor the app manager's typeface is not set, so the default font is
            // kept there.
            if (!isInEditMode) {
                titleView.typeface = FlipboardManager.instance.defaultTypeface
            }
            // Text shrinks in 1px steps from the full title size down to the minimum size, so long
            // titles fit within the two allowed lines.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView,
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar_min),
                    resources.getDimensionPixelSize(R.dimen.header_title_fltoolbar), 1,
                    TypedValue.COMPLEX_UNIT_PX)

            addView(titleView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            this.titleTextView = titleView
            // Applies any titleText read from XML, which is why readAttributes must run before
            // init.
            setTitle(titleText)
        }
    }

    /**
     * Called from init and again from configure, so every branch sets or clears its state instead
     * of assuming a fresh toolbar.
     */
    private fun setupNavigation() {
        if (homeEnabled) {
            val backDrawable = ResourceUtil.getDrawable(context, R.drawable.ic_arrow_back)
            // The arrow is tinted white on inverted toolbars and black otherwise, matching the
            // title colors.
            navigationIcon = DrawableUtil.tint(backDrawable, if (inverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    getActivityHelper(this@FLToolbar).goBack()
                }
            })
        } else {
            navigationIcon = null
        }

        // When the logo is shown, the inflated "up" view becomes the custom title, replacing any
        // earlier one, and the menu is collapsed.
        if (showFlipboardLogo) {
            val upView = LayoutInflater.from(context).inflate(R.layout.toolbar_up_to_flipboard, this, false)
            val upTextView: FLTextView = upView.findViewById(R.id.toolbar_up_text)
            upTextView.text = BrandingUtil.getUpText(context)
            upTextView.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
            upView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // In this mode the back tap opens the main app and finishes the current screen
                    // with a pop animation; otherwise a normal up navigation is launched with
                    // navFrom attached as the usage partner id.
                    if (FlipboardManager.instance.isBriefingPlus) {
                        AppLauncher.openFlipboard(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                        getActivityHelper(this@FLToolbar).overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
                        getActivityHelper(this@FLToolbar).finish()
                    } else {
                        val intent = getActivityHelper(this@FLToolbar).createUpIntent("single_item_back")
                        intent.putExtra("usage_partner_id", navFrom)
                        getActivityHelper(this@FLToolbar).launchUpIntent(intent)
                    }
                }
            })
            replaceTitleView(upView, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            removeMenuLogoItem()
        } else {
            // Only the logo is cleared here; a custom title added earlier stays in place.
            logo = null
        }
    }

    /**
     * Drops the like item and moves every remaining item into the overflow, so the "up" title view
     * has room in the bar.
     */
    private fun removeMenuLogoItem() {
        val menu = menu
        menu.removeItem(likeMenuId)
        for (i in 0 until menu.size()) {
            menu.getItem(i)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Runs at the end of init, after readAttributes may have set the paint with a still-unset
     * color, so the divider ends up with its final color.
     */
    private fun updateColors() {
        followButton?.setInverted(inverted)
        titleTextView?.setTextColor(ResourceUtil.getColor(context, if (inverted) R.color.white else R.color.true_black))

        // The default depends on inverted, so it is resolved here rather than in the field
        // initializer.
        if (dividerColor == -1) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }

    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    private val defaultDividerColor: Int
        get() = ResourceUtil.getColor(context, if (inverted) R.color.separator_inverted else R.color.separator)

    /**
     * Drawing after the children puts the divider on top of them. The scroll offsets are added
     * because the canvas is in scrolled coordinates. With height 56, no bottom padding,
     * dividerHeight 1, width 400 and insets 16, the rectangle spans 16..384 horizontally and
     * 55..56 vertically.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val top = scrollY + height - paddingBottom - dividerHeight
            val bottom = top + dividerHeight
            val left = scrollX + dividerInsets
            val right = scrollX + width - dividerInsets
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint)
        }
    }

    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    /**
     * Searches the toolbar's views for the reader-mode menu id, and returns null when no such view
     * is present.
     */
    val readerModeIconView: View?
        get() = findViewById(R.id.menu_reader_view_mode)

    /**
     * Returns the internal title view's text, not the base Toolbar title, and returns null when
     * the XML did not request a title view.
     */
    override fun getTitle(): CharSequence? {
        titleTextView?.let {
            return it.text
        }
        return null
    }

    /**
     * Prefers the built-in title view and falls back to a custom or logo view set with
     * replaceTitleView.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    /**
     * Turns autosizing off, so the title keeps whatever size it has instead of shrinking to fit.
     */
    fun resetTitleTextSize() {
        titleTextView?.let { TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE) }
    }

    fun hideCommunityView() {
        communityView?.let { it.visibility = View.GONE }
    }

    fun isHomeEnabled(): Boolean {
        return homeEnabled
    }

    /**
     * Order matters: the dispatcher is installed first, then navigation and child views are built,
     * then colors are applied. The default handler registered last here sits at the end of the
     * chain once later menu setups add theirs.
     */
    fun init() {
        /**
         * toolbar menuItem click管理事件
         */
        setOnMenuItemClickListener(menuClickListener)
        setupNavigation()
        addContentViews()
        updateColors()

        addOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    // Handles home and the two debug items for every menu; other ids return false
                    // so the click is left unhandled.
                    android.R.id.home -> getActivityHelper(this@FLToolbar).goBack()
                    R.id.debug_report_bug -> getActivityHelper(this@FLToolbar).sendBugReport(null, null)
                    R.id.debug_settings -> {
                        val intent = Intent(getActivityHelper(this@FLToolbar), SettingsActivity::class.java)
                        getActivityHelper(this@FLToolbar).startActivity(intent)
                    }
                    else -> return false
                }
                return true
            }
        })
    }

    fun isInverted(): Boolean {
        return inverted
    }

    fun isReaderModeTappedAtleastOnce(): Boolean {
        return readerModeTapped
    }

    /**
     * Does nothing when the current menu lacks the reader-mode item, for example before
     * setSocialActions has inflated it.
     */
    fun showReaderModeMenuItem() {
        val readerModeIcon = menu.findItem(readerModeMenuId)
        readerModeIcon?.run {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            setEnabled(true)
        }
    }

    /**
     * Tints every icon in the current menu except the flip-compose icon and a checked like icon,
     * which keeps the color getLikeIcon gave it. The tint is gray on a tablet footer, otherwise
     * white when inverted and black in all other cases.
     */
    fun tintMenuIcons() {
        val menu = menu
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            if (menuItem.itemId != flipComposeMenuId) {
                // Don't tint the like icon if it is checked
                if (menuItem.itemId != likeMenuId || !menuItem.isChecked) {
                    val drawable = menuItem.icon
                    if (drawable != null) {
                        val tintColor = if (tabletFooter) {
                            ResourceUtil.getColor(context, R.color.nav_gray)
                        } else if (inverted) Color.WHITE else Color.BLACK
                        menuItem.icon = DrawableUtil.tint(drawable, tintColor)
                    }
                }
            }
        }
    }

    /**
     * The inflated view takes the shared full-height, centered params and replaces any previous
     * custom title.
     */
    fun setCustomTitleView(customTitleViewResId: Int) {
        val view = LayoutInflater.from(context).inflate(customTitleViewResId, this, false)
        replaceTitleView(view, toolbarLayoutParams)
    }

    /**
     * Repaints right away; when called from readAttributes the color may still be -1 until
     * updateColors runs.
     */
    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        updateDividerPaint()
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.setVisibility(visibility)
    }

    /**
     * Only stores the flag; colors already applied change after the next call that reads inverted,
     * such as updateColors or tintMenuIcons.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    /**
     * Every listener except the internal dispatcher is dropped without notice, so outside code
     * must call addOnMenuItemClickListener to receive menu clicks.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        /**
         * 避免添加非自身管理的menuItemClick事件
         */
        if (listener === menuClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    fun setReaderModeTappedAtleastOnce(readerModeTapped: Boolean) {
        this.readerModeTapped = readerModeTapped
    }

    /**
     * Resolves the string and goes through the CharSequence overload, so it too only updates the
     * internal title view.
     */
    override fun setTitle(titleResId: Int) {
        title = resources.getString(titleResId)
    }

    override fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    /**
     * Each current field value serves as the default, so attributes missing from the XML keep the
     * initial values. The typed array is recycled once read.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        homeEnabled = typedArray.getBoolean(R.styleable.FLToolbar_homeEnabled, homeEnabled)
        showFlipboardLogo = typedArray.getBoolean(R.styleable.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, inverted)
        tabletFooter = typedArray.getBoolean(R.styleable.FLToolbar_tabletFooter, tabletFooter)
        titleText = typedArray.getString(R.styleable.FLToolbar_titleText) ?: titleText
        contentViews = typedArray.getInt(R.styleable.FLToolbar_contentViews, contentViews)
        setDividerEnabled(typedArray.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled))
        dividerColor = typedArray.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInsets = typedArray.getDimensionPixelSize(R.styleable.FLToolbar_dividerInsets, dividerInsets)
        typedArray.recycle()
    }

    /**
     * Has no effect unless the follow button was created; binds it to the section, records where
     * the user came from and makes it visible.
     */
    fun showFollowButton(section: Section, navFrom: String) {
        followButton?.let {
            it.setSection(section)
            it.setFeedId(section.sectionId)
            it.setFrom(navFrom)
            it.visibility = View.VISIBLE
        }
    }

    /**
     * The reader-mode click handler acts on the view stored here; without it a tap only sets the
     * tapped flag.
     */
    fun setDetailView(detailView: DetailView) {
        showReaderModeMenuItem()
        this.detailView = detailView
    }

    /**
     * Inserted at child index 0 so the button sits before the other start-aligned children. Text
     * autosizes between 11 and 14dp on one line, and vertical padding is removed so it fits the
     * bar height.
     */
    fun addSectionHomeButton(originSection: Section, from: String, title: String?) {
        val layoutRes = if (inverted) R.layout.actionbar_home_button_sstream_inverted else R.layout.actionbar_home_button_sstream
        val homeButton = getActivityHelper(this).layoutInflater.inflate(layoutRes, this, false) as Button
        homeButton.maxLines = 1
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(homeButton, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        homeButton.text = title ?: originSection.title
        homeButton.setPadding(homeButton.paddingLeft, 0, homeButton.paddingRight, 0)
        addView(homeButton, 0, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        // One listener serves both the button and the navigation icon: it opens the origin
        // section, plays the switch animation and finishes the current screen.
        val homeClickListener = View.OnClickListener {
            SectionLinkNavigator.forSection(originSection).open(context, from) { }
            getActivityHelper(this).overridePendingTransition(R.anim.switch_app_in, R.anim.switch_app_out)
            getActivityHelper(this).finish()
        }
        homeButton.setOnClickListener(homeClickListener)
        setNavigationOnClickListener(homeClickListener)
        // The spinner is removed to make room, and after this the loadingIndicator getter throws.
        if (hasLoadingIndicator()) {
            removeView(loadingIndicatorView)
            loadingIndicatorView = null
        }
    }

    /**
     * Replaces the whole menu with the web actions. The handler reads the detail view's current
     * URL at click time, so links followed inside the page are the ones flipped or shared.
     */
    fun setupWebDetailMenu(webDetailView: DetailView, sectionForSharing: Section?, navFrom: String) {
        menu.clear()
        getActivityHelper(this).menuInflater.inflate(R.menu.url_actions, menu)

        // Called without a section, so no ad unit is found and this adds no items here.
        addDfpDebugMenu()

        addOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == flipMenuId) {
                    ShareHelper.flipUrl(getActivityHelper(this@FLToolbar), webDetailView.getCurrentUrl(), sectionForSharing)
                    return true
                } else if (menuItem.itemId == shareSystemMenuId) {
                    val feedItem = FeedItem().apply { sourceURL = webDetailView.getCurrentUrl() }
                    ShareHelper.shareItem(getActivityHelper(this@FLToolbar), feedItem, null, navFrom)
                    return true
                } else {
                    return false
                }
            }
        })

        // Icons from url_actions are tinted once after inflation to match the toolbar colors.
        tintMenuIcons()
    }

    /**
     * Items added this way are not tinted; callers can run tintMenuIcons afterwards.
     */
    fun addMenuItem(resId: Int, title: CharSequence): MenuItem {
        return menu.add(Menu.NONE, resId, Menu.NONE, title)
    }

    /**
     * Exits early when the visibility is unchanged, so the tint is applied only when an item goes
     * from hidden to visible, and a checked like item keeps its color.
     */
    fun setMenuItemVisible(itemId: Int, visible: Boolean) {
        menu.findItem(itemId)?.run {
            if (isVisible != visible) {
                isVisible = visible
            } else {
                return
            }
            if (visible && itemId != flipComposeMenuId) {
                // Don't tint the liked icon if it is checked
                if (itemId != likeMenuId || !isChecked) {
                    icon?.let {
                        val tintColor = if (tabletFooter) {
                            ResourceUtil.getColor(context, R.color.nav_gray)
                        } else if (inverted) Color.WHITE else Color.BLACK
                        icon = DrawableUtil.tint(it, tintColor)
                    }
                }
            }
        }
    }

    /**
     * The show-as-action mode is set first, so it is already in place when the item becomes
     * visible.
     */
    fun setMenuItemVisibleWithAction(itemId: Int, visible: Boolean, showAsAction: Int) {
        val menuItem = menu.findItem(itemId)
        menuItem?.run { setShowAsAction(showAsAction) }
        setMenuItemVisible(itemId, visible)
    }

    fun setMenuItemTitle(itemId: Int, title: String) {
        menu.findItem(itemId)?.run { setTitle(title) }
    }

    /**
     * Adds the dfp_debug_menu item only when the section's ad hints yield an ad unit and the
     * developer preference is on; with a null section nothing is added.
     */
    fun addDfpDebugMenu(section: Section? = null) {
        val unitId = section?.meta?.adHints?.run {
            AdHintsUtil.findAdUnit(this)?.unit_id
        }
        if (unitId != null && FlipboardManager.instance.sharedPreferences.getBoolean(PREF_ENABLE_DFP_DEBUG_MENU, false)) {
            inflateMenu(R.menu.dfp_debug_menu)
            // The handler captures unitId from this call, and returns false for any other id so
            // the click continues down the chain.
            addOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                    return when (menuItem.itemId) {
                        R.id.dfp_debug_menu -> {
                            MobileAds.a(getActivityHelper(this@FLToolbar))
                            MobileAds.a(getActivityHelper(this@FLToolbar), unitId)
                            true
                        }
                        else -> false
                    }
                }
            })
        }
    }

    /**
     * The view is built once with the first call's section and navFrom, and later calls only make
     * it visible again. Its side follows the app's end-alignment setting.
     */
    fun addCommunityView(section: Section, navFrom: String) {
        if (communityView == null) {
            communityView = CommunityViewBuilder(getActivityHelper(this), section, navFrom).build()
            val params = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    (if (FlipboardManager.instance.isEndAligned) {
                        Gravity.END
                    } else {
                        Gravity.START
                    }) or Gravity.CENTER_VERTICAL
            )
            addView(communityView, params)
        }
        communityView?.run { visibility = View.VISIBLE }
    }

    /**
     * Stores the new flags and rebuilds navigation and the logo title; content views and menu
     * items are left as they are.
     */
    fun configure(homeEnabled: Boolean, showFlipboardLogo: Boolean, navFrom: String?) {
        this.homeEnabled = homeEnabled
        this.showFlipboardLogo = showFlipboardLogo
        this.navFrom = navFrom
        setupNavigation()
    }

    /**
     * Every menu inflated through this path is tinted straight away.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    fun addOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Index 0 gives the newest handler the first chance at each click.
        menuItemClickListeners.add(0, listener)
    }

    private fun replaceTitleView(titleView: View, titleParams: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        customTitleView = titleView
        addView(titleView, titleParams)
    }

    /**
     * Priority is liked, then tablet footer, then inverted, so a liked icon is red even on an
     * inverted or footer toolbar.
     */
    private fun getTintColor(liked: Boolean): Int {
        return when {
            liked -> ResourceUtil.getColor(context, R.color.brand_red)
            tabletFooter -> ResourceUtil.getColor(context, R.color.nav_gray)
            inverted -> Color.WHITE
            else -> Color.BLACK
        }
    }

    /**
     * mutate() keeps the tint from reaching other users of the same drawable resource; the !!
     * throws if the resource cannot be loaded.
     */
    fun getLikeIcon(service: ConfigService, liked: Boolean): Drawable {
        val tintColor = getTintColor(liked)
        val resources = resources
        val res = UriUtil.getLikeIcon(service, liked)
        val drawable = ResourcesCompat.getDrawable(resources, res, null)
        val icon: Drawable = drawable!!.mutate()
        DrawableUtil.tint(icon, tintColor)
        return icon
    }

    /**
     * Rebuilds the item-detail menu from social_actions. Each block below either sets up an item
     * or removes it, depending on the user, the item and the screen flags. The findItem calls
     * without a null check rely on social_actions containing those ids.
     */
    fun setSocialActions(section: Section, feedItem: FeedItem, hasSocialBar: Boolean, supportsReplies: Boolean, rootItem: FeedItem, navFrom: String, hasPrivateCommentBar: Boolean) {
        val likeService = FlipboardManager.instance.getConfigService("flipboard")
        /**
         * 操作这些menu之前先赋予一些复用行为
         */
        val socialMenuHook = { isLiked: Boolean ->
            menu.findItem(likeMenuId)?.let { likeItem ->
                likeItem.icon = getLikeIcon(likeService, isLiked)
                likeItem.isChecked = isLiked
            }
        }

        val isLoggedIn = FlipboardManager.instance.user.isLoggedIn
        // Both like and service sharing need a logged-in user and a social bar; when either is
        // missing, both items are removed.
        val isLikeShowable = isLoggedIn && hasSocialBar

        val toolbar = this
        val menu = toolbar.menu
        menu.clear()
        getActivityHelper(toolbar).menuInflater.inflate(R.menu.social_actions, menu)

        // Social sharing
        if (isLikeShowable && rootItem.canShare(likeService)) {
            menu.findItem(shareSocialMenuId)
                    .setTitle(StringUtil.formatTitle(likeService.singularShareItemString()))
                    .setIcon(UriUtil.getShareIcon(likeService))
        } else {
            menu.removeItem(shareSocialMenuId)
        }

        // Without link sharing the system share item goes; with it, the icon becomes Messenger's
        // when available, and the click then shares through Messenger.
        if (!rootItem.getCanShareLink()) {
            menu.removeItem(shareSystemMenuId)
        } else if (FacebookMessengerProxy.isMessengerAvailable) {
            menu.findItem(shareSystemMenuId)?.setIcon(R.drawable.actionbar_facebook_messenger)
        }

        // Flipboard like
        val flipboardLike = feedItem.getItemForFlipboardLike()
        val publicLiking = !FlipboardManager.instance.user.isLikingPrivate
        if (isLikeShowable && flipboardLike != null && publicLiking) {
            val isLiked = flipboardLike.isLiked()
            val item: MenuItem = menu.findItem(likeMenuId)
                    .setTitle(StringUtil.formatTitle(SocialFormatter.getLikeTitle(getActivityHelper(this), likeService)))
                    .setIcon(getLikeIcon(likeService, isLiked))
            item.isChecked = isLiked

            // Each time the toolbar is reattached, the like icon and check state are refreshed
            // from flipboardLike's current state, not from the value captured above. The listener
            // of the previous call is replaced.
            likeAttachListener?.let { toolbar.removeOnAttachStateChangeListener(it) }
            likeAttachListener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    socialMenuHook(flipboardLike.isLiked())
                }

                override fun onViewDetachedFromWindow(view: View) {}
            }.also { toolbar.addOnAttachStateChangeListener(it) }
        } else {
            menu.removeItem(likeMenuId)
        }

        // Comments
        if (feedItem.primaryItem.getCanReply() && supportsReplies) {
            menu.findItem(commentMenuId).setIcon(UriUtil.getCommentIcon(likeService))
        } else {
            menu.removeItem(commentMenuId)
        }

        // Reader mode
        if (ReaderModeUtil.isEnabled()) {
            menu.findItem(readerModeMenuId).setIcon(R.drawable.ic_icon_reader_default)
        } else {
            menu.removeItem(readerModeMenuId)
        }

        // Flip
        if (rootItem.getCanShareLink()) {
            val flipMenuItem: MenuItem = menu.findItem(flipMenuId)
            flipMenuItem.setTitle(StringUtil.formatTitle(toolbar.resources.getString(R.string.flip_button)))
        } else {
            menu.removeItem(flipMenuId)
        }


        // Save Image
        if (!ImageUtil.canSaveImage(rootItem)) {
            menu.removeItem(saveImageMenuId)
        }

        // View on Web
        val webUrl = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (webUrl.isNullOrBlank()) {
            menu.removeItem(viewOnWebMenuId)
        }

        // Mark Unread
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadMenuId)
        }

        // Report
        if (!hasPrivateCommentBar) {
            menu.removeItem(reportMenuId)
        }

        // Show less
        if (!hasPrivateCommentBar || !(rootItem.canMute || FlipboardManager.instance.isShowLessEnabled
                        && section.isShowLessSupported)) {
            menu.removeItem(showLessMenuId)
        }

        addDfpDebugMenu(section)

        // This handler closes over this call's section, items and navFrom; it is registered on top
        // of those of earlier calls, so it answers first for ids it knows.
        toolbar.addOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    shareSocialMenuId -> {
                        ShareHelper.shareToService(getActivityHelper(toolbar), section, rootItem, navFrom)
                    }
                    shareSystemMenuId -> {
                        if (FacebookMessengerProxy.isMessengerAvailable) {
                            FacebookMessengerProxy.share(section, rootItem)
                        } else {
                            ShareHelper.shareItem(getActivityHelper(toolbar), rootItem, section, navFrom)
                        }
                    }
                    likeMenuId -> {
                        // Does nothing when no likeable item was found, which matches the like
                        // item having been removed above.
                        flipboardLike?.let {
                            ShareHelper.toggleLike(getActivityHelper(toolbar), section, rootItem, it, navFrom)
                        }
                    }
                    commentMenuId -> {
                        ShareHelper.openComments(feedItem, section, getActivityHelper(toolbar), "detail_button", false)
                    }
                    flipMenuId -> {
                        val sectionLink = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                        val flipActivity = getActivityHelper(toolbar)
                        val currentSectionIdentifier = flipActivity.currentSectionIdentifier
                        // The usage source is "detail" on screens with a social bar and
                        // "social_card" otherwise.
                        val usageEventNavFrom = if (hasSocialBar) "detail" else "social_card"
                        val title = sectionLink?.title
                        ShareHelper.flip(flipActivity, currentSectionIdentifier, section, rootItem, usageEventNavFrom, title)
                    }
                    readerModeMenuId -> {
                        // The flag is set even when no detail view is attached; toggling and the
                        // usage event need setDetailView to have been called.
                        setReaderModeTappedAtleastOnce(true)
                        detailView?.let {
                            it.toggleReaderMode()
                            UsageLogger.createEvent(
                                    UsageEvent.EventCategory.general,
                                    UsageEvent.EventAction.tap_action,
                                    section,
                                    feedItem,
                                    feedItem.getService()).set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode).submit()
                        }
                    }
                    saveImageMenuId -> {
                        ImageSaver.saveImage(getActivityHelper(toolbar), rootItem, section)
                    }
                    viewOnWebMenuId -> {
                        ShareHelper.openInBrowser(getActivityHelper(toolbar), rootItem)
                        UsageLogger.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web,
                                section, rootItem, rootItem.getService())
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                    }
                    showLessMenuId -> {
                        val showLessTitle = ItemMenuHelper.getShowLessTitle(getActivityHelper(toolbar), rootItem, section, navFrom)
                        ItemMenuHelper.showLessLikeThis(getActivityHelper(toolbar), rootItem, section, showLessTitle, navFrom)
                        UsageLogger.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less,
                                section, rootItem, null).submit()
                    }
                    reportMenuId -> {
                        ItemMenuHelper.report(getActivityHelper(toolbar), rootItem, section, navFrom)
                    }
                    markUnreadMenuId -> {
                        // The item is marked unread locally before the request; the callbacks only
                        // log the outcome, so a failure leaves the local change in place.
                        rootItem.isRead = false
                        FlipboardManager.instance.apiClient
                                .markUnread(FlipboardManager.instance.user, section.sectionId, listOf(rootItem), object : ApiClient.ResultCallback<Map<String, Any>> {
                                    override fun onSuccess(result: Map<String, Any>) {
                                        Log2.main.i { "successfully mark unread item: ${rootItem.id}" }
                                    }

                                    override fun onFailure(message: String) {
                                        Log2.main.w { "failed to mark unread item: ${rootItem.id}" }
                                    }
                                })
                    }
                    else -> return false
                }
                return true
            }
        })
        // Tints after all pruning and icon changes; the like icon is skipped when checked so its
        // red from getLikeIcon stays.
        tintMenuIcons()
        // With the logo shown, the like item is dropped and the rest move to overflow, as in
        // setupNavigation.
        if (showFlipboardLogo) {
            removeMenuLogoItem()
        }
    }

    /**
     * Empty overrides keep the base Toolbar from styling or creating its own title and subtitle
     * views, since the title is drawn by the internal FLTextView.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(resId: Int) {
    }

    override fun setSubtitle(subtitle: CharSequence) {
    }

    override fun setSubtitleTextColor(color: Int) {
    }

    companion object {
        /**
         * Distinct bits, 1, 2 and 4, so the contentViews attribute can combine them.
         */
        private const val CONTENT_VIEW_TITLE = 1
        private const val CONTENT_VIEW_UP_ITEM = 1 shl 1
        private const val CONTENT_VIEW_BUSY_INDICATOR = 1 shl 2
        /**
         * A single params instance, wrap width, full height and centered, is reused for every
         * custom title view set through setCustomTitleView.
         */
        private val toolbarLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        // Menu item ids
        val likeMenuId = R.id.menu_like
        val readerModeMenuId = R.id.menu_reader_view_mode
        val commentMenuId = R.id.menu_comment
        val shareSocialMenuId = R.id.menu_share_social
        val shareSystemMenuId = R.id.menu_share_system
        val flipMenuId = R.id.menu_flip
        private val flipComposeMenuId = R.id.menu_flip_compose
        @JvmField
        val saveImageMenuId = R.id.menu_save_image
        val viewOnWebMenuId = R.id.menu_view_on_web
        val showLessMenuId = R.id.menu_show_less_like_this
        val reportMenuId = R.id.menu_report
        val markUnreadMenuId = R.id.menu_mark_unread
        private const val PREF_ENABLE_DFP_DEBUG_MENU = "pref_key_enable_dfp_debug_menu_in_toolbar"
        private var dividerHeight = 1

        /**
         * Reads only the inverted and tabletFooter flags from the raw context; tablet footer wins
         * over inverted, so both set yields the footer style. The wrapped context then styles the
         * toolbar and its children.
         */
        private fun obtainThemeContext(context: Context, attrs: AttributeSet?, defStyle: Int): Context {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyle, 0)
            val inverted = typedArray.getBoolean(R.styleable.FLToolbar_inverted, false)
            val tabletFooter = typedArray.getBoolean(R.styleable.FLToolbar_tabletFooter, false)
            typedArray.recycle()

            val themeRes: Int
            themeRes = when {
                tabletFooter -> R.style.FLToolbar_TabletFooter
                inverted -> R.style.FLToolbar_Inverted
                else -> R.style.FLToolbar_Regular
            }

            return ContextThemeWrapper(context, themeRes)
        }
    }
}
