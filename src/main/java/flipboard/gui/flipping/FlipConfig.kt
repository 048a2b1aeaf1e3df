package flipboard.gui.flipping

/** How far, in dp, a flip view's flips must go to complete: a short distance, or a long one. */
class FlipConfig(val cancelDistanceDp: Float, val longCancelDistanceDp: Float) {
    companion object {
        @JvmStatic
        fun defaultConfig() = FlipConfig(8f, 48f)
    }
}
