package app.web

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * BitmapBinder
 * Handles Bitmap-specific binding logic for ImageView
 */
object BitmapBinder {
    /**
     * Set bitmap to image view, ignoring null bitmaps
     */
    @JvmStatic
    fun ImageView.showBitmap(bitmap: Bitmap?) {
        // A null bitmap leaves the current image in place instead of clearing it.
        bitmap ?: return

        setImageBitmap(bitmap)
    }
}
