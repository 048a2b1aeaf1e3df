package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import core.res.R
import flipboard.service.AccountLoginEvent
import flipboard.service.FlipboardManager
import flipboard.service.UserEventBus
import flipboard.util.Log2

/**
 * Signs the user in to the service that its "service" extra names, in the plainest form: the
 * API server connects the service and answers the account, which the user gets, and the activity
 * returns RESULT_OK. Cancelling returns RESULT_CANCELED.
 */
class ServiceLoginActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.service_login)
        val serviceId = intent.getStringExtra("service") ?: ""
        val name = FlipboardManager.instance.getConfigService(serviceId)?.name ?: serviceId
        findViewById<TextView>(R.id.service_login_title).text = getString(R.string.service_login_title_format, name)
        setResult(Activity.RESULT_CANCELED)
        findViewById<Button>(R.id.service_login_cancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.service_login_connect).setOnClickListener {
            FlipboardManager.instance.connectService(serviceId).subscribe({ account ->
                UserEventBus.instance.emit(AccountLoginEvent(account))
                setResult(Activity.RESULT_OK)
                finish()
            }, { Log2.main.warning(it) { "Signing in to $serviceId failed" } })
        }
    }
}
