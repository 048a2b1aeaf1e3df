/*
 * Runs with the sw600dp qualifier, so the consent message shows as a dialog that is a
 * BaseFragment, as on tablets. Once the account exists and the home is set up, tapping button2
 * sets the US privacy string to 1YYN and closes the sheet.
 */
package flipboard.app

import flipboard.ApiServerRule
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.BaseFragment
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp")
class ConsentPopupTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun aTabletShowsTheMessageAsABottomSheet() {
        api.await { FlipboardManager.instance.user.hasUid() }
        Robolectric.buildActivity(HomeCarouselActivity::class.java).setup()

        // Awaited because the sheet may appear after setup returns.
        api.await { ShadowDialog.getLatestDialog() is BaseFragment }
        val sheet = ShadowDialog.getLatestDialog() as BaseFragment
        sheet.findViewById<android.view.View>(android.R.id.button2)!!.performClick()

        // button2 yields 1YYN, while ConsentTest's button1 yields 1YNN.
        assertEquals("1YYN", ConsentManager.usPrivacyString)
        assertFalse(sheet.isShowing)
    }
}
