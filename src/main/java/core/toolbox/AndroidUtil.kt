package core.toolbox

object AndroidUtil {
    /** Development checks of the toolbox; the app turns them off as it starts. */
    @JvmStatic
    var checksEnabled = true
}
