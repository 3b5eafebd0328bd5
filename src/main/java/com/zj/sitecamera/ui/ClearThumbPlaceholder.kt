package com.zj.sitecamera.ui

import android.widget.ImageView

/**
 * Only clears the placeholder background and sets no image.
 */
internal fun ImageView.clearThumbPlaceholder(key: String) {
    // Skip if the view has since been bound to another key
    if (tag == key) setBackgroundColor(0x00000000)
}
