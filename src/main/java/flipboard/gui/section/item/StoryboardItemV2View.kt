/*
 * Renders a storyboard feed item as a card whose content background is tinted from its tile image.
 * The constructor inflates the layout once and caches its child views. bind then stores the item
 * and fills each view, and the private setup helpers read that stored item, so they only work
 * after bind has assigned it. The tile image load is an observable that, on each emission, passes
 * a bitmap to the palette step, which picks a swatch without blocking and recolors the background.
 * Taps on the publisher area open the item's section link, and only action id 0 is wired through
 * to the action bar.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import common.util.ObservableUtil
import core.toolbox.getColorCompat
import core.toolbox.rx.ObserverAdapter
import flipboard.util.SectionLinkHelper
import flipboard.util.buildFormattedText

/**
 * The class has only a Context constructor, so it is built in code rather than inflated from XML
 * with attributes.
 */
@SuppressLint("ViewConstructor")
class StoryboardItemV2View(context: Context) : ConstraintLayout(context), StoryboardItem {
    private val layout: View
    private val image : FLMediaView
    private val title : TextView
    private val description: TextView
    private val headerDetailContainer: View
    private val storyCountView: TextView
    private val typeView: TextView
    private val publisherDetailContainer: View
    private val publisherAvatar: FLMediaView
    private val publisherName: TextView
    private val articlesCount: TextView
    private val contentBackground: FrameLayout
    private val actionBar: ItemActionBar
    /**
     * This is set only in bind. Because it is lateinit, reading it before the first successful
     * bind throws.
     */
    override lateinit var item: FeedItem
        private set

    /**
     * Does nothing when either argument is null, so the views keep whatever an earlier bind set.
     * item is assigned first because every setup helper reads the property, not the parameter.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null && item != null) {
            this.item = item

            val link = SectionLinkHelper.getValidSectionLink(item)
            setupImage()
            title.text = item.title
            description.setTextOrGone(item.description)
            setupAuthorAvatar()
            setupAuthorName(link)
            actionBar.bind(section, item)
            actionBar.setInverted(true)
            typeView.setTextOrGone(context.getText(R.string.profile_metric_packages_singular))
            // Without a section this is null. With one, its itemCount (for example 12) is
            // formatted into the stories template.
            val storyCount = item.section?.let {
                StringFormatter.format(context.getString(R.string.text_n_stories_format), it.itemCount) }
            storyCountView.setTextOrGone(storyCount)
            publisherName.text = context.getString(R.string.curated_by)
            setupAuthorDetailClickListener(link)
        }
    }

    /**
     * Each bind replaces the previous listener, so a recycled view navigates to the link captured
     * for the latest item.
     */
    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        publisherDetailContainer.setOnClickListener {
            val nav = SectionLinkNavigator.create(link)
            nav.open(context, "sectionLink")
        }
    }

    private fun setupAuthorName(link: ValidSectionLink) {
        val authorDisplayName = item.authorDisplayName
        // A null or blank display name yields null. Otherwise the raw name is styled in white with
        // the single section link for the current account. The result goes into the articles-count
        // view, while publisherName holds the curated-by label.
        val authorByLine = authorDisplayName
                ?.nullIfBlank()
                ?.let { name ->
                    name.buildFormattedText(listOf(link),
                        context.getColorCompat(R.color.white),
                        FlipboardManager.instance.currentAccount)
                }
        articlesCount.setTextOrGone(authorByLine)
    }

    private fun setupAuthorAvatar() {
        val authorImage = item.authorImage
        // With no author image the avatar is hidden. Otherwise it is made visible and loaded
        // circle-cropped, with the default avatar as placeholder.
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                .circle()
                .placeholder(R.drawable.avatar_default)
                .load(authorImage)
                .into(publisherAvatar)
        }
    }

    override val view: StoryboardItemV2View
        get() = this

    override val isHeaderVisible: Boolean
        get() = false

    /**
     * Mutates the image's existing params in place and always returns true. The cast throws
     * ClassCastException if the parent supplied params that are not MarginLayoutParams.
     */
    override fun setImageTopMargin(margin: Int): Boolean {
        val layoutParams = image.layoutParams as MarginLayoutParams
        layoutParams.topMargin = margin
        return true
    }

    private fun setupImage() {
        val tileImage = item.section?.tileImage
        // Without a tile image only a black background is applied; the view's visibility is left
        // as it was.
        if (tileImage == null) {
            image.setBackgroundColor(ContextCompat.getColor(context, R.color.black))
        } else {
            image.visibility = View.VISIBLE
            val loadObservable = ImageLoader.with(context)
                .load(tileImage)
                .intoObservable(image)
                .doOnNext {
                    // The view's current drawable is converted to a bitmap for palette extraction.
                    val bitmap = it.drawable.toBitmap()
                    onBitmapLoaded(bitmap)
                }
            // The load is subscribed through ObservableUtil.bindToView, scoped to the image view.
            ObservableUtil.bindToView(loadObservable, image).subscribe(ObserverAdapter())
        }
    }

    // Tints the content background with a color taken from the loaded image's palette
    private fun onBitmapLoaded(bitmap: Bitmap) {
        // Palette.generate with a listener works asynchronously and delivers the palette later. If
        // the palette is null or has no usable swatch, the background keeps its current color.
        Palette.from(bitmap).generate { palette ->
            val vibrantSwatch = palette?.getVibrantSwatch()
            val darkVibrantSwatch = palette?.getDarkVibrantSwatch()
            // The order of preference is vibrant, then dark vibrant, then the first non-null
            // swatch. Each one is blended 18% toward the mild darkening color: blendARGB computes
            // c1*0.82 + c2*0.18 per channel, so a swatch red of 200 against a darkening red of 0
            // gives 164.
            if (vibrantSwatch != null) {
                contentBackground.setBackgroundColor(
                    ColorUtils.blendARGB(
                        vibrantSwatch.rgb,
                        ContextCompat.getColor(context, R.color.image_foreground_darkening_mild),
                        0.18f
                    )
                )
            } else if (darkVibrantSwatch != null) {
                contentBackground.setBackgroundColor(
                    ColorUtils.blendARGB(
                        darkVibrantSwatch.rgb,
                        ContextCompat.getColor(context, R.color.image_foreground_darkening_mild),
                        0.18f
                    )
                )
            } else {
                palette?.getSwatches()?.filterNotNull()?.firstOrNull()?.rgb?.let {
                    contentBackground.setBackgroundColor(
                        ColorUtils.blendARGB(
                            it,
                            ContextCompat.getColor(context, R.color.image_foreground_darkening_mild),
                            0.18f
                        )
                    )
                }
            }
        }
    }


    override fun setActionClickListener(actionId: Int, listener: OnClickListener) {
        findActionView(actionId)?.setOnClickListener(listener)
    }

    /**
     * Only id 0 is forwarded to the action bar. Every other id returns null, so
     * setActionClickListener silently ignores it.
     */
    fun findActionView(actionId: Int): View? {
        return when (actionId) {
            0 -> actionBar.findActionView(actionId)
            else -> null
        }
    }

    init {
        // inflate with a non-null root attaches the layout to this view and returns that root, so
        // layout and this resolve the same ids. Lookups on the header and publisher containers
        // search only their subtrees.
        layout = LayoutInflater.from(context).inflate(R.layout.storyboard_item_v2, this)
        image = findViewById(R.id.storyboard_item_image)
        title = findViewById(R.id.storyboard_item_title)
        description = findViewById(R.id.storyboard_item_description)
        headerDetailContainer = layout.findViewById(R.id.storyboard_item_header_detail_container)
        storyCountView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_storyboard_item_count)
        typeView = headerDetailContainer.findViewById(R.id.package_franchise_carousel_item_type)
        publisherDetailContainer = layout.findViewById(R.id.storyboard_item_publisher_detail_container)
        publisherAvatar = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        publisherName = publisherDetailContainer.findViewById(R.id.storyboard_item_publisher_name)
        articlesCount = publisherDetailContainer.findViewById(R.id.storyboard_item_articles_count)
        contentBackground = findViewById(R.id.storyboard_item_content_background)
        actionBar = findViewById(R.id.storyboard_item_action_bar)
    }
}
