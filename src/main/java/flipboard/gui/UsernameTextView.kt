package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import core.app.R

/** A person's name, with a mark after it when the person's account is verified. */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLTextView(context, attrs) {

    fun setVerifiedType(verifiedType: String?) =
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (verifiedType.isNullOrEmpty()) 0 else R.drawable.ic_verified, 0)
}
