package flipboard.util

/** A view that stands before content that the user has no access to. */
interface PaywallView {
    /** The kind of paywall, as usage events name where the user came from. */
    fun getViewType(): String

    /** How the user left the paywall. */
    fun setExitPath(exitPath: MeteringHelper.ExitPath)
}
