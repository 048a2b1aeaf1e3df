package flipboard.model

/** An item's image: its addresses by size, its credit and caption, its size and how it may be cut. */
class Image(val smallURL: String?, val mediumURL: String?, val largeURL: String?, val xlargeURL: String?, val attribution: String?,
            val caption: String?, val original_width: Int, val original_height: Int, val original_hints: String?, val focus: String?,
            val dominantColors: String?, val noCrop: Boolean)
