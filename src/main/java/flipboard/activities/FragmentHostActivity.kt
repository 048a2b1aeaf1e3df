package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import flipboard.gui.personal.PersonalDrawerFragment
import flipboard.gui.personal.ServicesListFragment

/** Shows the fragment that its intent names, with the arguments that the intent carries. */
class FragmentHostActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, createFragment()).commit()
        }
    }

    private fun createFragment(): Fragment = when (val name = intent.getStringExtra(EXTRA_FRAGMENT)) {
        FRAGMENT_ACCOUNTS -> ServicesListFragment.newInstance(true)
        FRAGMENT_SERVICE -> PersonalDrawerFragment.newInstance(intent.getStringExtra("service_id"), intent.getStringExtra("pageKey"),
                intent.getStringExtra("title"), intent.getStringExtra("sectionListItem"))
        else -> throw IllegalArgumentException("No fragment $name")
    }

    companion object {
        const val EXTRA_FRAGMENT = "fragment"
        const val FRAGMENT_ACCOUNTS = "accounts"
        const val FRAGMENT_SERVICE = "service"

        @JvmStatic
        fun createIntent(context: Context, fragment: String): Intent =
                Intent(context, FragmentHostActivity::class.java).putExtra(EXTRA_FRAGMENT, fragment)
    }
}
