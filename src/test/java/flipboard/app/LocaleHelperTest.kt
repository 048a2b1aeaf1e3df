/*
 * When flipboard_settings holds no locale override, applyLocaleOverride returns the very same
 * context instance rather than a wrapper. getLocaleTag then reports the JVM default locale in its
 * toString form.
 */
package flipboard.app

import android.content.Context
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun withoutAnOverrideTheContextAndDefaultLocaleStand() {
        val app = api.app
        val prefs = app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

        assertSame(app, LocaleHelper.applyLocaleOverride(app, prefs))
        // The expected tag is Locale.toString, so an underscore form such as en_US is compared.
        assertEquals(Locale.getDefault().toString(), LocaleHelper.getLocaleTag())
    }
}
