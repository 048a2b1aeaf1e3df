package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A dialog that slides up from the bottom of the screen. */
open class BaseFragment(context: Context, theme: Int) : BottomSheetDialog(context, theme)
