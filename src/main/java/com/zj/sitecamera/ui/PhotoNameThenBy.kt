package com.zj.sitecamera.ui

import kotlin.comparisons.compareValues

// Falls back to name order when the base comparator sees a tie
class PhotoNameThenBy<T>(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousResult = baseComparator.compare(a, b)
        // Name is compared only on a tie, so any nonzero base result wins.
        return if (previousResult != 0) previousResult else compareValues((a as GalleryActivity.Photo).name, (b as GalleryActivity.Photo).name)
    }
}
