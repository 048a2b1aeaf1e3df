package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import core.app.R
import core.toolbox.observeOnMain
import flipboard.service.FlipboardManager
import flipboard.service.LoginUserRequest
import flipboard.service.UserEventBus
import flipboard.service.UserStateChangedEvent
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/** Why the user is asked to sign in; the message, if any, shows above the fields. */
open class LoginRequest(val message: String?)

/** A sign-in asked for before a section of the user's opens. */
class LoginSection : LoginRequest(null)

class LoginResult(private val successful: Boolean) {
    fun isSuccessful(): Boolean = successful
}

/**
 * A plain stand-in for the sign-in screen (sign-in services are not rebuilt): signs in with an
 * email address and a password against the API server, takes the user and closes once the user's
 * state is in. The caller's onResult hears whether the user signed in.
 */
class AccountLoginActivity : FlipboardActivity() {
    private var signedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        val message = findViewById<TextView>(R.id.account_login_message)
        intent.getStringExtra(EXTRA_MESSAGE)?.let { message.text = it }
        val field = { id: Int -> findViewById<TextView>(id).text.toString() }
        findViewById<TextView>(R.id.account_login_button).setOnClickListener {
            Single.fromCallable {
                val response = FlipboardManager.instance.flapClient.api.login(field(R.id.account_login_email), field(R.id.account_login_password)).execute()
                response.body()?.takeIf { response.isSuccessful } ?: throw IOException("HTTP ${response.code()}")
            }.subscribeOn(Schedulers.io()).toObservable().observeOnMain().subscribe({ user ->
                UserEventBus.instance.events().filter { it is UserStateChangedEvent }.take(1).observeOnMain().subscribe {
                    signedIn = true
                    finish()
                }
                FlipboardManager.instance.runUserRequest(LoginUserRequest(user))
            }, { message.setText(R.string.sign_in_failed) })
        }
    }

    override fun finish() {
        super.finish()
        pendingResult?.invoke(LoginResult(signedIn))
        pendingResult = null
    }

    companion object {
        private const val EXTRA_MESSAGE = "login_message"
        /** The result listener of the open sign-in screen. */
        private var pendingResult: ((LoginResult) -> Unit)? = null

        /** Opens the sign-in screen; onResult hears, as it closes, whether the user signed in. */
        fun launch(activity: FlipboardActivity, navFrom: String, request: LoginRequest, onResult: (LoginResult) -> Unit) {
            pendingResult = onResult
            activity.startActivity(Intent(activity, AccountLoginActivity::class.java)
                    .putExtra(EXTRA_MESSAGE, request.message).putExtra("flipboard.extra.navigating.from", navFrom))
        }
    }
}
