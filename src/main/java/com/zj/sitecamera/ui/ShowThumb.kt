package com.zj.sitecamera.ui

import android.graphics.Bitmap
import android.widget.ImageView

/**
 * Clears the placeholder background, and a null bitmap leaves the current image as it is.
 */
internal fun ImageView.showThumb(key: String, bmp: Bitmap?) {
    // Skip if the view has since been bound to another key
    if (tag == key) { setBackgroundColor(0x00000000); if (bmp != null) setImageBitmap(bmp) }
}
