package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import core.app.R

/** The launch screen. */
class LaunchActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_screen)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra("flipboard_nav_from", navFrom)
    }
}
