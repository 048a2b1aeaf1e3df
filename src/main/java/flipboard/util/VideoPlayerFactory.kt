package flipboard.util

import f.d.b.e.a.c_2
import f.d.b.e.a.d_2

/** Makes the players of videos from other services. */
object VideoPlayerFactory {
    @JvmField
    val log = Log2.create("video")

    /** A YouTube player fragment, initializing, that hands its player to the listener. */
    @JvmStatic
    fun createPlayerFragment(listener: c_2.b): d_2 = d_2().apply { a(DEVELOPER_KEY, listener) }

    private const val DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY"
}
