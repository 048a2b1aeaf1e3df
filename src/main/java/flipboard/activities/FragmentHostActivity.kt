/*
 * Hosts one fragment that fills the activity's content, chosen by the string that createIntent
 * stores under EXTRA_FRAGMENT. Any further extras the fragment needs, such as service_id or uid,
 * must be added to that intent by the caller. The fragment is put in only on first creation; after
 * recreation the fragment manager restores it.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import flipboard.gui.discovery.DiscoveryFragment
import flipboard.gui.personal.PersonalDrawerFragment
import flipboard.gui.personal.ServicesListFragment
import flipboard.gui.section.UserSuggestionsFragment
import flipboard.service.FlipboardManager
import flipboard.gui.section.SectionSidebarFragment

/** Shows the fragment that its intent names, with the arguments that the intent carries. */
class FragmentHostActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, createFragment()).commit()
        }
    }

    /**
     * A missing or unknown name throws, so every caller must pass one of the FRAGMENT_ constants
     * below; for example "explore" gives a DiscoveryFragment with no arguments.
     */
    private fun createFragment(): Fragment = when (val name = intent.getStringExtra(EXTRA_FRAGMENT)) {
        FRAGMENT_ACCOUNTS -> ServicesListFragment.newInstance(true)
        FRAGMENT_SERVICE -> PersonalDrawerFragment.newInstance(intent.getStringExtra("service_id"), intent.getStringExtra("pageKey"),
                intent.getStringExtra("title"), intent.getStringExtra("sectionListItem"))
        // Without a uid extra, the suggestions are for the signed-in user.
        FRAGMENT_FIND_FRIENDS -> UserSuggestionsFragment.newInstance(intent.getStringExtra("uid") ?: FlipboardManager.instance.user.uid,
                intent.getStringExtra("flipboard.extra.navigating.from"))
        FRAGMENT_EXPLORE -> DiscoveryFragment()
        // Without nav_from, the fragment name itself, "section_magazines", is passed as the
        // origin.
        FRAGMENT_SECTION_MAGAZINES -> SectionSidebarFragment.newInstance(intent.getStringExtra("section_id"), intent.getStringExtra("nav_from") ?: name)
        else -> throw IllegalArgumentException("No fragment $name")
    }

    companion object {
        const val EXTRA_FRAGMENT = "fragment"
        const val FRAGMENT_ACCOUNTS = "accounts"
        const val FRAGMENT_SERVICE = "service"
        const val FRAGMENT_FIND_FRIENDS = "find_friends"
        const val FRAGMENT_EXPLORE = "explore"
        const val FRAGMENT_SECTION_MAGAZINES = "section_magazines"

        @JvmStatic
        fun createIntent(context: Context, fragment: String): Intent =
                Intent(context, FragmentHostActivity::class.java).putExtra(EXTRA_FRAGMENT, fragment)
    }
}
