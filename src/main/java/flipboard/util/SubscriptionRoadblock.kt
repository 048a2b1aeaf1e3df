/*
 * Shows a titled dialog with a TV button and a not-now button. The TV button starts the thanks
 * flow with the roadblock as its method, passing the section and the navFrom given to the
 * constructor.
 */
package flipboard.util

import common.res.R
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.AlertDialogCallback
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.toolbox.usage.UsageEvent
import androidx.fragment.app.DialogFragment

/** A dialog that stands before TV for a user without a subscription and offers the thanks flow. */
class SubscriptionRoadblock(private val activity: FlipboardActivity, private val sectionId: String?, private val navFrom: String) {

    fun show(activity: FlipboardActivity, tag: String) = AlertDialogFragment().apply {
        setTitle(activity.getString(R.string.flipboard_tv_roadblock_title))
        setMessage(activity.getString(R.string.flipboard_tv_roadblock_message))
        setPositiveButton(FlipboardTvHelper.getTvButtonTextResId())
        setNegativeButton(R.string.not_now_button)
        setCallback(object : AlertDialogCallback() {
            override fun onPositiveClick(fragment: DialogFragment) {
                // The flow starts from the constructor's activity, while the dialog is attached to
                // the activity passed to show.
                FlipboardTvHelper.startThanksFlow(this@SubscriptionRoadblock.activity, UsageEvent.MethodEventData.subscription_roadblock, navFrom, sectionId)
            }
        })
    }.show(activity.supportFragmentManager, tag)
}
