package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import core.app.R
import flipboard.service.FlipboardManager
import flipboard.util.MeteringHelper
import flipboard.util.PaywallView

/** Stands in place of a metered service's item once its free views are used up: subscribe or sign in. */
class RoadBlock(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), PaywallView {
    /** How the user left, once they did. */
    var exitPathTaken: MeteringHelper.ExitPath? = null
        private set

    fun setService(service: String) {
        findViewById<TextView>(R.id.roadblock_logo).text = FlipboardManager.instance.getConfigService(service).name ?: service
    }

    fun setLogoClickListener(listener: View.OnClickListener) = findViewById<View>(R.id.roadblock_logo).setOnClickListener(listener)

    fun setSubscribeClickListener(listener: View.OnClickListener) = findViewById<View>(R.id.roadblock_subscribe).setOnClickListener(listener)

    fun setSignInClickListener(listener: View.OnClickListener) = findViewById<View>(R.id.roadblock_sign_in).setOnClickListener(listener)

    override fun getViewType(): String = "roadblock"

    override fun setExitPath(exitPath: MeteringHelper.ExitPath) {
        exitPathTaken = exitPath
    }
}
