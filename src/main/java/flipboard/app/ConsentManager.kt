/*
 * Drives the CCPA consent flow of the SourcePoint consent library. requestConsentMessage and
 * tryShowConsentPrivacyManager each build a library instance through buildConsentLib, then call
 * g() or h() on it. The library calls back into four listener objects, which update the shared
 * state of this object: consentShown guards against opening twice, and usPrivacyString,
 * ccpaOptedOut and isConsentReady come from the ready callback. The ready callback also emits on
 * consentEvents, which ComscoreHelper waits on. A view delivered by the UI-ready callback is shown
 * either as a BaseFragment popup or as a ConsentMessageFragment, and the one shown is kept so
 * dismissConsentViews can close it.
 */
package flipboard.app

import android.graphics.Color
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import core.app.R
import common.util.ObservableUtil
import core.toolbox.rx.EventStream
import f.k.a.j_2
import f.k.a.k_2
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseFragment
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.service.FlipboardManager
import flipboard.service.PreferencesHolder
import flipboard.service.ThanksUrlProvider
import flipboard.util.ErrorReporter
import flipboard.util.Log2

object ConsentManager {

    /**
     * Set when the privacy manager is requested. The finished, ready and error listeners clear it,
     * and so does presentConsentView when the activity is inactive. The UI-ready listener does not
     * clear it. While it is true, tryShowConsentPrivacyManager does nothing.
     */
    private var consentShown: Boolean = false
    /**
     * Stays null until a ready callback stores a string. requestConsentMessage only proceeds while
     * it is null, so once a string is stored no further messages are loaded.
     */
    var usPrivacyString: String? = null
    private var ccpaOptedOut: Boolean = false
    var isConsentReady: Boolean = false
    private val logger = Log2.create("consent_manager")

    internal var consentFragment: BaseDialogFragment? = null
    private var consentDialog: BaseFragment? = null

    private val isCcpaEnabled: Boolean
        get() {
            // An override of "1" forces CCPA on and "2" forces it off. Anything else, including
            // the default "0", falls back to the remote config flag disableConsentCCPA. A stored
            // value that is not an integer makes toInt throw.
            val enableOverride = ObservableUtil.readString(PreferencesHolder.settingsPreferences, "override_enable_ccpa_consent") ?: "0"
            when (enableOverride.toInt()) {
                1 -> return true
                2 -> return false
            }

            return !ThanksUrlProvider.config().disableConsentCCPA
        }

    /**
     * Each ready callback emits a fresh Any, so subscribers learn only that consent is ready, not
     * its content.
     */
    val consentEvents = EventStream<Any>()

    val isConsentRequired: Boolean get() = isCcpaEnabled && !ccpaOptedOut && FlipboardManager.instance.user.hasUid()

    /**
     * isPrivacyManager becomes the cancelable flag in the popup path, so the privacy manager popup
     * can be cancelled and the message popup cannot. The fragment path ignores the flag.
     */
    private class ConsentUiReadyListener constructor(private val isPrivacyManager: Boolean, private val activity: FlipboardActivity) : j_2.f_2 {
        override fun a(consentLib: j_2) {
            logger.debug { "(CCPA) onConsentUIReady" }
            val view = consentLib.x
            presentConsentView(activity, view, isPrivacyManager)
        }
    }

    private object ConsentFinishedListener : j_2.f_2 {
        override fun a(consentLib: j_2) {
            logger.debug { "(CCPA) onConsentUIFinished" }
            consentShown = false
            dismissConsentViews()
        }
    }

    private object ConsentReadyListener : j_2.f_2 {
        override fun a(consentLib: j_2) {
            consentShown = false
            // If consentLib.h is null, usPrivacyString stays null and ccpaOptedOut becomes false.
            // For "1YYN" the character at index 2 is 'Y', so ccpaOptedOut becomes true.
            usPrivacyString = consentLib.h?.a_4
            // The third character of the US privacy string says whether the user opted out of the sale.
            ccpaOptedOut = usPrivacyString?.getOrNull(2) == 'Y'
            isConsentReady = consentLib.e
            // The emit comes after the fields are set, so subscribers see the new values.
            consentEvents.emit(Any())
            logger.debug { "(CCPA) onConsentReady, US Privacy String: " + usPrivacyString }
        }
    }

    private object ConsentErrorListener : j_2.f_2 {
        override fun a(consentLib: j_2) {
            consentShown = false
            // Only consentShown is reset. usPrivacyString stays null, so a later
            // requestConsentMessage tries to load again.
            ErrorReporter.report(consentLib.g, "SourcePoint Consent Library failed to load")
        }
    }

    /**
     * Dismisses whichever view is held and clears both references. Without this, the null checks
     * in requestConsentMessage would block new messages.
     */
    private fun dismissConsentViews() {
        if (consentDialog != null) {
            consentDialog!!.dismiss()
        }
        if (consentFragment != null) {
            consentFragment!!.dismiss()
        }
        consentDialog = null
        consentFragment = null
    }

    fun tryShowConsentPrivacyManager(activity: FlipboardActivity) {
        logger.debug { "(CCPA) [" + activity.localClassName + "] tryShowConsentPrivacyManager" }
        // Opens only when CCPA is enabled, a ready callback has set isConsentReady, and nothing is
        // being shown. consentShown is set before building, so a second call made before any
        // callback is ignored.
        if (isCcpaEnabled && isConsentReady && !consentShown) {
            consentShown = true
            buildConsentLib(activity, true).h()
        }
    }

    fun requestConsentMessage(activity: FlipboardActivity) {
        logger.debug { "(CCPA) [" + activity.localClassName + "] tryShowConsentMessage, CCPA enabled: " + isCcpaEnabled + ", CCPA US String: " + usPrivacyString + ",  Flipboard uid: " + FlipboardManager.instance.user.hasUid() }
        // Loading is skipped if a privacy string is already known, the user has no uid, or either
        // consent view is still held. This keeps messages from stacking up.
        if (isCcpaEnabled && usPrivacyString == null && FlipboardManager.instance.user.hasUid()
                && consentDialog == null && consentFragment == null) {
            logger.debug { "(CCPA) loading SourcePoint" }
            buildConsentLib(activity).g()
        }
    }

    private fun presentConsentView(activity: FlipboardActivity, view: View, cancelable: Boolean) {
        // An inactive activity cannot host the view. The view is dropped and consentShown is
        // reset, so a later call can try again.
        if (!activity.isActive()) {
            consentShown = false
            return
        }

        val usePopup = FlipboardManager.instance.usePopups()
        if (usePopup) {
            // The popup takes the activity content height, and peekHeight is set to that same
            // height below.
            view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    activity.contentView.height)
            view.setBackgroundColor(Color.TRANSPARENT)

            val dialog = BaseFragment(activity, R.style.ConsentMessageThemeTransparent)
            dialog.setContentView(view)
            dialog.dismissWithAnimation = false
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(cancelable)
            dialog.behavior.peekHeight = activity.contentView.height
            dialog.show()
            consentDialog = dialog
        } else {
            view.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            view.setBackgroundColor(Color.TRANSPARENT)

            val consentMessage = ConsentMessageFragment(view)
            // The fragment is never cancelable, whichever flow requested it. It closes through
            // dismissConsentViews or through its own onCreate when it is re-created without a
            // view.
            consentMessage.isCancelable = false
            consentMessage.retainInstance = false
            consentMessage.show(activity.supportFragmentManager, "consent_manager")
            consentFragment = consentMessage
        }
    }

    /**
     * Briefing and the main app pass different class names and properties but share the account
     * id. The builder gets the four listeners, the staging flag from settings and, for a
     * non-anonymous user, the uid, before a() builds the instance.
     */
    private fun buildConsentLib(activity: FlipboardActivity, isPrivacyManager: Boolean = false): j_2 {
        val consentBuilder: k_2
        val accountId = 1142
        val className: String
        val property: Int
        val pmId: String
        if (FlipboardManager.instance.isBriefing()) {
            className = "android.briefing"
            property = 9347
            pmId = ""
        } else {
            className = "android.flipboard"
            property = 6368
            pmId = ""
        }

        consentBuilder = j_2.a(accountId, className, property, pmId, activity)
        consentBuilder.a(j_2.g_2.OFF)
        consentBuilder.a(PreferencesHolder.settingsPreferences.getBoolean("pref_key_use_consent_staging_environment", false))
        consentBuilder.c(ConsentUiReadyListener(isPrivacyManager, activity))
        consentBuilder.b(ConsentFinishedListener)
        consentBuilder.a(ConsentReadyListener)
        consentBuilder.d(ConsentErrorListener)


        if (!FlipboardManager.instance.user.isAnonymous()) {
            consentBuilder.a(FlipboardManager.instance.user.uid)
        }

        return consentBuilder.a()
    }

    /**
     * Removes the stored consent keys from the default shared preferences, with apply writing
     * asynchronously. In-memory fields such as usPrivacyString are not reset here.
     */
    fun clearConsentPrefs(activity: FlipboardActivity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        editor.remove("sp.ccpa.ccpaApplies")
        editor.remove("sp.ccpa.consentUUID")
        editor.remove("sp.ccpa.metaData")
        editor.remove("sp.ccpa.userConsent")
        editor.remove("IABUSPrivacy_String")
        editor.apply()
    }
}
