/*
 * Setters store the dialog's content in fields, which onCreateDialog turns into an AlertDialog;
 * each button tap passes this fragment to the callback.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** What an alert's buttons do. */
abstract class AlertDialogCallback {
    /**
     * Both default to doing nothing, so a callback overrides only the buttons it uses.
     */
    open fun onPositiveClick(fragment: DialogFragment) {}

    open fun onNegativeClick(fragment: DialogFragment) {}
}

/** A dialog with a title, a message and up to two buttons, whose taps go to its callback. */
class AlertDialogFragment : DialogFragment() {
    private var title: String? = null
    private var message: String? = null
    private var messageRes = 0
    private var positiveButton = 0
    private var negativeButton = 0
    /**
     * With no callback, a tap only closes the dialog, as AlertDialog buttons do.
     */
    private var callback: AlertDialogCallback? = null

    fun setTitle(title: String) { this.title = title }

    fun setMessage(message: String) { this.message = message }

    fun setMessageRes(messageRes: Int) { this.messageRes = messageRes }

    fun setPositiveButton(textRes: Int) { positiveButton = textRes }

    fun setNegativeButton(textRes: Int) { negativeButton = textRes }

    fun setCallback(callback: AlertDialogCallback) { this.callback = callback }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext()).apply {
        setTitle(title)
        // A nonzero message resource wins over the message string.
        setMessage(if (messageRes != 0) getString(messageRes) else message)
        // A button shows only when its text resource is nonzero; 0 means no button.
        if (positiveButton != 0) setPositiveButton(positiveButton) { _, _ -> callback?.onPositiveClick(this@AlertDialogFragment) }
        if (negativeButton != 0) setNegativeButton(negativeButton) { _, _ -> callback?.onNegativeClick(this@AlertDialogFragment) }
    }.create()
}
