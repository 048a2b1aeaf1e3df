/* Stand-in for the bottom sheet library's dismissed listener (see BottomSheetLayout). */
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
