package flipboard.gui.section

import android.content.Context
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.ValidSectionLink

/** Opens the page of the section that a link names. */
class SectionLinkNavigator private constructor(private val link: ValidSectionLink) {

    fun open(context: Context, navFrom: String) {
        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom, HomeCarouselActivity.Mode.SingleSection(link.remoteId, link.title)))
    }

    companion object {
        @JvmStatic
        fun create(link: ValidSectionLink) = SectionLinkNavigator(link)
    }
}
