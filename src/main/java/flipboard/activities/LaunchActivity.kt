/*
 * Shows the launch layout until the user has a uid, then opens the home carousel and finishes, so
 * back does not return to this screen. When the uid is not yet set, it waits on the main thread
 * for the first user event, and onDestroy disposes that wait if the screen closes first.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import core.app.R
import core.toolbox.observeOnMain
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import flipboard.service.UserEventBus
import io.reactivex.rxjava3.disposables.Disposable

/** The launch screen. */
class LaunchActivity : FlipboardActivity() {
    private var userEvents: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.launch_screen)
        // The home opens once start-up has given the user an account.
        if (FlipboardManager.instance.user.hasUid()) {
            openHome()
        } else {
            // take(1) opens the home only once, on whichever user event arrives first.
            userEvents = UserEventBus.instance.events().observeOnMain().take(1).subscribe { openHome() }
        }
    }

    private fun openHome() {
        startActivity(HomeCarouselActivity.createIntent(this, "launch", HomeCarouselActivity.Mode.Default()))
        finish()
    }

    override fun onDestroy() {
        userEvents?.dispose()
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
                Intent(context, LaunchActivity::class.java).putExtra("flipboard_nav_from", navFrom)
    }
}
