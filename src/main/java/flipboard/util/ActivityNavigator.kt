package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import core.json.JsonSerializer
import flipboard.activities.DetailActivity
import flipboard.activities.FragmentHostActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.Magazine
import flipboard.model.SectionListItem
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/** Opens the app's pages. */
object ActivityNavigator {
    /** A service's section list page, named by its page key. */
    @JvmStatic
    fun openPage(activity: Activity, service: ConfigService, pageKey: String, title: String?) {
        activity.startActivity(FragmentHostActivity.createIntent(activity, FragmentHostActivity.FRAGMENT_SERVICE)
                .putExtra("service_id", service.id).putExtra("pageKey", pageKey).putExtra("title", title))
    }

    /** A folder of a service's sections that holds its children. */
    @JvmStatic
    fun openFolder(activity: Activity, service: ConfigService, folder: SectionListItem) {
        activity.startActivity(FragmentHostActivity.createIntent(activity, FragmentHostActivity.FRAGMENT_SERVICE)
                .putExtra("service_id", service.id).putExtra("title", folder.title).putExtra("sectionListItem", JsonSerializer.toJson(folder)))
    }

    /** A web page, in the reader. */
    @JvmStatic
    fun openUrl(context: Context, title: String, url: String?, navFrom: String) {
        url?.let { context.startActivity(Intent(context, DetailActivity::class.java).putExtra("detail_open_url", it).putExtra("flipboard_nav_from", navFrom)) }
    }

    /** An item of the section in the reader; a YouTube item in the YouTube player, its video id the end of its address. */
    @JvmStatic
    fun openItem(context: Context, section: Section, item: FeedItem, navFrom: String) {
        val intent = if (item.getService() == "youtube") {
            Intent(context, YouTubePlayerActivity::class.java).putExtra("youtube_video_id", item.sourceURL?.substringAfterLast('/'))
        } else {
            Intent(context, DetailActivity::class.java)
        }
        context.startActivity(intent.putExtra("sid", section.sectionId).putExtra("extra_current_item", item.id).putExtra("flipboard_nav_from", navFrom))
    }

    /** The magazine's section page. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionLinkNavigator.create(ValidSectionLink(magazine.remoteid, magazine.title)).open(context, navFrom)
    }
}
