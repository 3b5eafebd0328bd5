package com.zj.sitecamera.ui

import kotlin.comparisons.compareValues

// Orders photos newest first by capture time
class PhotoTakenDescending<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // Swapping b and a reverses the order, so larger taken values come first.
        return compareValues((b as GalleryActivity.Photo).taken, (a as GalleryActivity.Photo).taken)
    }
}
