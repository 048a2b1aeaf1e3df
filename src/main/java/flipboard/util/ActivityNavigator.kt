package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import core.json.JsonSerializer
import flipboard.activities.FragmentHostActivity
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.ConfigService
import flipboard.model.Magazine
import flipboard.model.SectionListItem
import flipboard.model.ValidSectionLink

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

    /** A web page. */
    @JvmStatic
    fun openUrl(context: Context, title: String, url: String?, navFrom: String) {
        url?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
    }

    /** The magazine's section page. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionLinkNavigator.create(ValidSectionLink(magazine.remoteid, magazine.title)).open(context, navFrom)
    }
}
