package flipboard.gui.item

import android.content.Context
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import it.sephiroth.android.library.imagezoom.ImageViewTouch

/** An image on its own, to zoom into and move about. */
class ImageDetailView(context: Context, imageUrl: String?, section: Section?) : FrameLayout(context) {
    val imageView = ImageViewTouch(context, null)

    /** An image item of the section: its largest image, or the image at its address. */
    constructor(context: Context, section: Section?, item: FeedItem) : this(context, item.image?.xlargeURL ?: item.sourceURL, section)

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        ImageLoader.with(context).load(imageUrl).into(imageView)
    }

    fun setOnSingleTapListener(listener: ImageViewTouch.OnImageViewTouchSingleTapListener) = imageView.setSingleTapListener(listener)
}
