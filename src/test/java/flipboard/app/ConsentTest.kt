/*
 * On a phone configuration, the consent message is a DialogFragment tagged consent_manager shown
 * over the home. The test checks that it shows again after recreation, and that button1 sets the
 * privacy string and both consent flags. The choice then removes the fragment and starts comScore
 * Analytics.
 */
package flipboard.app

import androidx.fragment.app.DialogFragment
import com.comscore.Analytics
import flipboard.ApiServerRule
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theMessageShowsOverTheHomeAndTheChoiceStartsComscore() {
        api.await { FlipboardManager.instance.user.hasUid() }
        val controller = Robolectric.buildActivity(HomeCarouselActivity::class.java).setup()
        // Looked up on each call, because recreate replaces the activity and its fragment manager,
        // so a held reference would point at the old one.
        fun message() = controller.get().supportFragmentManager.findFragmentByTag("consent_manager") as DialogFragment?

        // Rotated while it shows, the message shows again over the new activity.
        api.await { message()?.dialog?.isShowing == true }
        controller.recreate()
        // The view check waits until the restored fragment has a view, because requireView throws
        // before that.
        api.await { message()?.dialog?.isShowing == true && message()!!.view != null }
        message()!!.requireView().findViewById<android.view.View>(android.R.id.button1).performClick()

        assertEquals("1YNN", ConsentManager.usPrivacyString)
        assertTrue(ConsentManager.isConsentReady)
        assertTrue(ConsentManager.isConsentRequired)
        // Awaited rather than asserted, because the dismissal and the Analytics start may land
        // after the click returns.
        api.await { message() == null && Analytics.isStarted() }
        assertNull(message())
    }
}
