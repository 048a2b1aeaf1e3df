package flipboard.util

import android.widget.Button
import android.widget.TextView
import core.res.R
import flipboard.ApiServerRule
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardTvPitchActivity
import flipboard.activities.ServiceLoginActivity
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
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlipboardTvPitchActivityTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun thePitchRunsTheThanksFlowAndAnEligibilityChangeOpensTheHome() {
        // The pitch needs the anonymous uid from the server before it is built.
        api.await { FlipboardManager.instance.user.hasUid() }
        val pitch = Robolectric.buildActivity(FlipboardTvPitchActivity::class.java).setup().get()
        val button = pitch.findViewById<Button>(R.id.flipboard_tv_pitch_button)
        assertEquals("Try TV free", button.text)
        // The observer is attached before the first tap, so the counts checked later include every
        // event of the flow.
        val events = FlipboardTvHelper.getEventRelay().events().test()

        // An anonymous user signs in first; with no thanks account, its sign-in, then the usage
        // event and TvSubscribed.
        button.performClick()
        val account = Robolectric.buildActivity(AccountLoginActivity::class.java, shadowOf(pitch).nextStartedActivity).setup().get()
        // These must match an entry of the server's users/logins.json, else the login is answered
        // 401.
        account.findViewById<TextView>(R.id.account_login_email).text = "reader@example.com"
        account.findViewById<TextView>(R.id.account_login_password).text = "secret"
        account.findViewById<TextView>(R.id.account_login_button).performClick()
        api.await { account.isFinishing }
        assertTrue(FlipboardManager.instance.user.isLoggedIn)
        // The request code has to match the one the pitch waits on, since receiveResult below
        // routes the result by that intent.
        val login = shadowOf(pitch).nextStartedActivityForResult
        assertEquals(13371, login.requestCode)
        assertEquals("thanks", login.intent.getStringExtra("service"))
        // This drains one more started intent, so the queue holds only the intents the next steps
        // expect.
        shadowOf(pitch).nextStartedActivity
        val loginActivity = Robolectric.buildActivity(ServiceLoginActivity::class.java, login.intent).setup().get()
        loginActivity.findViewById<android.view.View>(R.id.service_login_connect).performClick()
        api.await { loginActivity.isFinishing }
        // This hands the service login's result code to the pitch as though that activity had
        // returned.
        shadowOf(pitch).receiveResult(login.intent, shadowOf(loginActivity).resultCode, null)
        assertTrue(events.values().single() is TvSubscribed)
        // The server keeps usage uploads inflated as text, and await polls until one carries both
        // the action and the source.
        api.await { api.server.usage().any { it.contains("\"subscribe\"") && it.contains("tv_pitch") } }

        // A thanks account without a subscription goes to the subscription page.
        button.performClick()
        assertEquals("https://example.com/thanks/subscribe", shadowOf(pitch).nextStartedActivity.getStringExtra("detail_open_url"))

        FlipboardTvHelper.showSubscriptionRoadblock(pitch, "sid/news", "feed")
        api.await { pitch.supportFragmentManager.findFragmentByTag("flipboard_tv_subscription_roadblock") != null }
        api.await { api.server.usage().any { it.contains("\"enter\"") && it.contains("flipboard_tv_pitch") } }

        // Eligibility as the app knows it: nothing happens.
        FlipboardTvHelper.checkEligibilityAndLaunch(pitch)
        // settle lets pending work finish, so the unchanged event count and the empty start queue
        // show that the check did nothing.
        api.settle()
        assertEquals(1, events.values().size)
        assertNull(shadowOf(pitch).nextStartedActivity)

        // Subscribed on the web: the API server's account says so, the app's not yet.
        File(api.data, "accounts/thanks.json").writeText("""{"service": "thanks", "subscriptionStatus": "all"}""")
        FlipboardManager.instance.flapClient.api.connectService(FlipboardManager.instance.user.uid!!, "thanks").execute()
        FlipboardTvHelper.checkEligibilityAndLaunch(pitch)
        // This waits for the second event and for the app's own user to show the subscription,
        // which the check must have refreshed.
        api.await { events.values().size == 2 && FlipboardTvHelper.isFullSubscriber() }
        assertTrue(events.values()[1] is TvStateChanged)
        assertEquals(HomeCarouselActivity::class.java.name, shadowOf(pitch).nextStartedActivity.component!!.className)
    }
}
