package flipboard.gui.board

import flipboard.util.AppContextHolder

object AppVersionChecker {
    /**
     * Whether the app's version, in dotted numbers, is at least minVersion; whenUnset when no
     * minimum is set.
     */
    @JvmStatic
    fun meetsMinimum(minVersion: String?, whenUnset: Boolean): Boolean {
        if (minVersion.isNullOrBlank()) {
            return whenUnset
        }
        val context = AppContextHolder.context
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty().split('.').map { it.toIntOrNull() ?: 0 }
        val minimum = minVersion.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(version.size, minimum.size)) {
            val difference = version.getOrElse(i) { 0 } - minimum.getOrElse(i) { 0 }
            if (difference != 0) {
                return difference > 0
            }
        }
        return true
    }
}
