/*
 * Renders a storyboard feed item as a card showing a tile image, title, description, author byline
 * and article count. The constructor inflates the layout once and caches its child views. bind
 * stores the item and then calls the setup helpers, which read the stored property, so bind must
 * run before any of them. Tapping the author area opens the item's section link, and only action
 * id 0 reaches the action bar.
 */
package flipboard.gui.section.item

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import core.toolbox.getColorCompat
import flipboard.gui.FLMediaView
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionLinkHelper
import flipboard.util.buildFormattedText
import flipboard.gui.section.SectionLinkNavigator

@SuppressLint("ViewConstructor")
class StoryboardItemView(context: Context) : ConstraintLayout(context), StoryboardItem {
    private val layout: View
    private val image: FLMediaView
    private val title: TextView
    private val description: TextView
    private val actionBar: ItemActionBar
    private val authorDetailContainer: View
    private val authorAvatar: FLMediaView
    private val authorName: TextView
    private val articlesCount: TextView
    /**
     * This is assigned only in bind. Because it is lateinit, reading it earlier throws.
     */
    override lateinit var item: FeedItem
        private set

    /**
     * Makes no change when the item has no section, so the view keeps its earlier text and
     * visibility. A count of 5 is formatted into the articles template and shown in black, while a
     * count of 0 or less hides the view.
     */
    private fun setupArticlesCount() {
        val storyboardSection = item.section
        if (storyboardSection != null) {
            val count = storyboardSection.itemCount
            if (count > 0) {
                val articlesCountText = StringFormatter.format(context.getString(R.string.storyboard_item_articles_count), count)
                articlesCount.setTextColor(ContextCompat.getColor(context, R.color.black))
                articlesCount.setTextOrGone(articlesCountText)
            } else {
                articlesCount.visibility = View.GONE
            }
        }
    }

    private fun setupImage() {
        val tileImage = item.section?.tileImage
        // A missing tile image hides the image view entirely. Otherwise the image is made visible
        // and the load is fired without any callback.
        if (tileImage == null) {
            image.visibility = GONE
        } else {
            image.visibility = VISIBLE
            ImageLoader.with(context).load(tileImage).into(image)
        }
    }

    override val view: StoryboardItemView
        get() = this

    /**
     * Ignores calls with a null section or item. item is assigned before the helpers run because
     * they read this property.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section != null && item != null) {
            this.item = item
            val link = SectionLinkHelper.getValidSectionLink(item)

            setupImage()

            title.text = item.title
            setupAuthorAvatar()
            setupAuthorByline(link)
            setupArticlesCount()

            description.setTextOrGone(item.description)

            actionBar.bind(section, item)

            setupAuthorDetailClickListener(link)
        }
    }

    private fun setupAuthorAvatar() {
        val authorImage = item.authorImage
        if (authorImage == null) {
            authorAvatar.visibility = View.GONE
        } else {
            authorAvatar.visibility = View.VISIBLE
            ImageLoader.with(context)
                .circle()
                .placeholder(R.drawable.avatar_default)
                .load(authorImage)
                .into(authorAvatar)
        }
    }

    override val isHeaderVisible: Boolean
        get() = false

    /**
     * Edits the image's current params in place and always returns true. The cast throws if the
     * params are not MarginLayoutParams.
     */
    override fun setImageTopMargin(margin: Int): Boolean {
        val layoutParams = image.layoutParams as MarginLayoutParams
        layoutParams.topMargin = margin
        return true
    }

    /**
     * A null or blank name hides the byline. Otherwise the name is inserted into the by-line
     * template and styled in black with the single section link for the current account.
     */
    private fun setupAuthorByline(link: ValidSectionLink) {
        val authorDisplayName = item.authorDisplayName
        if (!authorDisplayName.isNullOrBlank()) {
            val bylineText = StringFormatter.format(context.getString(R.string.storyboard_item_by_line), item.authorDisplayName)
            val links = listOf(link)
            val authorByLine = bylineText.buildFormattedText(links,
                context.getColorCompat(R.color.black),
                FlipboardManager.instance.currentAccount)
            authorName.setTextColor(context.getColorCompat(R.color.black))
            authorName.setTextOrGone(authorByLine)
        } else {
            authorName.visibility = View.GONE
        }
    }

    /**
     * Each bind replaces the listener, so a tap opens the link from the most recent bind.
     */
    private fun setupAuthorDetailClickListener(link: ValidSectionLink) {
        authorDetailContainer.setOnClickListener {
            val nav = SectionLinkNavigator.create(link)
            nav.open(context, "sectionLink")
        }
    }

    /**
     * Only id 0 is passed to the action bar, and any other id yields null.
     */
    fun findActionView(actionId: Int): View? {
        return when (actionId) {
            0 -> actionBar.findActionView(actionId)
            else -> null
        }
    }

    override fun setActionClickListener(actionId: Int, listener: OnClickListener) {
        findActionView(actionId)?.setOnClickListener(listener)
    }

    init {
        // inflate with this as root returns this, so the container lookups below search only the
        // publisher detail subtree.
        layout = LayoutInflater.from(context).inflate(R.layout.storyboard_item, this)
        image = findViewById(R.id.storyboard_item_image)
        title = findViewById(R.id.storyboard_item_title)
        description = findViewById(R.id.storyboard_item_description)
        actionBar = findViewById(R.id.storyboard_item_action_bar)
        authorDetailContainer = layout.findViewById(R.id.storyboard_item_publisher_detail_container)
        authorAvatar = authorDetailContainer.findViewById(R.id.storyboard_item_publisher_avatar)
        authorName = authorDetailContainer.findViewById(R.id.storyboard_item_publisher_name)
        articlesCount = authorDetailContainer.findViewById(R.id.storyboard_item_articles_count)
    }
}
