/*
 * Shows the TV pitch layout and makes its one button, labelled by FlipboardTvHelper, open the
 * thanks flow; start opens the screen from any context.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import core.res.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardTvHelper

/** Tells of TV; its button starts the thanks flow. */
class FlipboardTvPitchActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.flipboard_tv_pitch)
        findViewById<Button>(R.id.flipboard_tv_pitch_button).apply {
            setText(FlipboardTvHelper.getTvButtonTextResId())
            // The tv_pitch usage method and the "flipboard_tv_pitch" label are what this screen
            // passes to the thanks flow as its origin.
            setOnClickListener { FlipboardTvHelper.startThanksFlow(this@FlipboardTvPitchActivity, UsageEvent.MethodEventData.tv_pitch, "flipboard_tv_pitch") }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context) = context.startActivity(Intent(context, FlipboardTvPitchActivity::class.java))
    }
}
