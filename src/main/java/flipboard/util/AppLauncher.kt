package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.LaunchActivity

object AppLauncher {
    /** Opens the app at its launch screen, from a companion app such as Briefing Plus. */
    fun openFlipboard(context: Context, navFrom: String, partnerId: String) {
        context.startActivity(LaunchActivity.createIntent(context, navFrom).putExtra("usage_partner_id", partnerId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
