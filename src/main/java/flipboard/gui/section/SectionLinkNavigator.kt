package flipboard.gui.section

import android.content.Context
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedSectionLink
import flipboard.model.SectionListItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/** Opens the page of the section that a link names. */
class SectionLinkNavigator private constructor(private val link: ValidSectionLink) {

    /** Opens the section's page, then runs onOpened. */
    @JvmOverloads
    fun open(context: Context, navFrom: String, onOpened: () -> Unit = {}) {
        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Mode.SingleSection(link.remoteId, link.title)))
        onOpened()
    }

    companion object {
        @JvmStatic
        fun create(link: ValidSectionLink) = SectionLinkNavigator(link)

        @JvmStatic
        fun forSection(section: Section) = SectionLinkNavigator(ValidSectionLink(section.remoteId, section.title))

        /** The section of a service's section list. */
        @JvmStatic
        fun forItem(item: SectionListItem) = SectionLinkNavigator(ValidSectionLink(item.remoteid ?: "", item.title))

        /** The section that a link of an item or a list of people names. */
        @JvmStatic
        fun from(link: FeedSectionLink) = SectionLinkNavigator(ValidSectionLink(link.remoteid ?: "", link.title))
    }
}
