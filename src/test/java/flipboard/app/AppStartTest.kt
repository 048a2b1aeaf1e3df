/*
 * Checks app start-up under Robolectric. The manifest's application class runs core initialisation
 * and wires the usage manager. A first start with no uid gets an anonymous account from the rule's
 * server and stores its uid in the user preferences. A launch from the application context carries
 * FLAG_ACTIVITY_NEW_TASK, and the default uncaught-exception handler logs the crash with its
 * thread name.
 */
package flipboard.app

import android.content.Intent
import flipboard.ApiServerRule
import flipboard.activities.LaunchActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUsageManager
import flipboard.service.PreferencesHolder
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theManifestStartsTheAppAndAFirstStartGetsAnAccount() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FlipboardApplication)
        assertTrue(CoreInitializer.isInitialized)
        assertSame(FlipboardUsageManager.instance, UsageEvent.getUsageManager())
        // Asserted before the await, so the uid checked below is known to arrive during this
        // start.
        assertFalse(FlipboardManager.instance.user.hasUid())

        api.await { FlipboardManager.instance.user.hasUid() }
        assertTrue(FlipboardManager.instance.user.isAnonymous())
        assertEquals(FlipboardManager.instance.user.uid, PreferencesHolder.userPreferences.getString("uid", null))

        app.startActivity(Intent(app, LaunchActivity::class.java))
        // An activity started from an application context needs a new task, and the and-mask tests
        // just that bit.
        assertTrue(shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), IllegalStateException("boom"))
        // The log entry must carry both the thrown message and the thread name, "worker".
        assertTrue(ShadowLog.getLogs().any { it.throwable?.message == "boom" && it.msg.contains("worker") })
    }
}
