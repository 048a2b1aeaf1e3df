/*
 * Checks that the settings screen's LifecyclePreferenceFragment publishes its lifecycle events to
 * a subscriber in order. The subscription is made after setup, and the expected list still starts
 * at RESUME, so a late subscriber first receives the latest event. Pausing, stopping and
 * destroying the activity then yields the remaining five events, ending with DETACH.
 */
package flipboard.activities

import com.trello.rxlifecycle4.android.FragmentEvent
import flipboard.ApiServerRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LifecyclePreferenceFragmentTest {
    @get:Rule
    val api = ApiServerRule()

    @Test
    fun theSettingsFragmentsEventsReachASubscriberInOrder() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val fragment = controller.get().fragmentManager.findFragmentById(android.R.id.content) as LifecyclePreferenceFragment
        val events = mutableListOf<FragmentEvent>()
        fragment.lifecycle().subscribe { events.add(it) }

        controller.pause().stop().destroy()

        assertEquals(listOf(FragmentEvent.RESUME, FragmentEvent.PAUSE, FragmentEvent.STOP, FragmentEvent.DESTROY_VIEW,
                FragmentEvent.DESTROY, FragmentEvent.DETACH), events)
    }
}
